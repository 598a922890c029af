// Stand-in for the Dropbox Core SDK (com.dropbox.core.v2.files.FileMetadata): Dropbox's servers and
// sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata {
    private final Date clientModified;
    private final long size;

    public FileMetadata(String name, String pathLower, Date clientModified, long size) {
        super(name, pathLower);
        this.clientModified = clientModified;
        this.size = size;
    }

    public Date getClientModified() {
        return clientModified;
    }

    /** Size in bytes. */
    public long getSize() {
        return size;
    }
}
