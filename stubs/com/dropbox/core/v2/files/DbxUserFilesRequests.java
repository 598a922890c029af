// Stand-in for the Dropbox Core SDK (com.dropbox.core.v2.files.DbxUserFilesRequests): Dropbox's
// servers and sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its
// real names.
package com.dropbox.core.v2.files;

import android.content.Context;

import com.dropbox.core.DbxDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The file requests of one client. The app's Dropbox space is the folder "dropbox" in the app's
 * files directory. Paths are "/"-separated and start with "/"; "" is the root. As on Dropbox,
 * names match without regard to case. Each request first checks that the access token is one
 * that com.dropbox.core.android.AuthActivity issued.
 */
public class DbxUserFilesRequests {
    // Shared with com.dropbox.core.android.AuthActivity, which records the tokens it issues.
    private static final String TOKEN_PREFS = "com.dropbox.core.stand-in";
    private static final String TOKEN_KEY = "tokens";

    private final Context context;
    private final String accessToken;
    private final File root;

    public DbxUserFilesRequests(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
        this.root = new File(context.getFilesDir(), "dropbox");
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(this, path);
    }

    public ListFolderResult listFolder(String path) throws IOException {
        checkToken();
        File folder = resolve(path);
        if (!folder.isDirectory()) {
            if (path.isEmpty())
                return new ListFolderResult(new ArrayList<Metadata>());
            throw new FileNotFoundException((folder.exists() ? "path/not_folder/: " : "path/not_found/: ") + path);
        }

        File[] children = folder.listFiles();
        Arrays.sort(children);
        List<Metadata> entries = new ArrayList<>();
        for (File child : children)
            entries.add(metadata(child));
        return new ListFolderResult(entries);
    }

    public DbxDownloader<FileMetadata> download(String path) throws IOException {
        checkToken();
        File file = resolve(path);
        if (!file.isFile())
            throw new FileNotFoundException("path/not_found/: " + path);
        return new DbxDownloader<>((FileMetadata) metadata(file), new FileInputStream(file));
    }

    /** Deletes the file, or the folder with everything in it. */
    public Metadata delete(String path) throws IOException {
        checkToken();
        File file = resolve(path);
        if (path.isEmpty() || !file.exists())
            throw new FileNotFoundException("path_lookup/not_found/: " + path);
        Metadata metadata = metadata(file);
        deleteTree(file);
        return metadata;
    }

    FileMetadata upload(String path, WriteMode mode, InputStream in) throws IOException {
        checkToken();
        File file = resolve(path);
        if (path.isEmpty() || file.isDirectory())
            throw new IOException("path/conflict/folder: " + path);
        if (file.exists() && mode != WriteMode.OVERWRITE)
            throw new IOException("path/conflict/file: " + path);
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("path/insufficient_space: " + path);

        // The data goes to a temporary file outside the space first, so a failed upload leaves
        // no partial file and a listing never shows one.
        File temp = File.createTempFile("dropbox", ".upload", context.getCacheDir());
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } catch (IOException e) {
            out.close();
            temp.delete();
            throw e;
        }
        out.close();
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("path/conflict/file: " + path);
        }
        return (FileMetadata) metadata(file);
    }

    private void checkToken() throws IOException {
        if (accessToken == null || !context.getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE)
                .getStringSet(TOKEN_KEY, new HashSet<String>()).contains(accessToken))
            throw new IOException("invalid_access_token");
    }

    /**
     * Maps a Dropbox path to a file under root. Each name is matched without regard to case against
     * what exists; a name that does not exist yet is used as given.
     */
    private File resolve(String path) throws IOException {
        if (!path.isEmpty() && !path.startsWith("/"))
            throw new IOException("path/malformed_path: " + path);
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty())
                continue;
            if (name.equals(".") || name.equals(".."))
                throw new IOException("path/malformed_path: " + path);
            File match = new File(file, name);
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(name)) {
                        match = child;
                        break;
                    }
                }
            }
            file = match;
        }
        return file;
    }

    private Metadata metadata(File file) {
        String pathLower = file.getAbsolutePath().substring(root.getAbsolutePath().length())
                .replace(File.separatorChar, '/').toLowerCase(Locale.ROOT);
        if (file.isDirectory())
            return new Metadata(file.getName(), pathLower);
        return new FileMetadata(file.getName(), pathLower, new Date(file.lastModified()), file.length());
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        if (!file.delete())
            throw new IOException("path_lookup/not_found/: " + file.getName());
    }
}
