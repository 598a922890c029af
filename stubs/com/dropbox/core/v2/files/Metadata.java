// Stand-in for the Dropbox Core SDK (com.dropbox.core.v2.files.Metadata): Dropbox's servers and
// sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core.v2.files;

/**
 * One entry of the Dropbox space. Files are FileMetadata; a folder is a plain Metadata.
 */
public class Metadata {
    private final String name;
    private final String pathLower;

    public Metadata(String name, String pathLower) {
        this.name = name;
        this.pathLower = pathLower;
    }

    public String getName() {
        return name;
    }

    /** The full path in lower case, e.g. "/backup_1.db"; it is a valid path for other requests. */
    public String getPathLower() {
        return pathLower;
    }
}
