/*
 * Acts as the content provider behind the gallery and file picks: offer registers a file and
 * display name under a content Uri in two static maps, query answers one row of name, size and
 * _data for a known Uri, and openFile opens that file read-only. The maps are static, so the
 * instances set up under both authorities share them.
 */
package com.nortaria.timetracker.nortaria.attachments;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The other app's side of a pick (gallery or file manager): serves the picked files by content
 * Uri, with the display name, size and _data columns such providers answer.
 */
public class PickerProvider extends ContentProvider {
    /**
     * Keyed by the full content Uri, so the same path under another authority is a different
     * entry.
     */
    static final Map<Uri, File> files = new HashMap<>();
    static final Map<Uri, String> names = new HashMap<>();

    static Uri offer(String authority, String path, String displayName, File file) {
        Uri uri = Uri.parse("content://" + authority + "/" + path);
        files.put(uri, file);
        names.put(uri, displayName);
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f = files.get(uri);
        // An unknown Uri yields null rather than an empty cursor.
        if (f == null) return null;
        // Without a projection the three known columns are returned; any other requested column is
        // left null in the row.
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"};
        MatrixCursor c = new MatrixCursor(cols);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // SIZE is the file's length read at query time, e.g. 2048 for beach.png.
            if (cols[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = names.get(uri);
            else if (cols[i].equals(OpenableColumns.SIZE)) row[i] = f.length();
            else if (cols[i].equals("_data")) row[i] = f.getAbsolutePath();
        }
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = files.get(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        // The file is opened read-only whatever mode is asked; an unknown Uri throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
