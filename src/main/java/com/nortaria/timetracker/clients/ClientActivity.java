/*
 * Form for creating or editing one client. A nonzero "id" intent extra starts loader 0, which
 * reads the client through ClientTable in the background, and onClientLoaded then fills in the
 * photo and name. A photo can come from a cropping image picker (request 1) or from a picked
 * contact (request 2), which also supplies the name. Each picked bitmap is written to storage by
 * SavePhotoTask, and the saved path becomes photoUri and is drawn on the photo button. Saving
 * validates the name and returns name, photoUri and id as the activity result. photoUri is the
 * state shared by all of these paths and survives recreation as "picUri".
 */
package com.nortaria.timetracker.clients;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.RoundImageView;
import com.nortaria.timetracker.nortaria.loaders.ValueLoader;

import java.io.FileNotFoundException;
import java.util.Date;

public class ClientActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks
{
    /**
     * Null means no photo. It is written by the loader, by the picker results and by
     * SavePhotoTask, and it is read when the form is saved and when instance state is saved.
     */
    Uri photoUri = null;
    /**
     * Zero means a new client. onCreate sets it before starting the loader, and the save action
     * returns it unchanged.
     */
    long clientId;

    /**
     * Being a static nested class it holds no reference to the activity. The id is copied in when
     * the loader is constructed.
     */
    public static class ClientLoader extends ValueLoader
    {
        private long clientId;

        public ClientLoader(Context context, long clientId)
        {
            super(context);
            this.clientId = clientId;
        }

        /**
         * Whatever ClientTable returns is passed on as is. onClientLoaded accepts null and then
         * leaves the form blank.
         */
        public Client loadClient()
        {
            ClientTable clientTable = new ClientTable();
            Client client = clientTable.getClient(clientId);
            return client;
        }

        @Override
        public Object loadInBackground()
        {
            return loadClient();
        }
    }

    /**
     * The loader id and args are ignored; the client id comes from the field, so onCreate must
     * assign clientId before calling initLoader.
     */
    @Override
    public Loader<Client> onCreateLoader(int id, Bundle args)
    {
        return new ClientLoader(this, clientId);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        onClientLoaded(loader, (Client) data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {

    }

    /**
     * As an inner class it writes the activity's photoUri once the save finishes. It expects one
     * Bundle with the keys "bitmapImage", "dir" and "fileName", as built in onActivityResult.
     */
    class SavePhotoTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object [] params)
        {
            return savePhoto((Bundle[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onPhotoSaved((String)result);
        }

        /**
         * Only the first Bundle is read. The result is the path AppUtils.saveImageToStorage
         * returns for that directory and file name.
         */
        protected String savePhoto(Bundle... params)
        {
            String fullpath = null;
            Bitmap bitmapImage = params[0].getParcelable("bitmapImage");
            fullpath = AppUtils.saveImageToStorage(bitmapImage, params[0].getString("dir"),
                                                params[0].getString("fileName"));
            return fullpath;
        }

        /**
         * Runs on the main thread through onPostExecute. It replaces photoUri with the saved
         * file's path, so a Uri picked earlier is superseded, then redraws the button.
         */
        protected void onPhotoSaved(String photoPath)
        {
            super.onPostExecute(photoPath);
            photoUri = Uri.parse(photoPath);
            showPhoto();
        }
    }

    /**
     * The keyboard is forced visible only when the view actually takes focus.
     */
    private void requestFocusAndShowKeyboard(View view)
    {
        if(view.requestFocus())
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Whitespace counts as empty. For "   " the layout shows the error, the field takes focus and
     * false is returned; any other text clears the error state.
     */
    private boolean validateName()
    {
        EditText nameEdit = (EditText)findViewById(R.id.name_edit);
        TextInputLayout inputLayout = (TextInputLayout)findViewById(R.id.input_layout_name);
        if (nameEdit.getText().toString().trim().isEmpty())
        {
            inputLayout.setError(getString(R.string.err_msg_name));
            requestFocusAndShowKeyboard(nameEdit);
            return false;
        }
        else
        {
            inputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * A null client leaves the form blank. The photo is shown at once, and the name is filled in
     * 50 ms later on the main thread, unless the field holds a name restored after a rotation.
     */
    public void onClientLoaded(Loader<Client> loader, final Client client)
    {
        if(client!=null)
        {
            photoUri = client.getPhotoUri();
            showPhoto();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    EditText nameEdit = (EditText) findViewById(R.id.name_edit);
                    if (nameEdit.length() == 0)
                        nameEdit.setText(client.getName());
                }
            }, 50);

        }
    }

    /**
     * On API 23 and later without READ_CONTACTS, this only asks for the permission under request
     * code 100, and onRequestPermissionsResult calls back here on a grant. Otherwise the contact
     * picker starts under code 2, but only if some app can handle the pick intent.
     */
    void pickContact()
    {
        if (Build.VERSION.SDK_INT >= 23 &&
              checkSelfPermission( Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions( new String[]{ Manifest.permission.READ_CONTACTS }, 100 );
        }
        else
        {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            if (pickIntent.resolveActivity(getPackageManager()) != null)
            {
                startActivityForResult(pickIntent, 2);
            }
        }
    }

    /**
     * Only request code 100 is handled. An empty grantResults array, as when the request is
     * interrupted, counts as a denial and shows the explanation dialog.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        if ( requestCode == 100 )
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                pickContact();
            }
            else
            {
                AppUtils.showSimpleDialog(this, "",
                                   AppUtils.getStringResource(R.string.message_permissionContacts));
            }
        }
    }

    /**
     * The title defaults to the new-item form. An "id" extra defaults to 0, and a nonzero id
     * switches the title to editing and starts the loader, so a new client never queries the
     * database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        CharSequence title = AppUtils.getStringResource(R.string.client) + " - " +
                             AppUtils.getStringResource(R.string.new_item);
        setTitle(title);

        clientId = getIntent().getLongExtra("id", 0);
        if(clientId!=0)
        {
            title = AppUtils.getStringResource(R.string.client) + " - " +
                    AppUtils.getStringResource(R.string.editing_item);
            setTitle(title);
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_add_client, menu);
        return true;
    }

    /**
     * Home closes without setting a result, so the caller gets the default cancelled result. Save
     * proceeds only when validateName passes. The contact item launches the picker and still falls
     * through to the superclass, whose return value is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        int id = item.getItemId();

        if ( id == android.R.id.home  )
        {
            finish();
        }
        else if ( id == R.id.action_save  )
        {
            if(validateName())
            {
                EditText nameEdit = (EditText)findViewById(R.id.name_edit);
                Intent i = new Intent();
                // The text is returned untrimmed: " Acme " passes validation and is sent back with
                // its spaces.
                i.putExtra("name", nameEdit.getText().toString());
                // May be null when no photo was chosen; for a new client the id below is 0.
                i.putExtra("photoUri", photoUri);
                i .putExtra("id", clientId);
                setResult(RESULT_OK, i);
                finish();
            }
        }
        else
        {
            if ( id == R.id.action_contact  )
            {
                pickContact();
            }
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Only RESULT_OK results are processed: code 1 is the image picker and code 2 is the contact
     * picker. The superclass is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode== RESULT_OK)
        {
            if (requestCode == 1)
            {
                Bundle extras = data.getExtras();
                // The cropping picker was asked to return the bitmap in the "data" extra. If it
                // did not, the image is read from the returned Uri instead.
                if (extras != null && extras.getParcelable("data") != null)
                {
                    Bitmap bitmapImage = extras.getParcelable("data");
                    Date d = new Date();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmapImage", bitmapImage);
                    bundle.putString("dir", "Images");
                    // The file name is the millisecond clock reading plus ".jpg", so a reading of
                    // 1234 gives "1234.jpg". Two saves in the same millisecond would share a name.
                    bundle.putString("fileName", Long.toString(d.getTime()) + ".jpg");
                    new SavePhotoTask().execute(new Bundle[]{bundle});
                }
                else
                {
                    // photoUri first holds the picked Uri and is replaced by the saved copy's path
                    // once SavePhotoTask finishes. If the bitmap cannot be opened, the exception
                    // is logged, nothing is saved and the picked Uri stays.
                    photoUri = data.getData();
                    try
                    {
                        Bitmap bitmapImage = AppUtils.loadBitmapFromUri(photoUri);
                        Date d = new Date();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("bitmapImage", bitmapImage);
                        bundle.putString("dir", "Images");
                        bundle.putString("fileName", Long.toString(d.getTime()) + ".jpg");
                        new SavePhotoTask().execute(new Bundle[]{bundle});

                    }
                    catch (FileNotFoundException ex)
                    {
                        AppUtils.logError("ClientActivity.onActivityResult1", ex);
                    }
                }
            }
            else if (requestCode == 2)
            {

                    // Only the first row of the contact is read. Its display name replaces the
                    // name field, and if the contact has a photo URI, that bitmap is saved the
                    // same way as a picked image.
                    Uri contactUri = data.getData();
                    Cursor c = null;
                    try
                    {
                        c = getContentResolver().query(contactUri, null, null, null, null);
                        if (c != null)
                        {

                            if (c.moveToFirst())
                            {
                                String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                                EditText nameEdit = (EditText)findViewById(R.id.name_edit);
                                nameEdit.setText(name);

                                String uri = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
                                if(uri!=null)
                                {
                                    Bitmap bitmapImage = AppUtils.loadBitmapFromUri(Uri.parse(uri));
                                    Date d = new Date();
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("bitmapImage", bitmapImage);
                                    bundle.putString("dir", "Images");
                                    bundle.putString("fileName", Long.toString(d.getTime()) + ".jpg");
                                    new SavePhotoTask().execute(new Bundle[]{bundle});
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        AppUtils.logError("ClientActivity.onActivityResult2", ex);
                    }
                    finally
                    {
                        if (c != null)
                        {
                            c.close();
                        }
                    }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests a square 500 by 500 circular crop from internal image storage, returned as a
     * bitmap. A picker that ignores these extras is covered by the Uri branch in onActivityResult.
     * Nothing starts if no app resolves the intent, and launch failures are logged.
     */
    public void selectPhoto(View view)
    {
        Intent intent = new Intent(Intent.ACTION_PICK,
                                   MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("return-data", true);
        intent.putExtra("circleCrop", true);

        try
        {
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                startActivityForResult(intent, 1);
            }
        }
        catch(Exception ex)
        {
            AppUtils.logError("ClientActivity.selectPhoto", ex);
        }
    }

    /**
     * The bitmap is loaded from the Uri's path component, which is the file location that
     * SavePhotoTask produced. A null bitmap leaves the button unchanged, and any exception is
     * logged.
     */
    void showPhoto()
    {
        if (photoUri != null && photoUri != Uri.EMPTY)
        {
            try
            {
                Bitmap bitmapImage = AppUtils.loadBitmap(photoUri.getPath());
                if(bitmapImage!=null)
                {
                    RoundImageView button = (RoundImageView) findViewById(R.id.photo_button);
                    button.setImageBitmap(bitmapImage);
                }
            }
            catch(Exception ex)
            {
                AppUtils.logError("ClientActivity.SetButtonImage", ex);
            }
        }
    }

    /**
     * Only the path component is stored under "picUri", and nothing is stored when there is no
     * photo. The typed name is not stored here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if(photoUri!=null && photoUri!=Uri.EMPTY)
        {
            String photoUriString = photoUri.getPath();
            outState.putString("picUri", photoUriString);
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * A missing or empty "picUri" leaves photoUri as it is. Otherwise the path is parsed back into
     * photoUri and the photo is redrawn.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            String photoUriString = savedInstanceState.getString("picUri");
            if (photoUriString != null && !photoUriString.isEmpty())
            {
                photoUri = Uri.parse(photoUriString);
                if (photoUri != Uri.EMPTY)
                {
                    showPhoto();
                }
            }
        }
    }
}
