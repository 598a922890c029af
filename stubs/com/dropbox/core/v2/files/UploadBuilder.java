// Stand-in for the Dropbox Core SDK (com.dropbox.core.v2.files.UploadBuilder): Dropbox's servers and
// sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core.v2.files;

import java.io.IOException;
import java.io.InputStream;

/**
 * Collects the options of one upload; uploadAndFinish sends the data.
 */
public class UploadBuilder {
    private final DbxUserFilesRequests files;
    private final String path;
    private WriteMode mode = WriteMode.ADD;

    UploadBuilder(DbxUserFilesRequests files, String path) {
        this.files = files;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    /** Reads in to its end and stores it at the path. The stream is not closed. */
    public FileMetadata uploadAndFinish(InputStream in) throws IOException {
        return files.upload(path, mode, in);
    }
}
