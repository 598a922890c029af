/*
 * Reads and writes rows of the attachments table. Queries run synchronously on the caller's thread
 * and map each row to an Attachment. Inserts, updates and deletes are wrapped in DbOperation tasks
 * and passed to AsyncExecutor.execute, which runs them on an AsyncTask only when the loader is
 * non-null. Afterwards it calls onContentChanged on that loader, except for deleteFiles, which
 * passes notify false. The static Async helpers create a new table object per call. Exceptions are
 * logged and swallowed, so a failure shows only as a null result or an unchanged table.
 */
package com.nortaria.timetracker.nortaria.loaders;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.attachments.Attachment;

import java.util.ArrayList;
import java.util.List;

public class AttachmentTable extends AsyncExecutor<Attachment> {

    //region ***  DELETE DATA  ***
    public static void deleteFilesAsync(int kind, long id, Loader loader) {
        AttachmentTable table = new AttachmentTable();
        table.deleteFiles(kind, id, loader);
    }

    public static void deleteAsync(Attachment a, Loader loader) {
        AttachmentTable table = new AttachmentTable();
        table.deleteRecord(a, loader);
    }
    //endregion

    //region ***  INSERT DATA  ***
    public static void addAsync(Attachment a, Loader loader) {
        AttachmentTable table = new AttachmentTable();
        table.addRecord(a, loader);
    }
    //endregion


    //region *** UPDATE DATA  ***
    public static void updateAsync(Attachment a, Loader loader) {
        AttachmentTable table = new AttachmentTable();
        table.updateRecord(a, loader);
    }
    //endregion

    //region *** QUERY DATABASE  ***
    public Attachment getRecord(long id) {
        Attachment a = null;
        try {
            // The lookup is by primary key, so at most one row matches and only the first is read.
            Cursor cur = App.openDatabase().rawQuery("select * from attachments where _id = ? ",new String[]{Long.toString(id)});
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                String pName = AppUtils.CursorColumns.getStringColumn(cur, "name");
                long attachID = AppUtils.CursorColumns.getLongColumn(cur, "_id");
                int kind = AppUtils.CursorColumns.getIntColumn(cur, "kind");
                int aid = AppUtils.CursorColumns.getIntColumn(cur, "aID");
                int atype = AppUtils.CursorColumns.getIntColumn(cur, "atype");
                int size = AppUtils.CursorColumns.getIntColumn(cur, "size");
                long _date = AppUtils.CursorColumns.getLongColumn(cur, "adate");
                String fileUri = AppUtils.CursorColumns.getStringColumn(cur, "fileuri");


                // An atype of 0 reads as Image and any other value as File.
                Attachment.AttachmentType at = atype == 0 ? Attachment.AttachmentType.Image : Attachment.AttachmentType.File;
                // An empty stored uri string becomes Uri.EMPTY, which the adapter treats as having
                // no thumbnail.
                Uri uri = Uri.EMPTY;
                if (!fileUri.isEmpty())
                    uri = Uri.parse(fileUri);

                a = new Attachment(kind, aid, at, pName, _date, size, uri, attachID);
            }
            if (cur != null)
                cur.close();
        } catch (Exception e) {
            AppUtils.logError("AttachmentTable.getRecord", e);
        }
        // The result is null when no row has this id or the query throws.
        return a;
    }

    /**
     * Returns the attachments of one parent, selected by kind and aID, newest first by adate. It
     * returns null rather than an empty list when nothing matches or the query fails, so callers
     * must check for null.
     */
    public List<Attachment> getRecords(int kind, long aID, Bundle args) {

        List<Attachment> list = null;

        try {
            Cursor cur = App.openDatabase().rawQuery("select * from attachments where kind = ? AND aid = ? order by adate DESC ",
                    new String[]{Integer.toString(kind),Long.toString(aID)});
            if (cur != null && cur.moveToFirst()) {
                    list =  new ArrayList<Attachment>();
                    do {
                        String pName = AppUtils.CursorColumns.getStringColumn(cur, "name");
                        int kindOf = AppUtils.CursorColumns.getIntColumn(cur, "kind");
                        // Unlike getRecord, aID and size are read as long here.
                        long parentId = AppUtils.CursorColumns.getLongColumn(cur, "aID");
                        int atype = AppUtils.CursorColumns.getIntColumn(cur, "atype");
                        long size = AppUtils.CursorColumns.getLongColumn(cur, "size");
                        long _date = AppUtils.CursorColumns.getLongColumn(cur, "adate");
                        String fileUri = AppUtils.CursorColumns.getStringColumn(cur, "fileuri");

                        long id = AppUtils.CursorColumns.getLongColumn(cur, "_id");

                        Attachment.AttachmentType at = atype == 0 ? Attachment.AttachmentType.Image : Attachment.AttachmentType.File;

                        Uri uri = Uri.EMPTY;
                        if (!fileUri.isEmpty())
                            uri = Uri.parse(fileUri);


                        list.add(new Attachment(kindOf, parentId, at, pName, _date, size, uri, id));

                    } while (cur.moveToNext());
            }

            if (cur != null)
                cur.close();
        } catch (Exception e) {
            AppUtils.logError("AttachmentTable.getAllRecords", e);
        }

        return list;
    }
    //endregion

    //region ***  ASYNC OPERATIONS  ***
    public void deleteFiles(int kind, long id, Loader loader) {
        // With notify false, the loader is not told to reload after the files and rows are gone.
        execute(new DeleteFilesTask(kind, id), loader, false);
    }

    public void deleteRecord(Attachment a, Loader loader) {
        execute(new DeleteTask(a), loader, true);
    }

    public void addRecord(Attachment a, Loader loader) {
        execute(new AddTask(a), loader, true);
    }

    public void updateRecord(Attachment a, Loader loader) {
        execute(new UpdateTask(a), loader, true);
    }

    /**
     * Deletes the files referenced by the matching rows, then the rows themselves.
     */
    class DeleteFilesTask implements DbOperation {
        private long aID = 0;
        private int kind = 0;
        public DeleteFilesTask(int kind, long id) {
            this.kind = kind;
            this.aID = id;
        }
        @Override
        public void execute() {
            try {
                // The uris must be read before the row delete at the end, since the rows are the
                // only record of which files to remove.
                Cursor cur = App.openDatabase().rawQuery("select fileuri from attachments where aid=? AND kind=? ",
                        new String[]{Long.toString(aID),Integer.toString(kind)});
                if (cur != null && cur.moveToFirst()) {
                    do {
                        String fileUri = AppUtils.CursorColumns.getStringColumn(cur, "fileuri");
                        // Null or empty uris are skipped, and those rows are still deleted below.
                        if (fileUri != null && !fileUri.isEmpty()) {
                            AppUtils.deleteFile(fileUri);
                        }
                    } while (cur.moveToNext());
                }

                if (cur != null)
                    cur.close();
                // If the query or a file delete throws, the catch also skips this row delete, and
                // the rows stay in place.
                App.openDatabase().delete("attachments", " aid=? AND kind=? ", new String[]{Long.toString(aID),Integer.toString(kind)});
            } catch (Exception e) {
                AppUtils.logError("AttachmentTable.deleteFiles_async", e);
            }
        }
    }

    class DeleteTask implements DbOperation {
        private Attachment a;
        public DeleteTask(Attachment a) { this.a = a; }
        @Override
        public void execute() {
            try {
                // Only the row is removed by _id. Unlike DeleteFilesTask, the referenced file is
                // left alone.
                App.openDatabase().delete("attachments", " _id=? ",new String[]{Long.toString(a.getId())});
            } catch (Exception e) {
                AppUtils.logError("AttachmentTable.delete_async", e);
            }
        }
    }

    //adds a new record and refreshes loader
    class AddTask implements DbOperation {
        private Attachment a;
        public AddTask(Attachment a) { this.a = a; }

        @Override
        public void execute() {
            // An attachment with a null or EMPTY uri is not inserted, yet the loader is still
            // notified afterwards.
            if (a.getUri() != null && a.getUri() != Uri.EMPTY) {

                ContentValues cv = new ContentValues();
                cv.put("name", a.getName());
                cv.put("kind", a.getKind());
                cv.put("aID", a.getAttachmentId());
                // The enum ordinal is stored here, and the readers map 0 to Image and anything
                // else to File.
                cv.put("atype", a.getType().ordinal());
                cv.put("size", a.getSize());
                cv.put("adate", a.getTime());
                // Only the uri's path is stored, not the full uri string, and the readers parse it
                // back with Uri.parse.
                cv.put("fileuri", a.getUri().getPath());

                try {
                    App.openDatabase().insert("attachments", null, cv);
                } catch (Exception e) {
                    AppUtils.logError("AttachmentTable.add_async", e);
                }
            }
        }
    }

    class UpdateTask implements DbOperation {
        private Attachment a;
        public UpdateTask(Attachment a) { this.a = a; }
        @Override
        public void execute() {
            try {
                String descr = a.getName();
                // Only the name column changes; the attachment's other fields are ignored.
                App.openDatabase().execSQL("update attachments set name = ? where _id = ?", new String[]{descr, Long.toString(a.getId())});
            } catch (Exception e) {
                AppUtils.logError("AttachmentTable.updateDescription_async", e);
            }
        }
    }
//endregion
}
