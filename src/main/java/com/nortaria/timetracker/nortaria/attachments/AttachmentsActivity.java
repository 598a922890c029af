/*
 * Shows, adds, renames, opens and deletes the attachments of one record, whose kind and id arrive
 * as intent extras. Adding runs through callbacks that share static fields: a button starts a
 * gallery, camera or file picker; onActivityResult keeps the result and a default description and
 * shows the description dialog; the dialog's Ok calls onResult, which runs processPickedResult; a
 * background task saves the bitmap or copies the file into internal storage, and its completion
 * calls saveAttachment to add the row. Renaming loads the row and reuses the dialog. Table changes
 * and the list go through the single loader with id 0.
 */
package com.nortaria.timetracker.nortaria.attachments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.FilePathResolver;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.loaders.AttachmentTable;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AttachmentsActivity extends AppCompatActivity
        implements
        LoaderManager.LoaderCallbacks<List<Attachment>>,
        AttachmentCallback,
        LongItemListener, IndexedItemListener {

    private AttachmentAdapter adapter;
    /**
     * Kind and id of the owning record; static so the static AttachmentsLoader can read them in
     * createList.
     */
    private static long attachmentId;
    private static int attachmentKind;
    /**
     * Header texts shown above the list; a label is hidden when its text is empty.
     */
    private static String attachmentName1;
    private static String attachmentName2;
    /**
     * Result intent of the last successful pick, kept until the description dialog is confirmed
     * and processPickedResult reads it.
     */
    private static Intent pickedResultIntent;
    /**
     * Text shared with DescriptionDialogFragment: set to a default or existing name before the
     * dialog opens, overwritten by the dialog's Ok, then used as the name of the added or renamed
     * row.
     */
    private static String attachmentDescription;
    /**
     * Request code of the last successful pick; the completion callbacks use it to choose the
     * Image or File type.
     */
    private static int requestCode;
    /**
     * Request codes for startActivityForResult; imageRequest serves both the gallery and the
     * camera buttons.
     */
    private static int fileRequest = 1;
    private static int imageRequest = 2;
    /**
     * While isEditing is true, onResult renames row editingId instead of adding the picked item;
     * onActivityResult sets it back to false.
     */
    private static boolean isEditing = false;

    private static long editingId = 0;
    private Uri pendingUri; //used if there is no required permission while reading the picked file

    /**
     * Opens the tapped attachment in another app. The local copy is found in getFilesDir() by the
     * last path segment of the stored uri, which is the name CopyFileTask gives its copies, and is
     * exposed as a FileProvider content uri under the package name plus ".fileprovider", since
     * other apps cannot open a path inside the private files directory. The MIME type comes from
     * the content resolver for that uri; any failure is only logged.
     */
    @Override
    public void onItemPicked(long position, NamedEntry item) {  //user picked one item
        Attachment attachment = (Attachment) item;

        if (item != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            try {
                File localCopy = new File(getFilesDir(), attachment.getUri().getLastPathSegment());
                Uri file = FileProvider.getUriForFile(
                        App.getAppContext(),
                        App.getAppContext().getPackageName() + ".fileprovider",
                        localCopy);

                String mime = getContentResolver().getType(file);
                intent.setDataAndType(file, mime);
                intent.putExtra(Intent.EXTRA_STREAM, file);
                // setFlags replaces all earlier flags, so the read and write grants are set first
                // and the following addFlags calls only add to them.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Below KitKat, each activity that can handle the intent is also given read and
                // write access to the content uri through an explicit grantUriPermission call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    final List<ResolveInfo> resInfoList
                            = App.getAppContext().getPackageManager().queryIntentActivities(
                                intent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, file,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                // startActivity is called only when some app resolves the intent, since starting
                // an unresolvable intent throws ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } catch (Exception e) {
                AppUtils.logError("AttachmentsActivity.onItemPicked", e);
            }
        }
    }

    /**
     * Handles an item's menu. Delete removes the file on a background thread when the row has a
     * uri, and removes the row through AttachmentTable along with the list loader; edit reads the
     * row by id on a background thread and continues in onLoadAttachmentFinished.
     */
    @Override
    public void onIndexedItemSelected(int position, int menuItemId, NamedEntry target) {  //user pressed menu on one item
        Attachment attachment = (Attachment) target;

        if (attachment != null) {
            switch (menuItemId) {
                case R.id.action_delete:
                    if (attachment.getUri() != null && attachment.getUri() != Uri.EMPTY) {
                        String filePath = attachment.getUri().getPath();
                        new DeleteFileTask().execute(new String[]{filePath});
                    }

                    // Runs whether or not a file was deleted, so a row without a uri is still
                    // removed; the new Attachment takes only the id from the tapped item.
                    AttachmentTable.deleteAsync(new Attachment(0, 0, null,
                            "", 0, 0, null, attachment.getId()), getSupportLoaderManager().getLoader(0));
                    break;

                case R.id.action_edit:
                    Bundle bundle = new Bundle();
                    bundle.putLong("aId", attachment.getId());
                    new LoadAttachmentTask().execute(new Bundle[]{bundle});
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow finishes this activity, returning to the one that started it.
        if (id == android.R.id.home) {
            finish();  //finish itself
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The args bundle is handed to AttachmentsLoader, but its createList reads the static kind and
     * id instead.
     */
    @Override
    public Loader<List<Attachment>> onCreateLoader(
            int id, Bundle args) {
        return new AttachmentsLoader(this, args);  //это фактический вызов
    }

    /**
     * Returns the provider's DISPLAY_NAME for the picked uri, so a picked report.pdf is described
     * as report.pdf instead of File_<millis>. def is returned only when the query yields no
     * cursor; otherwise the cursor is read at its first row and closed.
     */
    private String queryDisplayName(Uri uri, String def) {
        ContentResolver cr = this.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        String displayName = def;
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            displayName = cursor.getString(nameIndex);
            cursor.close();
        }

        return displayName;
    }

    /**
     * Switches to rename mode: the row's current name prefills the dialog, and its Ok leads
     * onResult to update row editingId instead of adding anything.
     */
    void onLoadAttachmentFinished(Attachment attachment) {
        isEditing = true;
        editingId = attachment.getId();
        attachmentDescription = attachment.getName();

        DescriptionDialogFragment fragment = new DescriptionDialogFragment();

        fragment.show(getSupportFragmentManager(), "description");
    }

    /**
     * Completion of CopyFileTask. uri is a plain path string; Uri.parse keeps it as the uri's
     * path, which saveAttachment, onItemPicked and onLoadFinished read back with getPath or
     * getLastPathSegment. The type follows the request code of the pick.
     */
    void onCopyFileFinished(String uri) {
        if (requestCode == imageRequest)  //image file
            saveAttachment(Attachment.AttachmentType.Image, Uri.parse(uri));
        else
            saveAttachment(Attachment.AttachmentType.File, Uri.parse(uri));
    }

    /**
     * Completion of SaveBitmapTask, choosing the type the same way as onCopyFileFinished.
     */
    void onImageFileSaved(String uri) {
        if (requestCode == imageRequest)  //image file
            saveAttachment(Attachment.AttachmentType.Image, Uri.parse(uri));
        else
            saveAttachment(Attachment.AttachmentType.File, Uri.parse(uri));
    }

    /**
     * Adds a row for the saved file: owner kind and id from the static fields, the name from the
     * dialog, the current time in milliseconds and the file's length in bytes, which File.length
     * reports as 0 when the path does not exist. Errors are logged, not rethrown.
     */
    private void saveAttachment(Attachment.AttachmentType type, Uri uri) {
        try {
            File target = new File(uri.getPath());

            Calendar cal = Calendar.getInstance();

            AttachmentTable.addAsync(new Attachment(
                                    attachmentKind, attachmentId, type,
                                    attachmentDescription, cal.getTimeInMillis(),
                                    target.length(), uri),
                            getSupportLoaderManager().getLoader(0));
        } catch (Exception e) {
            AppUtils.logError("AttachmentsActivity.processFile", e);
        }
    }

    /**
     * If showing the dialog throws, onResult is called directly, so the pick is still processed
     * under its default description.
     */
    private void showDescriptionDialog() {
        try {
            DescriptionDialogFragment fragment = new DescriptionDialogFragment();
            fragment.show(getSupportFragmentManager(), "description");
        } catch (Exception e) {
            onResult(null);
        }
    }

    /**
     * Turns the pending pick into a file in internal storage. Images come from the returned uri
     * through AppUtils.loadBitmapFromUri, or from the "data" extra of a camera result, and
     * SaveBitmapTask writes them as image_<millis>.jpg. Files are mapped to a filesystem path by
     * FilePathResolver and copied by CopyFileTask. Nothing is saved when no bitmap or no path
     * results.
     */
    private void processPickedResult() {
        if (pickedResultIntent != null) {
            Calendar cal = Calendar.getInstance();

            if (requestCode == imageRequest) {  //image file
                Uri uri = pickedResultIntent.getData();

                try {
                    Bitmap bitmap;

                    if (uri != null) {
                        bitmap = AppUtils.loadBitmapFromUri(uri);
                    } else {
                        Bundle extras = pickedResultIntent.getExtras();
                        bitmap = (Bitmap) extras.get("data");
                    }

                    if (bitmap != null) {
                        Bundle bundle = new Bundle();
                        String extension = ".jpg";
                        bundle.putParcelable("bitmapImage", bitmap);
                        bundle.putString("fileName", "image_" + Long.toString(cal.getTimeInMillis()) + extension);

                        new SaveBitmapTask().execute(new Bundle[]{bundle});
                    }
                } catch (Exception e) {
                    AppUtils.logError("AttachmentsActivity.processFile1", e);
                }
            } else if (requestCode == fileRequest) {
                Uri uri = pickedResultIntent.getData();

                if (uri != null) {
                    try {
                        Bundle bundle = new Bundle();
                        String filePath = FilePathResolver.getPath(this, uri);

                        if (filePath != null && !filePath.isEmpty()) {
                            bundle.putString("fileUri", filePath);
                            new CopyFileTask().execute(new Bundle[]{bundle});
                        }
                    } catch (Exception e) {
                        AppUtils.logError("AttachmentsActivity.processFile2", e);
                    }
                }
            }
        }
    }

    /**
     * Lists only rows whose file still exists at the stored path; rows whose file is gone stay in
     * the table but are left out of the adapter.
     */
    @Override
    public void onLoadFinished(Loader<List<Attachment>> loader, List<Attachment> data) {
        List<Attachment> items = new ArrayList<>();

        if (data != null) {
            for (Attachment row : data) {
                File file = new File(row.getUri().getPath());

                if (file != null && file.exists()) {
                    items.add(row);
                }
            }
        }

        if (adapter != null)
            adapter.setItems(items);
    }

    /**
     * The loader's data is no longer valid, so the adapter is emptied.
     */
    @Override
    public void onLoaderReset(Loader<List<Attachment>> loader) {
        if (adapter != null)
            adapter.setItems(new ArrayList<Attachment>());
    }

    /**
     * Called by the dialog's Ok, or directly when the dialog cannot be shown. An empty description
     * stops both paths: nothing is renamed or added, so clearing the text and pressing Ok drops
     * the pick. In rename mode, an editingId of 0 also leaves the row unchanged.
     */
    @Override
    public void onResult(DialogFragment dialog) {  //result from dialog with attachment's name entry
        if (attachmentDescription != null && !attachmentDescription.isEmpty()) {
            if (isEditing) {
                if (editingId != 0) {
                    AttachmentTable.updateAsync(new Attachment(0, 0,
                            null, attachmentDescription, 0, 0, null, editingId), getSupportLoaderManager().getLoader(0));
                }
            } else
                processPickedResult();
        }
    }

    /**
     * Acts only on RESULT_OK. The request code and intent are stored and rename mode is cleared,
     * so the next Ok adds the pick. The default description is the prefix plus the current
     * milliseconds, e.g. File_5000 for a file picked at 5000 ms.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            this.requestCode = requestCode;
            Calendar cal = Calendar.getInstance();
            pickedResultIntent = data;
            isEditing = false;

            if (requestCode == imageRequest)  //image file
            {
                attachmentDescription = "Image_" + Long.toString(cal.getTimeInMillis());
            } else if (requestCode == fileRequest) //regular file
            {
                attachmentDescription = "File_" + Long.toString(cal.getTimeInMillis());
            }

            // A camera result has only the "data" thumbnail, no Uri: it goes straight to the dialog.
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();

                if (uri != null) {
                    // On API 23 and later without READ_EXTERNAL_STORAGE granted, the uri waits in
                    // pendingUri and the permission is requested with code 100;
                    // onRequestPermissionsResult then reads the display name and shows the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        pendingUri = uri;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                    } else {
                        attachmentDescription = queryDisplayName(uri, attachmentDescription);
                        showDescriptionDialog();
                    }
                }
            } else {
                showDescriptionDialog();
            }
        }
    }

    /**
     * Continues a pick held back for the storage permission. On grant, the display name replaces
     * the default description and the dialog opens; on denial, only a message is shown and the
     * pick is not saved. Results for other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(pendingUri != null) {
                        attachmentDescription = queryDisplayName(pendingUri, attachmentDescription);
                    }

                    showDescriptionDialog();
                } else {
                    AppUtils.showSimpleDialog(this, "", AppUtils.getStringResource(R.string.message_permissionExternal));
                }

                return;
            }
        }
    }

    /**
     * Writes the picked bitmap to internal storage off the UI thread; onPostExecute runs on the UI
     * thread and passes the returned path to onImageFileSaved.
     */
    class SaveBitmapTask extends AsyncTask {
        protected String saveBitmap(Bundle... params) {
            String uri = AppUtils.saveImageToInternal((Bitmap)params[0].getParcelable("bitmapImage"),
                    params[0].getString("fileName"));
            return uri;
        }

        protected void onBitmapSaved(String uri) {
            super.onPostExecute(uri);
            onImageFileSaved(uri);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // execute(new Bundle[]{...}) passes that array itself as the varargs array, so params
            // is a Bundle[] at run time and the cast succeeds.
            return saveBitmap((Bundle[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBitmapSaved((String) result);
        }
    }

    /**
     * Copies the picked file into getFilesDir() under its last path segment, which is the name
     * onItemPicked later looks up. A name already taken gets a time prefix, so two sources with
     * the same file name keep a copy each. The returned string is the copy's path, and it becomes
     * the stored uri, so the list, the viewer and a delete all work on the app's own copy.
     */
    class CopyFileTask extends AsyncTask {
        /**
         * fileUri holds the filesystem path from FilePathResolver, and its last segment names the
         * copy: a source at /storage/docs/report.pdf becomes report.pdf in getFilesDir(), or
         * <millis>_report.pdf when that name is taken.
         */
        protected String copyToFiles(Bundle... params) {
            String uri = params[0].getString("fileUri");
            String originalName = Uri.parse(uri).getLastPathSegment();
            File to = new File(getFilesDir(), originalName);
            if (to.exists()) to = new File(getFilesDir(), System.currentTimeMillis() + "_" + originalName);
            AppUtils.copyFile(new File(uri), to);
            return to.getPath();
        }

        protected void onFileCopied(String uri) {
            super.onPostExecute(uri);
            onCopyFileFinished(uri);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return copyToFiles((Bundle[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFileCopied((String) result);
        }
    }

    /**
     * Deletes an attachment's file off the UI thread; it has no completion callback, and the row
     * is removed separately by onIndexedItemSelected.
     */
    class DeleteFileTask extends AsyncTask {
        protected Void deleteFile(String... params) {
            String filePath = params[0];
            AppUtils.deleteFile(filePath);

            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Same varargs cast as in SaveBitmapTask, since execute received a String[].
            return deleteFile((String[])params);
        }
    }

    /**
     * Reads one row by id off the UI thread and hands it to onLoadAttachmentFinished on the UI
     * thread.
     */
    class LoadAttachmentTask extends AsyncTask {
        protected Attachment loadAttachment(Bundle... params) {
            long id = params[0].getLong("aId");
            AttachmentTable table = new AttachmentTable();
            return table.getRecord(id);
        }

        protected void onAttachmentLoaded(Attachment result) {
            super.onPostExecute(result);
            onLoadAttachmentFinished(result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadAttachment((Bundle[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAttachmentLoaded((Attachment) result);
        }
    }

    /**
     * A static nested class, so the fragment manager can recreate it through its no-argument
     * constructor; the text goes in and out through the static attachmentDescription field rather
     * than fragment arguments.
     */
    public static class DescriptionDialogFragment extends DialogFragment {
        AttachmentCallback listener;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // The host must implement AttachmentCallback; if the cast fails, the error is
                // logged and listener stays null.
                listener = (AttachmentCallback) activity;  //save link to listener
            } catch (ClassCastException e) {
                AppUtils.logError("DescriptionDialogFragment", e);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) //show add name dialog
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.description_enter, null);

            builder.setView(view)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            EditText name = (EditText) view.findViewById(R.id.name_edit);
                            // The text is stored before the callback so that onResult reads the
                            // edited value.
                            attachmentDescription = name.getText().toString();
                            listener.onResult(DescriptionDialogFragment.this);  //result has processed
                        }
                    });

            EditText name = (EditText) view.findViewById(R.id.name_edit);
            // Prefills the default name, the display name or the current name, depending on which
            // path opened the dialog.
            name.setText(attachmentDescription);

            return builder.create();
        }
    }

    /**
     * Loads the attachments of the record given by the static attachmentKind and attachmentId; the
     * arguments bundle is kept, but createList passes null to getRecords.
     */
    public static class AttachmentsLoader extends ListLoader<List<Attachment>> {
        Bundle arguments; // parameters send to loader when creating

        public AttachmentsLoader(Context context,
            Bundle args) {
            super(context);
            this.arguments = args;
        }

        @Override
        protected List<Attachment> createList() {
            AttachmentTable table = new AttachmentTable();
            return table.getRecords(attachmentKind, attachmentId, (Bundle) null);
        }
    }

    /**
     * Reads the owner's kind, id and header texts from the intent into the static fields before
     * initLoader, so the first load queries that record. It then wires the three add buttons,
     * picks the list layout and starts the loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        attachmentId = intent.getLongExtra("attachmentId",0);
        attachmentKind = intent.getIntExtra("attachmentKind", 0);
        attachmentName1 = intent.getStringExtra("attachmentName1");
        attachmentName2 = intent.getStringExtra("attachmentName2");

        setTitle("");
        TextView title = (TextView) findViewById(R.id.attachment_title);
        title.setText(AppUtils.getStringResource(R.string.attachments));

        TextView name1 = (TextView) findViewById(R.id.task_name1);

        if (attachmentName1.isEmpty()) {
            name1.setVisibility(View.GONE);
        } else {
            name1.setText(attachmentName1);
        }

        TextView name2 = (TextView) findViewById(R.id.task_name2);

        if (attachmentName2.isEmpty()) {
            name2.setVisibility(View.GONE);
        } else {
            name2.setText(attachmentName2);
        }

        final FloatingActionsMenu multipleActions = (FloatingActionsMenu)findViewById(R.id.multiple_actions);

        FloatingActionButton actionImage = (FloatingActionButton)findViewById(R.id.action_add_image);

        actionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multipleActions.collapse();

                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");

                try {
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, imageRequest);
                    }
                } catch (Exception e) {
                    AppUtils.logError("AttachmentsActivity.OnCreate", e);
                }
            }
        });

        FloatingActionButton actionImageCamera = (FloatingActionButton)findViewById(R.id.action_camera_image);

        actionImageCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multipleActions.collapse();

                // Shares imageRequest with the gallery button, so a photo is stored as an Image
                // attachment; no output uri is given to the camera.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                try {
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, imageRequest);
                    }
                } catch (Exception e) {
                    AppUtils.logError("AttachmentsActivity.OnCreate", e);
                }
            }
        });

        FloatingActionButton actionFile = (FloatingActionButton)findViewById(R.id.action_add_file);

        actionFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multipleActions.collapse();

                Intent intent = new Intent();
                intent.setType("application/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setAction(Intent.ACTION_GET_CONTENT);

                intent = Intent.createChooser(intent, "Select file");

                try {
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, fileRequest);
                    }
                } catch (Exception e) {
                    AppUtils.logError("AttachmentsActivity.OnCreate", e);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.attachments_rv);

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());

        // Large screens get a 3-column grid in landscape and 2 columns in portrait; other screens
        // get 2 columns in landscape and a single list in portrait. GridLayoutManager extends
        // LinearLayoutManager, so one variable holds either.
        if (getResources().getBoolean(R.bool.large_layout)) {
            if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                llm = new GridLayoutManager(getApplicationContext(), 3);
            } else {
                llm = new GridLayoutManager(getApplicationContext(), 2);
            }
        } else {
            if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                llm = new GridLayoutManager(getApplicationContext(), 2);
            }
        }

        recyclerView.setLayoutManager(llm);
        adapter = new AttachmentAdapter(this, this); //activity listens to the adapter for item selection
        recyclerView.setAdapter(adapter);

        // Loader id 0 is the one that every getLoader(0) call above hands to AttachmentTable.
        getSupportLoaderManager().initLoader(0, null, this);  //load querying data
    }  //in any case we need only ONE loader, so use can use here simply value '0'

    /**
     * Saves the owner and header values so that a recreated activity can restore them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("attachmentKind", attachmentKind);
        outState.putLong("attachmentId", attachmentId);
        outState.putString("attachmentName1", attachmentName1);
        outState.putString("attachmentName2", attachmentName2);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate, so values found here replace the ones just read from the intent; a
     * missing key leaves the current value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState.containsKey("attachmentKind"))
            attachmentKind = savedInstanceState.getInt("attachmentKind", 0);

        if(savedInstanceState.containsKey("attachmentId"))
            attachmentId = savedInstanceState.getLong("attachmentId", 0);

        if(savedInstanceState.containsKey("attachmentName1"))
            attachmentName1 = savedInstanceState.getString("attachmentName1");

        if(savedInstanceState.containsKey("attachmentName2"))
            attachmentName2 = savedInstanceState.getString("attachmentName2");

        super.onRestoreInstanceState(savedInstanceState);
    }
}
