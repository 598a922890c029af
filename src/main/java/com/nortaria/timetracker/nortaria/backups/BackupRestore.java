/*
 * Backs up and restores the app's SQLite database file, either to a Dropbox account through the
 * Dropbox v2 SDK or to a folder on external storage, and lists the backups kept in each place. The
 * two inner classes are non-static, so callers get them through dropbox() and local() on a
 * BackupRestore instance. Both read the static activity, which setActivity must set before any
 * progress dialog is shown. The Dropbox operations also read the static access token and skip
 * their work when it is null. Upload, download, delete, export and import each run on an
 * AsyncTask: onPreExecute shows a progress dialog, doInBackground does the file or network work,
 * and onPostExecute dismisses the dialog, reports failure and notifies the optional Loader.
 */
package com.nortaria.timetracker.nortaria.backups;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.ProgressDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BackupRestore {
    /**
     * Shared by every DropboxBackup and LocalBackup instance, it hosts the progress dialogs
     * through its fragment manager and is the context for the local "done" toast; it stays null
     * until setActivity is called.
     */
    private static AppCompatActivity activity;
    /**
     * Held statically, so a token set through one DropboxBackup is seen by every later one; while
     * it is null, each Dropbox method skips its network work and its dialog.
     */
    private static String accessToken;

    public static void setActivity(AppCompatActivity activity) {
        BackupRestore.activity = activity;
    }

    /**
     * Each method builds its own DbxClientV2 from the shared token and a request config named
     * after the app_name string; no client is kept between calls.
     */
    public class DropboxBackup {
        public void authenticate() {
            try {
                // This only launches the OAuth2 flow with the app key from resources; no token is
                // stored here, so the other Dropbox operations stay inert until setAccessToken is
                // given one.
                Auth.startOAuth2Authentication(App.getAppContext(), AppUtils.getStringResource(R.string.dropbox_app_key));
            } catch (Exception e) {
                AppUtils.logError("DropBoxClass.auth", e);
            }
        }

        public void setAccessToken(String accessToken) {
            BackupRestore.accessToken = accessToken;
        }

        /**
         * from is a database name resolved through getDatabasePath, and to becomes the remote file
         * name at the root of the app's folder, e.g. to "tt_1.db" uploads to "/tt_1.db". The
         * Bundle is passed to execute, but doInBackground uses the captured from and to arguments
         * directly.
         */
        public void uploadBackup(String from, String to, final Loader callback) {
            Bundle b = new Bundle();
            b.putString("fromName", from);
            b.putString("toName", to);

            AsyncTask<Bundle, String, ProgressDialogFragment> task = new AsyncTask<Bundle, String, ProgressDialogFragment>() {
                ProgressDialogFragment pd;
                // Written in doInBackground and read afterwards in onPostExecute to decide whether
                // the failure toast is shown.
                boolean failed;

                @Override
                protected void onPreExecute() {
                    // The dialog is created only when a token exists, matching the check in
                    // doInBackground, so without a token no dialog appears and nothing is
                    // uploaded.
                    if (accessToken != null) {
                        pd = new ProgressDialogFragment();
                        pd.show(activity.getFragmentManager(), AppUtils.getStringResource(R.string.saving_data));
                    }
                }

                @Override
                protected ProgressDialogFragment doInBackground(Bundle... params) {
                    if (accessToken != null) {
                        DbxRequestConfig config = new DbxRequestConfig(AppUtils.getStringResource(R.string.app_name), "en_US");
                        DbxClientV2 client = new DbxClientV2(config, accessToken);
                        if (client != null) {
                            try {
                                // The file SQLiteOpenHelper opens: for from "tt.db" it is
                                // <app data dir>/databases/tt.db, which is not under /data/data
                                // for a second user or a work profile.
                                File fileDb = App.getAppContext().getDatabasePath(from);

                                FileInputStream inStream = new FileInputStream(fileDb);
                                try {
                                    // OVERWRITE replaces a remote file of the same name instead of
                                    // failing, so repeating a backup under the same to name keeps
                                    // a single copy.
                                    client.files()
                                            .uploadBuilder("/" + to)
                                            .withMode(WriteMode.OVERWRITE)
                                            .uploadAndFinish(inStream);
                                } finally {
                                    // Closed in finally so the local file handle is released
                                    // whether the upload succeeds or throws.
                                    inStream.close();
                                }
                            } catch (Exception e) {
                                // A missing file, network error or auth error ends up here. pd is
                                // still returned, so the dialog shown in onPreExecute gets dismissed.
                                failed = true;
                                AppUtils.logError("BackupRestore.DropBox.exportData", e);
                            }
                        }
                    }

                    // This is null when there is no token, since the dialog was then never created.
                    return pd;
                }

                @Override
                protected void onPostExecute(ProgressDialogFragment progressDialog) {
                    super.onPostExecute(progressDialog);

                    if (failed)
                        Toast.makeText(App.getAppContext(), "Backup failed!", Toast.LENGTH_SHORT).show();
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // The Loader is told its content changed after every attempt, successful or
                    // not, and even when no token was set.
                    if (callback != null)
                        callback.onContentChanged();
                }
            };

            task.execute(b);
        }

        /**
         * filename is a remote path, such as the lowercase path stored in a Dropbox BackupEntry.
         * Errors are only logged: no failure toast is shown and no Loader is notified, so nothing
         * is refreshed by this method.
         */
        public void deleteBackup(String filename) {
            AsyncTask<String, String, ProgressDialogFragment> task = new AsyncTask<String, String, ProgressDialogFragment>() {
                ProgressDialogFragment pd;

                @Override
                protected void onPreExecute() {
                    if (accessToken != null) {
                        pd = new ProgressDialogFragment();
                        pd.show(activity.getFragmentManager(), AppUtils.getStringResource(R.string.deleting_data));
                    }
                }

                @Override
                protected ProgressDialogFragment doInBackground(String... params) {
                    if (accessToken != null) {
                        DbxRequestConfig config = new DbxRequestConfig(AppUtils.getStringResource(R.string.app_name), "en_US");
                        DbxClientV2 client = new DbxClientV2(config, accessToken);
                        if (client != null) {
                            try {
                                client.files().delete(filename);
                            } catch (Exception e) {
                                AppUtils.logError("BackupRestore.DROPBOX.deleteData", e);
                            }
                        }
                    }

                    return pd;
                }

                @Override
                protected void onPostExecute(ProgressDialogFragment progressDialog) {
                    super.onPostExecute(progressDialog);

                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            };

            task.execute(filename);
        }

        /**
         * from is the remote path to fetch and to is the local database name whose file gets
         * replaced; as with upload, the Bundle is passed along but the task uses the captured
         * arguments.
         */
        public void downloadBackup(String from, String to, final Loader callback) {
            Bundle b = new Bundle();
            b.putString("fromName", from);
            b.putString("toName", to);

            AsyncTask<Bundle, String, ProgressDialogFragment> task = new AsyncTask<Bundle, String, ProgressDialogFragment>() {
                ProgressDialogFragment pd;
                boolean failed;

                @Override
                protected void onPreExecute() {
                    if (accessToken != null) {
                        pd = new ProgressDialogFragment();
                        pd.show(activity.getFragmentManager(), AppUtils.getStringResource(R.string.loading_data));
                    }
                }

                @Override
                protected ProgressDialogFragment doInBackground(Bundle... params) {
                    if (accessToken != null) {
                        DbxRequestConfig config = new DbxRequestConfig(AppUtils.getStringResource(R.string.app_name), "en_US");
                        DbxClientV2 client = new DbxClientV2(config, accessToken);
                        if (client != null) {
                            try {
                                File fileDb = App.getAppContext().getDatabasePath(to);

                                // The download goes to a temporary file first, so a failed one
                                // leaves the database as it was. As for a local restore, the
                                // database is closed while its file is replaced, then reopened.
                                File temp = File.createTempFile("restore", ".db", App.getAppContext().getCacheDir());
                                FileOutputStream outStream = new FileOutputStream(temp);
                                try {
                                    client.files()
                                            .download(from)
                                            .download(outStream);
                                    // Closing before the copy flushes every downloaded byte to the
                                    // temporary file; the second close in finally then does
                                    // nothing more on the already closed stream.
                                    outStream.close();
                                    App.openDatabase().close();
                                    // A false from copyFile only sets failed; initDatabase still
                                    // runs right after to reopen the database.
                                    if (AppUtils.copyFile(temp, fileDb) == false)
                                        failed = true;
                                    App.initDatabase();
                                } finally {
                                    outStream.close();
                                    // The temporary file is removed on every way out of the inner
                                    // try, whether the download and copy succeed or throw.
                                    temp.delete();
                                }
                            } catch (Exception e) {
                                failed = true;
                                AppUtils.logError("BackupRestore.DropBox.importData", e);
                            }
                        }
                    }

                    return pd;
                }

                @Override
                protected void onPostExecute(ProgressDialogFragment progressDialog) {
                    super.onPostExecute(progressDialog);

                    if (failed)
                        Toast.makeText(App.getAppContext(), "Backup failed!", Toast.LENGTH_SHORT).show();
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    if (callback != null)
                        callback.onContentChanged();
                }
            };

            task.execute(b);
        }

        /**
         * Runs on the calling thread, showing and dismissing a progress dialog around the request.
         * Returns null when there is no token, the entries gathered so far when the request or
         * loop throws, and otherwise one entry per item at the folder root, the empty path, which
         * is where uploadBackup writes.
         */
        public List<BackupEntry> listBackups(Bundle params) {
            List<BackupEntry> files = null;

            if (accessToken != null) {
                ProgressDialogFragment pd = new ProgressDialogFragment();
                pd.show(activity.getFragmentManager(), "");

                DbxRequestConfig config = new DbxRequestConfig(AppUtils.getStringResource(R.string.app_name), "en_US");
                DbxClientV2 client = new DbxClientV2(config, accessToken);
                if (client != null) {
                    try {
                        files = new ArrayList<>();
                        ListFolderResult result = client.files().listFolder("");
                        for (Metadata metaData : result.getEntries()) {
                            FileMetadata fileData = (FileMetadata) metaData;
                            String name = fileData.getName();
                            // The display name stops before the first underscore, e.g. "work_3.db"
                            // becomes "work"; a name without one is kept whole, extension
                            // included. The lowercase path is stored as the entry's location, the
                            // form deleteBackup and downloadBackup pass to the SDK.
                            int underscore = name.indexOf("_");
                            if (underscore != -1)
                                name = name.substring(0, underscore);
                            // source type 1: Dropbox
                            files.add(new BackupEntry(1,
                                    name, fileData.getPathLower(),
                                    fileData.getClientModified().getTime(), fileData.getSize()));
                        }
                    } catch (Exception e) {
                        AppUtils.logError("BackupRestore.DropBoxClass.getAllRecords", e);
                    }
                }

                pd.dismiss();
            }

            return files;
        }
    }

    /**
     * Backups live in a folder named after the app_name string at the root of external storage;
     * canWrite on that root decides both whether a dialog is shown and whether any copying
     * happens.
     */
    public class LocalBackup {
        /**
         * from is the database name to copy and to is the file name the backup gets inside the
         * backup folder; both reach doInBackground through the Bundle.
         */
        public void exportData(String from, String to, final Loader callback) {
            Bundle b = new Bundle();
            b.putString("fromName", from);
            b.putString("toName", to);

            AsyncTask<Bundle, String, ProgressDialogFragment> task = new AsyncTask<Bundle, String, ProgressDialogFragment>() {
                ProgressDialogFragment pd;
                boolean failed;

                @Override
                protected void onPreExecute() {
                    if (Environment.getExternalStorageDirectory().canWrite()) {
                        pd = new ProgressDialogFragment();
                        pd.show(activity.getFragmentManager(), AppUtils.getStringResource(R.string.saving_data));
                    }
                }

                @Override
                protected ProgressDialogFragment doInBackground(Bundle... params) {
                    String from = params[0].getString("fromName");
                    String to = params[0].getString("toName");

                    try {
                        File sd = Environment.getExternalStorageDirectory();

                        // When external storage is not writable, nothing is copied and the failure
                        // is shown.
                        if (sd.canWrite()) {
                            // The folder string is the app name followed by "Backups//", so the
                            // copy lands at <external storage>/<app name>Backups/<to>; mkdirs
                            // creates the folder on first use.
                            String backupFolder = AppUtils.getStringResource(R.string.app_name) + "Backups//";
                            if (!new File(sd, backupFolder).exists())
                                new File(sd, backupFolder).mkdirs();
                            String backupDBPath = backupFolder + to;

                            File currentDB = App.getAppContext().getDatabasePath(from);
                            File backupDB = new File(sd, backupDBPath);

                            // copyFile returning false marks a failure, as does any exception
                            // thrown while building paths or copying.
                            if (AppUtils.copyFile(currentDB, backupDB) == false)
                                failed = true;
                        } else
                            failed = true;
                    } catch (Exception e) {
                        failed = true;
                    }

                    return pd;
                }

                @Override
                protected void onPostExecute(ProgressDialogFragment progressDialog) {
                    super.onPostExecute(progressDialog);

                    if (failed)
                        Toast.makeText(App.getAppContext(), "Backup failed!", Toast.LENGTH_SHORT).show();
                    Toast.makeText(activity, AppUtils.getStringResource(R.string.done), Toast.LENGTH_SHORT).show();
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    if (callback != null) {
                        callback.onContentChanged();
                    }
                }
            };

            task.execute(b);
        }

        /**
         * from is an absolute path to a backup file, the form local listBackups stores, and to is
         * the name of the database it replaces. The database is closed before the copy and
         * reopened by initDatabase after it, so the app does not hold the file while it is
         * overwritten.
         */
        public void importData(String from, String to, final Loader callback) {
            Bundle b = new Bundle();
            b.putString("fromName", from);
            b.putString("toName", to);

            AsyncTask<Bundle, String, ProgressDialogFragment> task = new AsyncTask<Bundle, String, ProgressDialogFragment>() {
                ProgressDialogFragment pd;
                boolean failed;

                @Override
                protected void onPreExecute() {
                    if (Environment.getExternalStorageDirectory().canWrite()) {
                        pd = new ProgressDialogFragment();
                        pd.show(activity.getFragmentManager(), AppUtils.getStringResource(R.string.loading_data));
                    }
                }

                @Override
                protected ProgressDialogFragment doInBackground(Bundle... params) {
                    String from = params[0].getString("fromName");
                    String to = params[0].getString("toName");

                    try {
                        File sd = Environment.getExternalStorageDirectory();

                        if (sd.canWrite()) {
                            File currentDB = App.getAppContext().getDatabasePath(to);
                            File backupDB = new File(from);

                            App.openDatabase().close();
                            if (AppUtils.copyFile(backupDB, currentDB) == false)
                                failed = true;
                            App.initDatabase();
                        } else
                            failed = true;
                    } catch (Exception e) {
                        failed = true;
                    }

                    return pd;
                }

                @Override
                protected void onPostExecute(ProgressDialogFragment progressDialog) {
                    super.onPostExecute(progressDialog);

                    if (failed)
                        Toast.makeText(App.getAppContext(), "Backup failed!", Toast.LENGTH_SHORT).show();
                    Toast.makeText(activity, AppUtils.getStringResource(R.string.done), Toast.LENGTH_SHORT).show();
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    if (callback != null)
                        callback.onContentChanged();
                }
            };

            task.execute(b);
        }

        /**
         * Deletes the file at an absolute path on a background task; a missing file is skipped,
         * and no dialog, toast or callback follows either way.
         */
        public void deleteFile(String filename) {
            AsyncTask<File, String, Void> task = new AsyncTask<File, String, Void>() {
                @Override
                protected Void doInBackground(File... params) {
                    try {
                        File backupDB = params[0];

                        if (backupDB.exists()) {
                            backupDB.delete();
                        }
                    } catch (Exception e) {
                        AppUtils.logError("BackupRestore.SDCARD.deleteData", e);
                    }

                    return null;
                }
            };

            task.execute(new File(filename));
        }

        /**
         * Runs on the calling thread. Returns null when the backup folder does not exist,
         * otherwise one entry per file in it, each with its absolute path (the form importData and
         * deleteFile take), its modification time in milliseconds and its size in bytes.
         */
        public List<BackupEntry> listBackups(Bundle params) {
            File sd = Environment.getExternalStorageDirectory();

            List<BackupEntry> files = null;

            String backupFolder = AppUtils.getStringResource(R.string.app_name) + "Backups//";
            File backupDir = new File(sd, backupFolder);
            if (backupDir.exists()) {
                ProgressDialogFragment pd = new ProgressDialogFragment();
                pd.show(activity.getFragmentManager(), "");

                files = new ArrayList<>();
                File[] backups = backupDir.listFiles();
                for (File backup : backups) {
                    String name = backup.getName();
                    // As for Dropbox entries, the shown name stops before the first underscore,
                    // e.g. "tt_2.db" gives "tt".
                    int underscore = name.indexOf("_");
                    if (underscore != -1)
                        name = name.substring(0, underscore);
                    // source type 0: local storage
                    BackupEntry be = new BackupEntry(0,
                            name, backup.getAbsolutePath(), backup.lastModified(), backup.length());
                    files.add(be);
                }

                pd.dismiss();
            }

            return files;
        }
    }

    /**
     * Each call returns a new instance; the state they use lives in the outer class's static
     * fields, so any instance sees the same activity and token.
     */
    public DropboxBackup dropbox() {
        return new DropboxBackup();
    }

    public LocalBackup local() {
        return new LocalBackup();
    }
}
