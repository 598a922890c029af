// Stand-in for the Dropbox Core SDK (com.dropbox.core.v2.files.WriteMode): Dropbox's servers and
// sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core.v2.files;

/**
 * What an upload does when a file already exists at its path: ADD (the default) fails, OVERWRITE
 * replaces the file.
 */
public final class WriteMode {
    static final WriteMode ADD = new WriteMode();
    public static final WriteMode OVERWRITE = new WriteMode();

    private WriteMode() {
    }
}
