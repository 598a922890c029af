// Stand-in for the Dropbox Core SDK (com.dropbox.core.v2.files.ListFolderResult): Dropbox's servers
// and sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
    private final List<Metadata> entries;

    public ListFolderResult(List<Metadata> entries) {
        this.entries = entries;
    }

    public List<Metadata> getEntries() {
        return entries;
    }
}
