/*
 * Robolectric tests that start the app at MainActivity, open the clients screen and drive it
 * through ListScreenHelper the way a user and the system would: tapping buttons and rows, typing,
 * handing results back to started intents, and swiping rows. Each test begins on an empty database
 * because the @Before method calls startApp, so stored() sees only the clients that test added.
 * startAdd records the intent the add button started in the field started, and save returns the
 * form's result to main through that same intent, so each save must follow the startAdd whose form
 * it saves. FakeContacts answers any contact query with one fixed row.
 */
package com.nortaria.timetracker.clients;

import static com.nortaria.timetracker.clients.ListScreenHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.RoundImageView;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.projects.ProjectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The clients screen from the app's start: list, form, photo, contact, delete and picker, and the list's add button on scrolling. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientsJobsTest {

    private MainActivity main;
    private RecyclerView list;
    /**
     * The intent of the last form opened by startAdd; save hands the result back through it, and a
     * later startAdd overwrites it.
     */
    private Intent started;

    @Before
    public void openClients() {
        // startApp closes and clears the app's static database helper before reopening it, so no
        // rows carry over from an earlier test.
        main = ListScreenHelper.startApp();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_clients));
        // Waits for the list's loader to deliver, so the RecyclerView looked up next already holds
        // the stored clients.
        settle();
        list = (RecyclerView) main.findViewById(R.id.clients_rv);
    }

    /** Taps the add button and opens the client form it starts. */
    private ClientActivity startAdd() {
        main.findViewById(R.id.fab).performClick();
        started = nextForResult(main);
        return open(ClientActivity.class, started);
    }

    private void save(ClientActivity form) {
        // The save click alone only sets the form's result; main sees nothing until returnResult
        // passes that result on and settles.
        shadowOf(form).clickMenuItem(R.id.action_save);
        returnResult(main, started, form);
    }

    private static List<Client> stored() {
        // The order here matches the list rows: after Zeta Ltd and then Acme are added, get(1) is
        // the client shown in row 1.
        return new ClientTable().getAllClients(0, 0, null);
    }

    private static Bitmap redSquare() {
        // The 120-pixel width is checked later to show that the picked bitmap reaches the photo
        // view at its own size.
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    /** Taps the photo button and answers as a gallery would: cancelled, or with the cropped image. */
    private static void pickPhoto(ClientActivity form, boolean cancel) {
        form.findViewById(R.id.photo_button).performClick();
        Intent pick = nextForResult(form);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick returns no intent, and a successful one carries the bitmap in the
        // "data" extra, the way a cropped gallery result arrives.
        shadowOf(form).receiveResult(pick, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                cancel ? null : new Intent().putExtra("data", redSquare()));
        settle();
    }

    @Test
    public void listAddAndEditClients() {
        // with no clients the help text shows
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());
        // With an empty table the list shows the clients help text in place of rows.
        assertEquals(AppUtils.getStringResource(R.string.help_clients), field(main, R.id.empty_state_text));

        // an empty name is refused and the form stays open
        ClientActivity form = startAdd();
        // Two spaces count as an empty name: the save click keeps the form open and shows the name
        // error on its TextInputLayout.
        type(form, R.id.name_edit, "  ");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.err_msg_name),
                String.valueOf(((TextInputLayout) form.findViewById(R.id.input_layout_name)).getError()));
        type(form, R.id.name_edit, "Zeta Ltd");
        save(form);
        form = startAdd();
        type(form, R.id.name_edit, "Acme");
        save(form);
        assertEquals(View.GONE, main.findViewById(R.id.empty_state).getVisibility());
        // Zeta Ltd was added before Acme, yet Acme comes first, so the rows are sorted by name and
        // not by insertion order.
        assertEquals("Acme;Zeta Ltd;", rows(list, R.id.client_name));

        // tapping a row opens it filled; the changed name is stored
        tapRow(list, 1);
        Intent edit = nextForResult(main);
        // The default of 0 matches no stored client, so the next assertion fails if the row's
        // intent carries no id.
        long id = edit.getLongExtra("id", 0);
        assertEquals(stored().get(1).getId(), id);
        ClientActivity editForm = open(ClientActivity.class, edit);
        // Lets the form's posted fill of the stored name run; before it the name field can still
        // be empty.
        pause(100);
        assertEquals("Zeta Ltd", field(editForm, R.id.name_edit));
        type(editForm, R.id.name_edit, "Beta GmbH");
        shadowOf(editForm).clickMenuItem(R.id.action_save);
        returnResult(main, edit, editForm);
        assertEquals("Acme;Beta GmbH;", rows(list, R.id.client_name));
        // Still two records, so saving an opened client updates that row instead of inserting a
        // new one.
        assertEquals(2, stored().size());
        assertEquals("Beta GmbH", new ClientTable().getClient(id).getName());
    }

    @Test
    public void photoFromGalleryAndFillFromContact() throws Exception {
        // Registers activities for both pick intents so they resolve in the package manager; the
        // photo button and the contact action start them for a result.
        installHandler(Intent.ACTION_PICK, "image/*");
        installHandler(Intent.ACTION_PICK, Contacts.CONTENT_TYPE);

        // a cancelled gallery keeps the default picture; a picked image shows inside the circle
        ClientActivity form = startAdd();
        RoundImageView photo = (RoundImageView) form.findViewById(R.id.photo_button);
        Drawable placeholder = photo.getDrawable();
        pickPhoto(form, true);
        // assertSame requires the exact drawable instance, so even an equal replacement image
        // after the cancel would fail.
        assertSame(placeholder, photo.getDrawable());
        pickPhoto(form, false);
        assertEquals(120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        Bitmap drawn = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(drawn));
        // Pixel (1,1) lies outside the circle, so the view must leave it fully transparent, while
        // the centre pixel must show the red picture.
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
        assertTrue(Color.red(drawn.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)) > 200);
        type(form, R.id.name_edit, "Photo Corp");
        save(form);
        Client withPhoto = stored().get(0);
        assertTrue(withPhoto.getPhotoUri().getPath().contains("Images"));
        // The picked bitmap is written to a file whose path contains "Images", and the client
        // stores that file's URI.
        assertTrue(new File(withPhoto.getPhotoUri().getPath()).isFile());
        settle();
        ImageView logo = (ImageView) holder(list, 0).itemView.findViewById(R.id.client_logo);
        // The row logo is decoded from the saved file, so it becomes a BitmapDrawable once the
        // list has settled.
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);

        // a refused contacts permission only explains; once granted a contact fills the form
        File contactPhoto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contact.png");
        try (FileOutputStream out = new FileOutputStream(contactPhoto)) {
            redSquare().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // query reads this static on every call, so it must be set before the form reads the
        // picked contact.
        FakeContacts.photo = Uri.fromFile(contactPhoto).toString();
        // Registers the provider under the contacts authority, so the form's query of a contact
        // URI reaches FakeContacts.
        Robolectric.buildContentProvider(FakeContacts.class).create(Contacts.CONTENT_URI.getAuthority());
        form = startAdd();
        shadowOf(form).clickMenuItem(R.id.action_contact);
        String[] perms = {Manifest.permission.READ_CONTACTS};
        assertEquals(perms[0], shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        // Consumes the permission prompt that Robolectric records as a started activity, so the
        // assertNull further down sees only what the form starts after the denial.
        nextForResult(form); // the system's permission prompt
        form.onRequestPermissionsResult(100, perms, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(text(latestDialog().getWindow().getDecorView())
                .contains(AppUtils.getStringResource(R.string.message_permissionContacts)));
        // After a denial the form explains and starts no contact picker.
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        // The shadow grant must come first so a later permission check by the form passes once the
        // granted result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        form.onRequestPermissionsResult(100, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent contactPick = nextForResult(form);
        assertEquals(Contacts.CONTENT_TYPE, contactPick.getType());
        shadowOf(form).receiveResult(contactPick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
        settle();
        assertEquals("Carla Contact", field(form, R.id.name_edit));
        assertTrue(((ImageView) form.findViewById(R.id.photo_button)).getDrawable() instanceof BitmapDrawable);
        save(form);
        Client fromContact = stored().get(0);
        assertEquals("Carla Contact", fromContact.getName());
        assertTrue(new File(fromContact.getPhotoUri().getPath()).isFile());
        // The contact photo is saved to a file of its own and does not reuse the earlier client's
        // photo file.
        assertFalse(fromContact.getPhotoUri().equals(withPhoto.getPhotoUri()));
    }

    @Test
    public void deleteClientWithUndo() throws Exception {
        installHandler(Intent.ACTION_PICK, "image/*");
        ClientActivity form = startAdd();
        type(form, R.id.name_edit, "Used Client");
        save(form);
        form = startAdd();
        pickPhoto(form, false);
        type(form, R.id.name_edit, "Free Client");
        save(form);
        Client free = stored().get(0);
        assertTrue(new File(free.getPhotoUri().getPath()).isFile());
        // stored().get(1) is Used Client here (Free sorts first), so the project named Website
        // belongs to it.
        new ProjectTable().insert(new Project("Website", stored().get(1).getId(), "", true, Color.BLUE, false, 0, 0));
        ItemTouchHelper.Callback swipe = ListScreenHelper.touchCallback(list);
        // getMovementFlags packs the swipe directions from bit 8 upward, so shifting right by 8
        // and masking START checks that a start-ward swipe is allowed.
        assertTrue((swipe.getMovementFlags(list, holder(list, 1)) >> 8 & ItemTouchHelper.START) != 0);

        // a client still in use stays, with the reason
        swipe.onSwiped(holder(list, 1), ItemTouchHelper.START);
        settle();
        String reason = text(latestDialog().getWindow().getDecorView());
        assertTrue(reason, reason.contains(AppUtils.getStringResource(R.string.unable_delete)));
        // The refusal names the project that still uses the client, in single quotes.
        assertTrue(reason, reason.contains("'Website'"));
        assertEquals("Free Client;Used Client;", rows(list, R.id.client_name));
        latestDialog().dismiss();

        // a swipe removes row and record; undo brings back the same name and photo
        swipe.onSwiped(holder(list, 0), ItemTouchHelper.START);
        settle();
        assertEquals("Used Client;", rows(list, R.id.client_name));
        // The record is already gone while the undo bar is showing, not only after it times out.
        assertEquals(1, stored().size());
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Gives the undo's restore and the list reload time to finish on the main looper.
        pause(1000);
        assertEquals("Free Client;Used Client;", rows(list, R.id.client_name));
        Client back = stored().get(0);
        assertEquals("Free Client", back.getName());
        // Undo keeps the same photo path, so the file must survive the delete until the bar times
        // out.
        assertEquals(free.getPhotoUri().getPath(), back.getPhotoUri().getPath());
        assertTrue(new File(back.getPhotoUri().getPath()).isFile());

        // without undo the photo file goes when the bar times out
        swipe.onSwiped(holder(list, 0), ItemTouchHelper.START);
        settle();
        // Runs the main looper past the bar's timeout; only then is the deleted client's photo
        // file removed.
        pause(5000);
        assertEquals("Used Client;", rows(list, R.id.client_name));
        assertEquals(1, stored().size());
        assertFalse(new File(back.getPhotoUri().getPath()).exists());
    }

    @Test
    public void twoQuickDeleteSwipesRemoveTheSwipedClients() {
        for (String n : new String[]{"A", "B", "C", "D"}) seedClient(n);
        // The clients were seeded after the screen opened, so selecting it again reloads the list
        // with all four.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_clients));
        settle();
        list = (RecyclerView) main.findViewById(R.id.clients_rv);
        ItemTouchHelper.Callback swipe = ListScreenHelper.touchCallback(list);
        // the second swipe comes before the first one's check has answered
        swipe.onSwiped(holder(list, 0), ItemTouchHelper.START);
        // Without a settle between the swipes, the second one must still remove C, the client at
        // position 2 when it was swiped, and not a row shifted by the first delete.
        swipe.onSwiped(holder(list, 2), ItemTouchHelper.START);
        settle();
        assertEquals("B;D;", rows(list, R.id.client_name));
        assertEquals("B", stored().get(0).getName());
        assertEquals("D", stored().get(1).getName());
    }

    @Test
    public void photoFromAGalleryThatIgnoresCropping() throws Exception {
        installHandler(Intent.ACTION_PICK, "image/*");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            redSquare().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ClientActivity form = startAdd();
        form.findViewById(R.id.photo_button).performClick();
        shadowOf(form).receiveResult(nextForResult(form), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)).putExtra("crop", "true"));
        settle();
        assertEquals(120, ((BitmapDrawable) ((ImageView) form.findViewById(R.id.photo_button)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void editedNameSurvivesRotation() {
        seedClient("Acme");
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_clients));
        settle();
        tapRow((RecyclerView) main.findViewById(R.id.clients_rv), 0);
        // The controller is kept so the form can be recreated the way a rotation recreates it.
        ActivityController<ClientActivity> form = Robolectric.buildActivity(ClientActivity.class, nextForResult(main)).setup();
        // Lets the posted fill of "Acme" run first, so it cannot overwrite the text typed next.
        pause(100);
        type(form.get(), R.id.name_edit, "Acme Ltd");
        form.recreate();
        // Runs the recreated form's posted work, so the assertion shows the typed name wins over
        // the stored one.
        pause(100);
        assertEquals("Acme Ltd", field(form.get(), R.id.name_edit));
    }

    @Test
    public void pickClientForProjectForm() {
        ListScreenHelper.seedClient("Acme");
        ListScreenHelper.seedClient("Beta");
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_projects));
        settle();
        main.findViewById(R.id.fab_projects).performClick();
        ProjectActivity form = open(ProjectActivity.class, nextForResult(main));

        // the form's client field opens the picker, a list without swipe-to-delete
        form.findViewById(R.id.client_edit).performClick();
        Intent pick = nextForResult(form);
        assertEquals(ClientPickActivity.class.getName(), pick.getComponent().getClassName());
        ClientPickActivity picker = open(ClientPickActivity.class, pick);
        RecyclerView rv = (RecyclerView) picker.findViewById(R.id.clients_rv);
        assertEquals("Acme;Beta;", rows(rv, R.id.client_name));
        // No ItemTouchHelper decoration is attached, so picker rows cannot be swiped away.
        assertNull(ListScreenHelper.touchCallback(rv));
        tapRow(rv, 1);
        assertTrue(picker.isFinishing());
        // The picker returns the tapped client's id in the "id" extra, matching row order with
        // stored().
        assertEquals(stored().get(1).getId(), shadowOf(picker).getResultIntent().getLongExtra("id", 0));
        returnResult(form, pick, picker);
        // The project form shows the picked client's name in its client field.
        assertEquals("Beta", field(form, R.id.client_edit));
    }

    @Test
    public void addButtonHidesWhileScrollingDownAndComesBack() {
        for (int i = 10; i < 40; i++) {
            // Thirty clients, "Client 10" to "Client 39", give the list more rows to scroll
            // through.
            new ClientTable().addClient(new Client("Client " + i, Uri.EMPTY), new Loader(main));
        }
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_clients));
        settle();
        list = (RecyclerView) main.findViewById(R.id.clients_rv);
        View fab = main.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // scrollBy passes its distance to nested-scroll parents only inside a started nested
        // scroll, so each scroll is wrapped in start and stop.
        list.startNestedScroll(View.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        list.scrollBy(0, 400);
        pause(1000);
        // Only VISIBLE is ruled out, since a hidden button may end up GONE or INVISIBLE.
        assertFalse(fab.getVisibility() == View.VISIBLE);
        list.stopNestedScroll(ViewCompat.TYPE_TOUCH);
        list.startNestedScroll(View.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        list.scrollBy(0, -200);
        pause(1000);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    /** The contacts app's provider, answering the one contact the test picks. */
    public static class FakeContacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; query reads it on every call.
         */
        static String photo;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; it has no state to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, projection, selection and order are ignored: every query gets the same single
            // row with these three columns.
            MatrixCursor c = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI});
            c.addRow(new Object[]{7, "Carla Contact", photo});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Reports a single-contact type for any URI.
            return Contacts.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update change no rows
            // and return 0.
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
}
