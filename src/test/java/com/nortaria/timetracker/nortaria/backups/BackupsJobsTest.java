/*
 * Drives the backups screen from the app's drawer against a fresh database holding the clients
 * Acme and Bolt. openBackups starts MainActivity, picks the backups item and builds
 * BackupsActivity from the intent it started; backups are made through the fab and name dialog,
 * restored by tapping a row and confirming, and deleted by calling the row's swipe callback. Local
 * backups land in a Time TrackerBackups folder on external storage and Dropbox ones in a dropbox
 * folder in the app's files dir, and restores are checked by listing client names. AsyncTasks run
 * inline, while results still posted to the main looper are drained by until and settle.
 */
package com.nortaria.timetracker.nortaria.backups;

import android.Manifest;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backups from the drawer: local storage and Dropbox (stand-in), each listed, made, restored and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BackupsJobsTest {
    /**
     * openBackups replaces all three fields; tests use controller to recreate, pause, resume or
     * destroy the screen.
     */
    private ActivityController<BackupsActivity> controller;
    private BackupsActivity screen;
    private RecyclerView rv;

    @Before
    public void freshDatabase() throws Exception {
        // A selection then reaches the listener once, from the spinner itself, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Each AsyncTask runs on the calling thread at once, so its work finishes within the call
        // that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // App keeps its helper in a static field; this test's database is a new file.
        Field f = App.class.getDeclaredField("database");
        f.setAccessible(true);
        // Closing first keeps the old helper from holding its connection once the field is nulled
        // for initDatabase.
        if (f.get(null) != null) ((DatabaseHelper) f.get(null)).close();
        f.set(null, null);
        App.initDatabase();
        // Each restore below is expected to bring the clients back to [Acme, Bolt].
        addClient("Acme");
        addClient("Bolt");
    }

    @After
    public void plainSpinners() {
        // Clearing the property keeps the real spinner selection out of later test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void localBackupsAreListedMadeRestoredAndDeleted() {
        openBackups();
        // This device is the default place; storage access is asked for first.
        assertEquals(0, spinner().getSelectedItemPosition());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow before the callback makes the app's permission state agree with
        // the result delivered.
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        // With access granted but no backups yet, the list is empty.
        assertEquals(0, rv.getAdapter().getItemCount());

        // Two named backups, then a nameless one that makes nothing.
        backUp("Weekly");
        backUp("Monthly");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // An empty name makes no file; backUp then does not wait for a new row.
        backUp("");
        File folder = new File(Environment.getExternalStorageDirectory(), "Time TrackerBackups");
        String[] files = folder.list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        // Names are name_digits_3.db; the last part is the database version, as the refused _2
        // file below shows. Sorting puts Monthly before Weekly whatever order they were made in.
        assertTrue(files[0], files[0].matches("Monthly_\\d+_3\\.db"));
        assertTrue(files[1], files[1].matches("Weekly_\\d+_3\\.db"));

        // Newest first, name before the first "_", size in KB.
        assertEquals(2, rv.getAdapter().getItemCount());
        // Monthly was made last, so it heads the list.
        assertEquals("Monthly", text(0, R.id.name));
        assertEquals("Weekly", text(1, R.id.name));
        // The size shows as a whole number followed by KB.
        assertTrue(text(1, R.id.fsize), text(1, R.id.fsize).matches("\\d+ KB"));

        // Data added after the backup goes when the backup comes back.
        addClient("Crow");
        // Row 1 is Weekly, the older backup, made before Crow was added.
        restoreRow(1);
        assertEquals("[Acme, Bolt]", clients());

        // The confirmation outlives a rotation.
        addClient("Crow");
        row(1).findViewById(R.id.swipable_content).performClick();
        settle();
        // Recreating rebuilds the activity as a rotation does; screen and rv still refer to the
        // old instance, so the dialog is looked up through controller.get().
        controller.recreate();
        settle();
        DialogFragment confirm = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("simpleDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming on the recreated screen still restores Weekly and drops Crow.
        assertEquals("[Acme, Bolt]", clients());

        // A backup of another database version is refused and the data stays.
        addClient("Dove");
        // Copying the live database file under a name ending _2 makes a backup of another version;
        // Files.copy fails if the name exists.
        assertTrue(copy(App.getAppContext().getDatabasePath("timetracker.db"), new File(folder, "Old_1500000000000_2.db")));
        // Tearing the screen down and opening it again reloads the list, which picks up the copied
        // file.
        controller.pause().stop().destroy();
        openBackups();
        // The list loads in the background, so the count is polled until the third row appears.
        until(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("Old", text(0, R.id.name));
        restoreRow(0);
        Fragment refusal = screen.getFragmentManager().findFragmentByTag("simpleDialog");
        // The refusal is a simpleDialog fragment whose dtext argument holds the db_ver message.
        assertEquals(screen.getString(R.string.db_ver), refusal.getArguments().getString("dtext"));
        assertEquals("[Acme, Bolt, Dove]", clients());

        // A swiped row and its file go.
        swipe(0);
        // Swiping row 0, Old, deletes its file, leaving the two named backups.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertFalse(new File(folder, "Old_1500000000000_2.db").exists());
        assertEquals(2, folder.list().length);
    }

    @Test
    public void withoutStorageAccessTheListStaysEmptyAndTheUserIsTold() {
        openBackups();
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        // The notice is found in the framework FragmentManager, unlike the restore confirmation
        // found through getSupportFragmentManager.
        Fragment message = screen.getFragmentManager().findFragmentByTag("simpleDialog");
        assertEquals(screen.getString(R.string.message_permissionExternal), message.getArguments().getString("dtext"));
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void dropboxBackupsAreListedMadeRestoredAndDeleted() {
        openBackups();
        // Choosing Dropbox without a token starts the sign-in; its token is kept on return.
        spinner().setSelection(1);
        settle();
        // The sign-in intent is taken from the application's queue; signInStarted then finds none
        // left, so it was started only once.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        assertFalse(signInStarted());
        // Building AuthActivity completes the sign-in; the pause and resume mimic the return to
        // the screen, after which the token must be in the preferences named by the package.
        Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        controller.pause().resume();
        settle();
        assertNotNull(screen.getSharedPreferences(screen.getPackageName(), 0).getString("access-token", null));
        // A new Dropbox account has no backups.
        assertEquals(0, rv.getAdapter().getItemCount());

        // Two backups, listed newest first.
        backUp("Cloud1");
        backUp("Cloud2");
        // Each Dropbox backup is kept as one file in a dropbox folder inside the app's files dir.
        File space = new File(screen.getFilesDir(), "dropbox");
        assertEquals(2, space.list().length);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Cloud2", text(0, R.id.name));
        assertEquals("Cloud1", text(1, R.id.name));

        // Data added after the backup goes when the backup comes back.
        addClient("Crow");
        // Row 1 is Cloud1.
        restoreRow(1);
        assertEquals("[Acme, Bolt]", clients());

        // A swiped row and its file go.
        swipe(0);
        assertEquals(1, rv.getAdapter().getItemCount());
        // Swiping Cloud2 at row 0 leaves only the Cloud1_ file.
        assertTrue(space.list()[0], space.list()[0].startsWith("Cloud1_"));

        // The place is kept: the next visit opens on Dropbox and lists at once.
        signInStarted();
        controller.pause().stop().destroy();
        openBackups();
        // The spinner opens on Dropbox and no sign-in starts because a token is stored.
        assertEquals(1, spinner().getSelectedItemPosition());
        assertFalse(signInStarted());
        until(() -> rv.getAdapter().getItemCount() == 1);

        // A backup removed from Dropbox elsewhere fails to restore and says so; the data stays and
        // the list is refreshed.
        assertTrue(new File(space, space.list()[0]).delete());
        restoreRow(0);
        assertEquals("[Acme, Bolt]", clients());
        assertTrue(ShadowToast.showedToast("Backup failed!"));
        // After the failure the list is reloaded and the row count drops to zero.
        until(() -> rv.getAdapter().getItemCount() == 0);

        // A backup with a token Dropbox no longer takes (the user revoked it) says it failed.
        ShadowToast.reset();
        // commit writes synchronously, so the value is in place before the resume.
        screen.getSharedPreferences(screen.getPackageName(), 0).edit().putString("access-token", "revoked").commit();
        controller.pause().resume();
        // The name dialog is confirmed as it opens, without typing a name.
        screen.findViewById(R.id.fab).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(ShadowToast.showedToast("Backup failed!"));
    }

    // --- helpers ---

    private void openBackups() {
        // A fresh MainActivity each time; the drawer item is chosen by calling its handler
        // directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_backups));
        controller = Robolectric.buildActivity(BackupsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        rv = screen.findViewById(R.id.rv);
        // Runs queued main-looper work once the screen is set up.
        settle();
    }

    /** Whether a Dropbox sign-in was started since the last call (takes every started screen). */
    private static boolean signInStarted() {
        // Drains every started intent, so a later call reports only newer starts; an intent
        // without a component counts as not a sign-in.
        boolean found = false;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(AuthActivity.class.getName());
        return found;
    }

    private Spinner spinner() {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The spinner is the action view of the toolbar's nortaria_filter item.
        return (Spinner) toolbar.getMenu().findItem(R.id.nortaria_filter).getActionView();
    }

    private void backUp(String name) {
        // The count before the click lets a named backup be awaited as exactly one more row.
        int before = rv.getAdapter().getItemCount();
        screen.findViewById(R.id.fab).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty name adds no row, so waiting for one would run all 200 polls and fail.
        if (!name.isEmpty()) until(() -> rv.getAdapter().getItemCount() == before + 1);
        settle();
        // Backups made in the same tenth of a second would list in either order.
        try { Thread.sleep(200); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    private void restoreRow(int position) {
        // Tapping swipable_content opens the restore confirmation; the assertion checks it is
        // showing before OK is pressed.
        row(position).findViewById(R.id.swipable_content).performClick();
        settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void swipe(int position) {
        // Reaches the ItemTouchHelper attached as decoration 0 and reads its private mCallback, so
        // the swipe runs without touch events.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        try {
            Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
            f.setAccessible(true);
            ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(0));
            // Movement flags hold the swipe directions in bits 8 to 15, so shifting by 8 and
            // masking with 0xff isolates them; the equality proves START is the only swipe
            // direction.
            assertEquals(ItemTouchHelper.START, (callback.getMovementFlags(rv, holder) >> 8) & 0xff);
            callback.onSwiped(holder, ItemTouchHelper.START);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        settle();
    }

    private View row(int position) {
        // An exact 1080 by 2000 measure and layout make the RecyclerView bind its visible rows, so
        // a holder is found; a row beyond that height would return null and throw on itemView.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private static void addClient(String name) {
        // Each add settles so the client exists before the next step.
        ClientTable.addClientAsync(new Client(name, Uri.EMPTY), new Loader<>(App.getAppContext()));
        settle();
    }

    private static String clients() {
        List<String> names = new ArrayList<>();
        // Lists client names in the order getAllClients returns them, printed as e.g. [Acme,
        // Bolt].
        for (Client c : new ClientTable().getAllClients(0, 0, null)) names.add(c.getName());
        return names.toString();
    }

    private static boolean copy(File from, File to) {
        try {
            // Without a replace option the copy fails if the target exists, so copy returns false
            // instead of overwriting.
            java.nio.file.Files.copy(from.toPath(), to.toPath());
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Loaders list on their own threads; their results come back through the main looper. */
    private static void until(BooleanSupplier done) {
        // At most 200 rounds of 20 ms looper time and 20 ms real sleep, about four seconds, then
        // the condition is asserted once more so a timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    private static void settle() {
        // 25 rounds advance the main looper 500 ms in total while sleeping 250 ms of real time,
        // giving background threads time to post back.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
