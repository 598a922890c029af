/*
 * Checks the rules that tie attachment rows to their files. attach writes rows straight into the
 * table, with or without a file, for the projects Site and Other of one client. The screen shows
 * only rows whose file exists; deleting a card or the whole project removes rows and files of that
 * project only; a card keeps acting on its own attachment when the list has not been rebound after
 * a delete; two picks with one display name keep separate copies; and a refused storage permission
 * leaves the table and files dir empty.
 */
package com.nortaria.timetracker.nortaria.attachments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.loaders.AttachmentTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.nortaria.timetracker.nortaria.attachments.AttachmentFixture.*;
import static com.nortaria.timetracker.tasks.TaskFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of attachments: a file and its row go together, and a row without its file is not shown. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsRulesTest {
    /**
     * Ids of two projects under the client Acme; Site is expected at card 0.
     */
    private long site, other;
    private MainActivity main;

    @Before
    public void seed() {
        begin();
        long acme = client("Acme");
        site = project("Site", acme, true);
        other = project("Other", acme, false);
        installOtherApps();
        main = startApp();
    }

    /**
     * Writes a 100-byte file in the files dir when withFile is true, then adds a Project-owned row
     * pointing at it by file Uri, with size 100 and time as the date that orders the list. When
     * withFile is false the row names a file that does not exist; the File is returned either way
     * so tests can check whether it is later removed.
     */
    private static File attach(long projectId, String name, Attachment.AttachmentType type, long time, boolean withFile) throws Exception {
        File f = new File(App.getAppContext().getFilesDir(), name);
        if (withFile) {
            FileOutputStream out = new FileOutputStream(f);
            out.write(new byte[100]);
            out.close();
        }
        AttachmentTable.addAsync(new Attachment(Attachment.AttachmentOwner.Project.ordinal(), projectId, type, name,
                time, 100, Uri.fromFile(f)), new Loader<>(App.getAppContext()));
        settle();
        return f;
    }

    /**
     * where is spliced into the SQL, so it must be empty or start with and; the result prints as
     * e.g. [photo.jpg, lost.pdf], newest first.
     */
    private static String names(String where, long projectId) {
        return column("select name from attachments where aid = ? " + where + " order by adate DESC", Long.toString(projectId)).toString();
    }

    @Test
    public void aFileAndItsRowGoTogether() throws Exception {
        // Dates 3000, 2000 and 1000 make plan newest, then photo, then lost; theirs belongs to
        // Other.
        File plan = attach(site, "plan.pdf", Attachment.AttachmentType.File, 3000, true);
        File photo = attach(site, "photo.jpg", Attachment.AttachmentType.Image, 2000, true);
        attach(site, "lost.pdf", Attachment.AttachmentType.File, 1000, false);
        File theirs = attach(other, "theirs.pdf", Attachment.AttachmentType.File, 4000, true);

        // A row whose file is gone is not shown.
        AttachmentsActivity a = openAttachments(main, 0);
        // lost.pdf has a row but no file, so only two cards show.
        assertEquals(Arrays.asList("plan.pdf", "photo.jpg"), cards(a));

        cardMenu(a, 0, R.id.action_delete);
        assertEquals(Arrays.asList("photo.jpg"), cards(a));
        assertFalse(plan.exists());
        // The table still holds lost.pdf: hiding a row does not delete it.
        assertEquals("[photo.jpg, lost.pdf]", names("", site));
        // Finishing returns to the main screen, where the project itself is deleted.
        a.finish();

        // Deleting the project takes all its attachments, files and rows; another project's stay.
        RecyclerView projects = layout(main.findViewById(R.id.projects_rv));
        popupItem(row(projects, 0).findViewById(R.id.button_frame), R.id.action_delete);
        // Deleting project card 0, Site, asks for confirmation first.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Site's rows, the fileless lost.pdf included, are gone along with photo.jpg's file.
        assertEquals("[]", names("", site));
        assertFalse(photo.exists());
        assertEquals("[theirs.pdf]", names("", other));
        assertTrue(theirs.exists());
    }

    @Test
    public void aRowThatMovedUpActsOnItsOwnAttachment() throws Exception {
        attach(site, "plan.pdf", Attachment.AttachmentType.File, 3000, true);
        attach(site, "photo.jpg", Attachment.AttachmentType.Image, 2000, true);
        AttachmentsActivity a = openAttachments(main, 0);
        // The delete's table work waits, so the list is not reloaded and its rows not bound again.
        List<Runnable> waiting = new ArrayList<>();
        // Queued tasks are collected instead of run, so the delete's table work and any reload
        // wait.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        cardMenu(a, 0, R.id.action_delete);
        // Card 0 now shows photo.jpg; its tap must open photo.jpg, not the deleted plan.pdf.
        row(layout(a.findViewById(R.id.attachments_rv)), 0).findViewById(R.id.a_cardView).performClick();
        assertEquals("photo.jpg", shadowOf(a).getNextStartedActivity().getData().getLastPathSegment());
        cardMenu(a, 0, R.id.action_edit);
        // Restoring the executor and running the held tasks lets the delete finish before the
        // rename is confirmed.
        ShadowPausedAsyncTask.overrideExecutor(null);
        waiting.forEach(Runnable::run);
        settle();
        // The rename dialog opened on the moved card shows photo.jpg, and the only row left
        // afterwards is the renamed Photo.
        describe("photo.jpg", "Photo");
        assertEquals("[Photo]", names("", site));
    }

    @Test
    public void twoFilesOfOneNameKeepACopyEach() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AttachmentsActivity a = openAttachments(main, 0);
        for (String name : new String[]{"Q3 report", "Q4 report"}) {
            // Both picks are named report.pdf but get different Uris, document/3 and document/4
            // from name.charAt(1); external rewrites the same Download file each time.
            Uri doc = PickerProvider.offer("com.example.files", "document/" + name.charAt(1), "report.pdf", external("report.pdf", 3000));
            a.findViewById(R.id.action_add_file).performClick();
            answer(a, Activity.RESULT_OK, new Intent().setData(doc));
            describe("report.pdf", name);
        }
        // If both attachments shared one copy, deleting Q4 would remove Q3's file too and its card
        // would no longer show.
        cardMenu(a, cards(a).indexOf("Q4 report"), R.id.action_delete);
        assertEquals(Arrays.asList("Q3 report"), cards(a));
    }

    @Test
    public void storageRefusedAddsNothing() throws Exception {
        Uri photo = PickerProvider.offer("media", "external/images/media/7", "cat.png", external("cat.png", 500));
        // The second project card; storage is not granted in this test.
        AttachmentsActivity a = openAttachments(main, 1);
        a.findViewById(R.id.action_add_image).performClick();
        answer(a, Activity.RESULT_OK, new Intent().setData(photo));
        // The denial is delivered without any grant in the shadow app.
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The refusal is shown as a dialog with the external-storage permission message.
        assertEquals(a.getString(R.string.message_permissionExternal), message.getText().toString());
        assertEquals(0, cards(a).size());
        // Nothing was stored: no row in the whole table and no image_ copy.
        assertEquals("[0]", column("select count(*) from attachments").toString());
        assertEquals(0, App.getAppContext().getFilesDir().listFiles((d, n) -> n.startsWith("image_")).length);
    }
}
