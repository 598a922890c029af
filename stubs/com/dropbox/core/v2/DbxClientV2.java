// Stand-in for the Dropbox Core SDK (com.dropbox.core.v2.DbxClientV2): Dropbox's servers and
// sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core.v2;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

/**
 * A client for one access token. Its requests go to a folder in the app's own files directory,
 * which stands for the app's Dropbox space.
 */
public class DbxClientV2 {
    private final DbxUserFilesRequests files;

    public DbxClientV2(DbxRequestConfig requestConfig, String accessToken) {
        files = new DbxUserFilesRequests(applicationContext(), accessToken);
    }

    public DbxUserFilesRequests files() {
        return files;
    }

    /**
     * The constructor gets no Context, as in the real SDK, so the running application is looked
     * up from the framework.
     */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
