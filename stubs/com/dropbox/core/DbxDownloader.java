// Stand-in for the Dropbox Core SDK (com.dropbox.core.DbxDownloader): Dropbox's servers and
// sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A pending download: the metadata of the file and a stream of its contents, which download
 * copies to the caller's stream and then closes. The caller's stream is left open.
 */
public class DbxDownloader<R> {
    private final R result;
    private final InputStream body;

    public DbxDownloader(R result, InputStream body) {
        this.result = result;
        this.body = body;
    }

    public R download(OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = body.read(buffer)) != -1)
                out.write(buffer, 0, n);
            out.flush();
            return result;
        } finally {
            body.close();
        }
    }
}
