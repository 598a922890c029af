/*
 * Drives the jobs screen from MainActivity's drawer, for listing by period, client filter and
 * sort, adding, editing, copying, sharing, deleting with undo, and exporting to an xls file. Each
 * test starts from a fresh store holding two jobs today, an Acme job from 9:00 to 10:30 and a Beta
 * job from 11:00 to 12:00. The list's adapter counts one header row on top of the jobs. Forms are
 * started for a result, filled through pickers, saved, and handed back with back(). The stored
 * jobs are then read with storedJobs() and compared with the list.
 */
package com.nortaria.timetracker.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static com.nortaria.timetracker.jobs.JobsKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs screen does: list, filter, add, edit, copy, share, delete and export jobs, each started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class JobsJobsTest {

    @Before
    public void setUp() throws Exception {
        // The fresh store is seeded, then the two jobs are added: the Acme job of 90 minutes
        // carries 30 and 20, and the Beta job of 60 minutes carries 25 and 25. Row counts below
        // build on these two.
        fresh();
        seed();
        addJob(1, 1, 1, at(0, 9, 0), at(0, 10, 30), 30f, 20f, "first notes");
        addJob(2, 2, 2, at(0, 11, 0), at(0, 12, 0), 25f, 25f, "second notes");
    }

    private static RecyclerView jobsList(Activity main) {
        return list(main, R.id.jobs_rv);
    }

    private static String time(long t) {
        // Formats with the device's own time format, so the comparisons hold for a 12- or 24-hour
        // setting.
        return android.text.format.DateFormat.getTimeFormat(app()).format(t);
    }

    /** Taps a row, then an action of the bottom sheet (0 edit, 1 copy, 2 export). */
    private static void rowAction(MainActivity main, int position, int action) {
        // Tapping the row's swipable content, not the row itself, opens the bottom sheet of
        // actions.
        jobsList(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.job_swipable_content).performClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        RecyclerView items = sheet.findViewById(R.id.bs_rv);
        // The sheet's list needs a layout pass before its view holders exist to be tapped.
        layout(items);
        items.findViewHolderForAdapterPosition(action).itemView.performClick();
        settle();
    }

    /** The system's permission dialog answers the app's request. */
    private static void answerPermission(Activity main, int answer) {
        // The permission request is recorded, and its first entry must be external storage write.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The request also shows up as an activity started for a result. Its intent is answered
        // with the platform's permission-result extras, one result for the one name. It is cleared
        // first, so later getNextStartedActivity calls see only the app's own launches.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
        settle();
    }

    @Test
    public void listsTheJobsOfThePickedPeriod() {
        // A job 400 days back sits outside today and is shown only by "all" and the custom range.
        addJob(1, 1, 1, at(400, 9, 0), at(400, 10, 0), 20f, 20f, "old");
        MainActivity main = open(R.id.nav_jobs);
        RecyclerView rv = jobsList(main);
        // today: a header row and the two jobs of today
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Site , Acme", rowText(rv, 1, R.id.project_name));
        // The Acme row shows its 90 minutes as 01h 30m and the 30 as its currency amount.
        assertEquals("01h 30m", rowText(rv, 1, R.id.clientDuration));
        assertEquals(AppUtils.formatCurrency(30f), rowText(rv, 1, R.id.clientCost));
        assertTrue(rowText(rv, 1, R.id.dateTime).startsWith(time(at(0, 9, 0)) + " - " + time(at(0, 10, 30))));
        assertEquals("Web , Beta", rowText(rv, 2, R.id.project_name));

        // the period spinner in the toolbar: "all" shows the old job too, and is kept
        SpinnerPlus spinner = (SpinnerPlus) toolbarMenu(main).findItem(R.id.nortaria_filter).getActionView();
        // The choice is saved in "JobsPeriod", so reopening the screen keeps it.
        spinner.setSelection(8);
        settle();
        assertEquals(4, jobsList(main).getAdapter().getItemCount());
        assertEquals(8, AppUtils.getIntPref("JobsPeriod"));
        // days alternate their background: the old job's day, then today's
        List<Job> shown = ((JobsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).jobs;
        // Index 0 is the header. The old job's day takes the second background, and both jobs of
        // today share the first, so the background changes only where the day changes.
        assertEquals(R.drawable.custom_bg2, shown.get(1).background);
        assertEquals(R.drawable.custom_bg, shown.get(2).background);
        assertEquals(R.drawable.custom_bg, shown.get(3).background);

        // yesterday holds no job: the list is empty and the help text shows
        spinner.setSelection(4);
        settle();
        // Only the header row is left, and the empty-state help text shows.
        assertEquals(1, jobsList(main).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());
        assertEquals(main.getString(R.string.help_jobs), text(main, R.id.empty_state_text));

        // a custom range from 401 to 399 days back holds only the old job
        spinner.setSelection(9);
        settle();
        // The custom choice opens a date-range dialog. 401 to 399 days back holds the job 400 days
        // back and nothing else, so the list is that job plus the header.
        Dialog range = ShadowDialog.getLatestDialog();
        setDate(root(range), R.id.startDateEdit, at(401, 0, 0));
        setDate(root(range), R.id.endDateEdit, at(399, 0, 0));
        ((AlertDialog) range).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, jobsList(main).getAdapter().getItemCount());
        // The range start is saved in "JobsPeriodStart" and compared by day only, since the stored
        // time of day may differ.
        assertEquals(AppUtils.truncateToDay(at(401, 0, 0)), AppUtils.truncateToDay(AppUtils.getLongPref("JobsPeriodStart")));
    }

    @Test
    public void filtersByClientAndSortsNewestFirst() {
        // A third Acme job from 14:00 to 15:00, so the client filter keeps two jobs and the order
        // can be seen.
        addJob(1, 1, 1, at(0, 14, 0), at(0, 15, 0), 20f, 20f, "third notes");
        MainActivity main = open(R.id.nav_jobs);
        menu(main, R.id.action_tune);
        Intent[] started = new Intent[1];
        // follow() returns the started screen and puts its intent in started[0], which back()
        // needs later.
        TuningActivity tune = follow(main, TuningActivity.class, started);
        tune.findViewById(R.id.client_edit).performClick();
        pick(tune, ClientPickActivity.class, picked(1, "Acme"));
        ((Spinner) tune.findViewById(R.id.order_values)).setSelection(1);
        menu(tune, R.id.action_save);
        back(tune, main, started[0]);

        RecyclerView rv = jobsList(main);
        // Header plus the two Acme jobs, with 14:00 above 9:00: order choice 1 puts the newest
        // first and is saved as "orderValue".
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(rowText(rv, 0, R.id.title).contains("Acme"));
        assertTrue(rowText(rv, 1, R.id.dateTime).startsWith(time(at(0, 14, 0))));
        assertTrue(rowText(rv, 2, R.id.dateTime).startsWith(time(at(0, 9, 0))));
        assertEquals(1, AppUtils.getIntPref("orderValue"));
    }

    @Test
    public void addsAJobByHand() {
        MainActivity main = open(R.id.nav_jobs);
        main.findViewById(R.id.fab_jobs).performClick();
        Intent[] started = new Intent[1];
        JobActivity form = follow(main, JobActivity.class, started);
        form.findViewById(R.id.client_edit).performClick();
        pick(form, ClientPickActivity.class, picked(2, "Beta"));
        form.findViewById(R.id.project_edit).performClick();
        pick(form, ProjectPickActivity.class, picked(2, "Web"));
        setTime(form, R.id.startTimeEdit, 8, 0);
        setTime(form, R.id.endTimeEdit, 10, 15);
        ((EditText) form.findViewById(R.id.notes_edit)).setText("by hand");

        // a mistake: no task picked yet
        menu(form, R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.fill_field) + " " + form.getString(R.string.task), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.task_edit).performClick();
        pick(form, TasksActivity.class, picked(2, "Code").putExtra("billable", true));
        ((EditText) form.findViewById(R.id.cost_edit)).setText("45");
        menu(form, R.id.action_save);
        back(form, main, started[0]);

        // Three jobs now. Index 0 is the new 8:00 job, the earliest start of the three.
        List<Job> jobs = storedJobs();
        assertEquals(3, jobs.size());
        Job job = jobs.get(0);
        assertEquals("Beta Web Code by hand", job.getClientName() + " " + job.getProjectName() + " " + job.getTaskName() + " " + job.getNotes());
        assertEquals(at(0, 8, 0), job.getStartDate());
        // 8:00 to 10:15 makes 135 minutes. getRate holds the 45 typed in the cost field, and
        // getPrice reads 20.
        assertEquals(135, job.getDuration());
        assertEquals(45f, job.getRate(), 0.001f);
        assertEquals(20f, job.getPrice(), 0.001f);
        // Header plus three jobs, all today.
        assertEquals(4, jobsList(main).getAdapter().getItemCount());
    }

    @Test
    public void editsAJob() {
        MainActivity main = open(R.id.nav_jobs);
        // Row 1 is the Acme job; action 0 opens it for editing with its client and task filled in.
        rowAction(main, 1, 0);
        Intent[] started = new Intent[1];
        JobActivity form = follow(main, JobActivity.class, started);
        assertEquals("Acme", text(form, R.id.client_edit));
        assertEquals("Design", text(form, R.id.task_edit));
        setTime(form, R.id.endTimeEdit, 11, 0);
        ((EditText) form.findViewById(R.id.notes_edit)).setText("longer");
        menu(form, R.id.action_save);
        back(form, main, started[0]);

        List<Job> jobs = storedJobs();
        assertEquals(2, jobs.size());
        // Moving the end from 10:30 to 11:00 makes 9:00 to 11:00, 120 minutes. At 20 per hour,
        // getRate becomes 2 × 20 = 40.
        assertEquals(120, jobs.get(0).getDuration());
        assertEquals("longer", jobs.get(0).getNotes());
        // the cost follows the new length at the job's rate
        assertEquals(40f, jobs.get(0).getRate(), 0.001f);
        assertEquals("02h 00m", rowText(jobsList(main), 1, R.id.clientDuration));
    }

    @Test
    public void copiesAJob() {
        MainActivity main = open(R.id.nav_jobs);
        // Row 2 is the Beta job, and action 1 opens a copy of it.
        rowAction(main, 2, 1);
        Intent[] started = new Intent[1];
        JobActivity form = follow(main, JobActivity.class, started);
        assertEquals("Beta", text(form, R.id.client_edit));
        assertEquals("Code", text(form, R.id.task_edit));
        // the copy goes to yesterday, 13:00 to 14:00
        setDate(root(form), R.id.startDateEdit, at(1, 0, 0));
        setTime(form, R.id.startTimeEdit, 13, 0);
        setTime(form, R.id.endTimeEdit, 14, 0);
        menu(form, R.id.action_save);
        back(form, main, started[0]);

        List<Job> jobs = storedJobs();
        assertEquals(3, jobs.size());
        Job copy = jobs.get(0);
        assertEquals("Code second notes", copy.getTaskName() + " " + copy.getNotes());
        // The copy is dated yesterday from 13:00 to 14:00, 60 minutes, and keeps the task and
        // notes. Sorted by start it comes first, while the original stays at 11:00 today.
        assertEquals(at(1, 13, 0), copy.getStartDate());
        assertEquals(60, copy.getDuration());
        assertEquals(at(0, 11, 0), jobs.get(2).getStartDate());
        // the list shows today: the original only
        assertEquals(3, jobsList(main).getAdapter().getItemCount());
    }

    @Test
    public void sharesAJobAsText() {
        MainActivity main = open(R.id.nav_jobs);
        // Action 2 on the Acme row shares it through a chooser wrapping an ACTION_SEND plain-text
        // intent.
        rowAction(main, 1, 2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        // The subject is "project, client" and the text is the task, a blank line, then the notes.
        assertEquals("Site, Acme", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Design\n\nfirst notes", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deletesAJobWithUndo() throws Exception {
        MainActivity main = open(R.id.nav_jobs);
        // Swiping row 1 deletes the Acme job at once. Only Beta's Code job is left in the store,
        // and the list shows it plus the header.
        swipe(jobsList(main), 1);
        List<Job> jobs = storedJobs();
        assertEquals(1, jobs.size());
        assertEquals("Code", jobs.get(0).getTaskName());
        assertEquals(2, jobsList(main).getAdapter().getItemCount());

        // Undo puts the Acme job back with its task and notes, and the list grows back to three
        // rows.
        tapUndo(main);
        jobs = storedJobs();
        assertEquals(2, jobs.size());
        assertEquals("Design", jobs.get(0).getTaskName());
        assertEquals("first notes", jobs.get(0).getNotes());
        assertEquals(3, jobsList(main).getAdapter().getItemCount());
    }

    /** A row tapped right after a swipe above it, before the list reloads, is its own job. */
    @Test
    public void aRowTappedRightAfterASwipeIsItsOwnJob() throws Exception {
        MainActivity main = open(R.id.nav_jobs);
        // Once row 1 is swiped out, the Beta row moves to position 1. The tap there must share
        // Beta's job, not the removed one.
        swipeOnly(jobsList(main), 1);
        rowAction(main, 1, 2);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Web, Beta", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void exportsTheListToXlsAndSharesIt() throws Exception {
        MainActivity main = open(R.id.nav_jobs);
        // without the storage permission the app asks for it; a refusal shows a message
        menu(main, R.id.action_export);
        // A refusal shows the permission message in the "simpleDialog" fragment. An empty external
        // cache dir shows no file was written.
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        Dialog refused = ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("simpleDialog")).getDialog();
        assertEquals(main.getString(R.string.message_permissionExternal), text(root(refused), android.R.id.message));
        assertEquals(0, main.getExternalCacheDir().list().length);

        // the user allows it: the list is written and goes to the share sheet
        menu(main, R.id.action_export);
        // The permission is granted in the app's shadow before the dialog answers, so the app's
        // own check passes.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        // The export runs off the tap. settle() is repeated up to 50 times until the share chooser
        // starts.
        for (int i = 0; i < 50 && shadowOf(main).peekNextStartedActivity() == null; i++)
            settle();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " */xls", send.getAction() + " " + send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(
                main.getString(R.string.app_name) + ", " + main.getString(R.string.jobs) + ", "));
        // the file goes out through the app's FileProvider and reads back through the resolver
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as Jobs.xls under the fileprovider's "exports" path.
        assertEquals(Uri.parse("content://com.nortaria.timetracker.fileprovider/exports/Jobs.xls"), stream);

        Workbook book = Workbook.getWorkbook(main.getContentResolver().openInputStream(stream));
        Sheet sheet = book.getSheet(0);
        // One header row and the two jobs of today.
        assertEquals(3, sheet.getRows());
        assertEquals(main.getString(R.string.client), sheet.getCell(0, 0).getContents());
        assertEquals(main.getString(R.string.notes), sheet.getCell(8, 0).getContents());
        // The first job's row: client, project, task, start and end in short date-time form, then
        // 90 minutes, 20.0, 30.0 and the notes, nine columns in all, with notes in column 8.
        String[] first = {"Acme", "Site", "Design",
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(at(0, 9, 0)),
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(at(0, 10, 30)),
                "90", "20.0", "30.0", "first notes"};
        for (int c = 0; c < first.length; c++)
            assertEquals(first[c], sheet.getCell(c, 1).getContents());
        assertEquals("Beta", sheet.getCell(0, 2).getContents());
        assertEquals("60", sheet.getCell(5, 2).getContents());
        // Closing the workbook releases what jxl holds from the stream.
        book.close();
    }
}
