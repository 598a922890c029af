/*
 * Walks a user through attaching to the project Site: a gallery pick that first needs storage
 * permission, a camera thumbnail, then a file from the system chooser that is opened, renamed and
 * deleted. Each step checks three places: the cards on screen, the attachments table rows for the
 * project, and the files in the app's files dir. seed builds the database with a second project
 * and registers the fake apps before the app starts, and rows reads the project's rows back newest
 * first as name, type and size.
 */
package com.nortaria.timetracker.nortaria.attachments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.nortaria.timetracker.nortaria.attachments.AttachmentFixture.*;
import static com.nortaria.timetracker.tasks.TaskFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A project's attachments, from the project card of a freshly started app. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsJobsTest {
    /**
     * Id of the Site project, used to scope attachment queries to it.
     */
    private long site;
    private MainActivity main;

    @Before
    public void seed() {
        begin();
        // Site is made with a client and the true flag, Other with neither; the tests expect Site
        // at card 0.
        site = project("Site", client("Acme"), true);
        project("Other", 0, false);
        installOtherApps();
        main = startApp();
    }

    /**
     * Each row becomes one string like "Q3 report 1 3000": name, numeric type and size in bytes,
     * newest first by adate.
     */
    private List<String> rows() {
        return column("select name || ' ' || atype || ' ' || size from attachments where aid = ? order by adate DESC",
                Long.toString(site));
    }

    @Test
    public void attachesFromGalleryAndCameraAfterAskingForStorage() throws Exception {
        AttachmentsActivity a = openAttachments(main, 0);
        assertEquals("Site", ((TextView) a.findViewById(R.id.task_name1)).getText().toString());
        assertEquals("Acme", ((TextView) a.findViewById(R.id.task_name2)).getText().toString());
        Uri photo = PickerProvider.offer("media", "external/images/media/42", "beach.png", external("beach.png", 2048));

        a.findViewById(R.id.action_add_image).performClick();
        // Peeking leaves the request queued, so answer can still take it.
        Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The answer carries only the content Uri; the copy is made after the storage permission
        // below is granted.
        answer(a, Activity.RESULT_OK, new Intent().setData(photo));
        // Storage is asked for first; the system answers that the user allowed it.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow before delivering the callback makes the app's permission state
        // agree with the result it receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        // The dialog offers the picked display name, beach.png, and the user renames it.
        describe("beach.png", "Beach");
        assertEquals(Arrays.asList("Beach"), cards(a));
        String stored = column("select fileuri from attachments").get(0);
        // Image copies are named with an image_ prefix in the app's files dir; the count of image_
        // files at the end relies on this.
        assertTrue(stored, stored.startsWith(App.getAppContext().getFilesDir().getPath() + "/image_"));
        assertTrue(new File(stored).length() > 0);

        // The camera hands back a thumbnail in the "data" extra, without a Uri.
        a.findViewById(R.id.action_camera_image).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).peekNextStartedActivityForResult().intent.getAction());
        // Only a 64 by 48 bitmap comes back, with no Uri and so no display name, which is why
        // describe checks no default.
        answer(a, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        describe(null, "Whiteboard");
        // The newer attachment is listed first.
        assertEquals(Arrays.asList("Whiteboard", "Beach"), cards(a));
        // Gallery and camera attachments both have atype 0, the image type; a file attachment
        // shows atype 1 in the next test.
        assertEquals(2, column("select _id from attachments where atype = 0 and aid = ?", Long.toString(site)).size());

        // A cancelled pick and an emptied name add nothing.
        a.findViewById(R.id.action_add_image).performClick();
        // A cancelled result brings no data, so no dialog or row follows.
        answer(a, Activity.RESULT_CANCELED, null);
        a.findViewById(R.id.action_camera_image).performClick();
        answer(a, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        describe(null, "");
        assertEquals(2, rows().size());
        // The cancelled camera shot leaves no image_ file behind, so the count stays at the two
        // stored images.
        assertEquals(2, App.getAppContext().getFilesDir().listFiles((d, n) -> n.startsWith("image_")).length);
    }

    @Test
    public void attachesAFileAndOpensRenamesAndDeletesIt() throws Exception {
        // With storage already granted, the picked file is copied straight after the answer, with
        // no permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File original = external("report.pdf", 3000);
        Uri doc = PickerProvider.offer("com.example.files", "document/report", "report.pdf", original);
        AttachmentsActivity a = openAttachments(main, 0);

        a.findViewById(R.id.action_add_file).performClick();
        Intent chooser = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real request in EXTRA_INTENT.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        answer(a, Activity.RESULT_OK, new Intent().setData(doc));
        describe("report.pdf", "Q3 report");
        assertEquals(Arrays.asList("Q3 report"), cards(a));
        // Type 1 marks a file attachment; 3000 matches the picked file's length.
        assertEquals(Arrays.asList("Q3 report 1 3000"), rows());
        // A file copy keeps the display name, report.pdf, instead of an image_ prefix.
        File copy = new File(App.getAppContext().getFilesDir(), "report.pdf");
        assertEquals(3000, copy.length());
        // The extension label shows the name's extension in capitals, PDF for report.pdf.
        assertEquals("PDF", ((TextView) row(layout(a.findViewById(R.id.attachments_rv)), 0)
                .findViewById(R.id.aExt)).getText().toString());

        // Tapping the card hands the copy to a viewer through the app's FileProvider.
        row(layout(a.findViewById(R.id.attachments_rv)), 0).findViewById(R.id.a_cardView).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.nortaria.timetracker.fileprovider/files/report.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The read grant lets the viewer open the content Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the Uri through the resolver reaches the 3000-byte copy.
        assertEquals(3000, a.getContentResolver().openInputStream(view.getData()).available());

        // Rename: an emptied name changes nothing, a new one replaces the old.
        cardMenu(a, 0, R.id.action_edit);
        // An empty name leaves the row unchanged, which the next dialog's default, Q3 report,
        // confirms.
        describe("Q3 report", "");
        cardMenu(a, 0, R.id.action_edit);
        describe("Q3 report", "Q3 final");
        assertEquals(Arrays.asList("Q3 final 1 3000"), rows());
        assertEquals(Arrays.asList("Q3 final"), cards(a));

        // Delete takes the row and the app's copy; the user's own file stays.
        cardMenu(a, 0, R.id.action_delete);
        assertEquals(0, cards(a).size());
        assertEquals(0, rows().size());
        // The copy in the files dir is deleted while the picked original in the Download folder
        // remains.
        assertFalse(copy.exists());
        assertTrue(original.exists());
    }
}
