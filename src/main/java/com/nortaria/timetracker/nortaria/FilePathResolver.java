/*
 * Turns a content or file Uri into a file-system path, or null when none can be found. getPath
 * sorts the Uri by kind. Storage-framework documents from the external storage, downloads and
 * media providers are each mapped to a path or to a table row. Plain content Uris go straight to a
 * query, and file Uris return their own path. getDataColumn does every query, reading the _data
 * column of the first matching row.
 */
package com.nortaria.timetracker.nortaria;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

@SuppressWarnings("unused")
public class FilePathResolver {
    public static String getPath(final Context context, final Uri uri) {
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        String selection;
        String[] selectionArgs;
        Uri contentUri;

        // Document Uris exist only from KitKat; a document with any other authority falls through
        // to the final null.
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id reads as volume:relative path, so "primary:Download/a.txt" gives
                // the external storage root plus /Download/a.txt; other volumes return null.
                final String[] split = docId.split(":");
                final String type = split[0];

                String fullPath;
                if ("primary".equalsIgnoreCase(type)) {
                    fullPath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    fullPath = null;
                }

                return fullPath;
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);

                // Only a numeric id names a row; newer devices also give ids such as "msf:12",
                // which yield no path.
                if (!id.matches("[0-9]+")) return null;
                // The numeric id is appended to the public downloads Uri as its row id, so id 42
                // selects row 42.
                final Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                return getDataColumn(context, downloadUri, null, null);
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // Media ids pair a type with a row id, so "image:42" queries the images table for
                // _id 42.
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Other types have no table to query.
                    return null;
                }

                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            // A provider may return a null cursor or no rows; both give null rather than an
            // exception.
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }

            // Throws IllegalArgumentException if the provider has no _data column; the finally
            // block still closes the cursor.
            final int column_index = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
