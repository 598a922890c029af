/*
 * Drives the attachments screen in Robolectric tests: it registers fake activities and a content
 * provider for the apps an attachment flow hands off to, opens the screen from a project card,
 * answers requests started for result, fills the name dialog, and reads or taps the cards and
 * their popup menus. The tests call installOtherApps before starting the app, so the intents the
 * screen sends have activities to resolve to. answer needs a caller that has already started an
 * activity for result. Popup taps search the newest window, so they rely on the popup being the
 * last window added.
 */
package com.nortaria.timetracker.nortaria.attachments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.nortaria.timetracker.tasks.TaskFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other apps an attachment job talks to, and the user's steps on the attachments screen. */
public class AttachmentFixture {

    /** A gallery, a camera, the system chooser and a viewer, with the picked files served by PickerProvider. */
    static void installOtherApps() {
        // Both authorities are served by the same PickerProvider class, whose static maps hold
        // whatever offer registered, so a Uri under either authority reaches its file.
        Robolectric.setupContentProvider(PickerProvider.class, "media");
        Robolectric.setupContentProvider(PickerProvider.class, "com.example.files");
        // Each call registers one fake activity whose filter matches the action and, where given,
        // the MIME type; the camera and chooser filters carry no type.
        handles("com.example.gallery", Intent.ACTION_PICK, "image/*");
        handles("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        handles("android", Intent.ACTION_CHOOSER, null);
        handles("com.example.viewer", Intent.ACTION_VIEW, "*/*");
    }

    /**
     * Clicks the attachments button on the card at index card, then builds AttachmentsActivity
     * from the very intent the main screen started, so whatever extras it carries reach the new
     * screen.
     */
    static AttachmentsActivity openAttachments(MainActivity main, int card) {
        row(openProjects(main), card).findViewById(R.id.attachments_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AttachmentsActivity a = Robolectric.buildActivity(AttachmentsActivity.class, intent).setup().get();
        settle();
        return a;
    }

    static void handles(String pkg, String action, String type) {
        // The component is named pkg plus ".Main", e.g. com.example.gallery.Main.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity only match filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A null type leaves the filter matching intents with no data type; a malformed type
            // becomes an AssertionError, so the test fails at once.
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    static File external(String name, int bytes) throws Exception {
        // Files go in a Download folder under the external cache dir, apart from the app's files
        // dir where attachments are copied; mkdirs does nothing if the folder exists.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Download");
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // The content is bytes zero-valued bytes, so the file's length is exactly bytes, e.g. 3000
        // for report.pdf.
        out.write(new byte[bytes]);
        out.close();
        return f;
    }

    /** Asks the other app (already started for result) to answer with this result. */
    static void answer(Activity caller, int resultCode, Intent data) {
        // Takes the oldest unconsumed started-for-result intent and feeds the result back with
        // that same intent, so the screen receives it under the request code it used.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, resultCode, data);
        settle();
    }

    /** Types a name into the description dialog on screen and taps OK. */
    static void describe(String expectedDefault, String name) {
        // Fails unless the newest dialog is a showing AlertDialog, so a missing or dismissed
        // dialog is caught here rather than at the text field.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        EditText edit = d.findViewById(R.id.name_edit);
        // A null expectedDefault skips the prefilled-name check, as for camera shots that bring no
        // name.
        if (expectedDefault != null) assertEquals(expectedDefault, edit.getText().toString());
        edit.setText(name);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Returns the name text of every card in adapter order, e.g. [Whiteboard, Beach] with the
     * newest first; empty when the adapter has no items.
     */
    static List<String> cards(Activity a) {
        RecyclerView rv = layout(a.findViewById(R.id.attachments_rv));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            out.add(((TextView) row(rv, i).findViewById(R.id.a_name)).getText().toString());
        return out;
    }

    /** Taps an item of the card's ⋮ menu as shown in its popup window. */
    static void cardMenu(Activity a, int card, int item) {
        // The card's button_frame is the anchor that opens its menu.
        RecyclerView rv = layout(a.findViewById(R.id.attachments_rv));
        popupItem(row(rv, card).findViewById(R.id.button_frame), item);
    }

    /** Taps the anchor and then an item of the popup menu it opens. */
    static void popupItem(View anchor, int item) {
        anchor.performClick();
        settle();
        // The newest window view is taken as the popup, so any window opened after it would be
        // searched instead.
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = findList(windows.get(windows.size() - 1));
        assertNotNull(list);
        // Matches on menu item id, not position, so the order of items does not matter; an id that
        // is not found fails with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /**
     * Depth-first search returning the first ListView under v, v itself included; null when there
     * is none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }
}
