/*
 * Drives the tracker screen end to end from MainActivity. Each test seeds the database through
 * TrackerFixture (seed, or begin with its own rows), starts the app, and checks the tracker by the
 * joined texts of its rows, by database columns and by stored preferences. Screens that the
 * tracker starts for a result are built with open, and their results are sent back with answer.
 * update broadcasts a reload, as the app's screens do. Background work runs at once after begin,
 * so settling after each action lets results appear, except where a test holds that work back
 * itself.
 */
package com.nortaria.timetracker.tracker;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.NotifyService;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.intro.CustomIntro;
import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.SupportDatePickerFragment;
import com.nortaria.timetracker.projects.ProjectActivity;
import com.nortaria.timetracker.tasks.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.nortaria.timetracker.tracker.TrackerFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tracker's jobs, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {

    /**
     * Gives the first day of the previous month at noon. Starting from today at noon, the day is
     * set to 1 before a month is taken off: any day in March gives 1 February 12:00. The time
     * therefore falls in last month and never in today or this month.
     */
    private static long firstOfLastMonthNoon() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today(12));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        return c.getTimeInMillis();
    }

    /**
     * Returns the system notification service, read through its Robolectric shadow to see which
     * notifications are posted or cancelled.
     */
    private static NotificationManager notifications(Activity a) {
        return (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void periodShowsTimeAndMoneyPerClientProjectAndTask() {
        TrackerFixture f = seed();
        // Four jobs: three today (Design 90 minutes, Code 30, Review 45 at no cost) and one
        // 60-minute Design job on the first of last month, so each period sums a different set.
        job(f.acme, f.website, f.design, today(12), 90, 90f, "mock ups");
        job(f.acme, f.website, f.code, today(13), 30, 30f, "api");
        job(f.beta, f.audit, f.review, today(14), 45, 0f, "");
        job(f.acme, f.website, f.design, firstOfLastMonthNoon(), 60, 60f, "old");
        MainActivity act = start().get();

        RecyclerView rv = list(act);   // today, the first choice
        // Acme's row sums Design and Code, 90 + 30 = 120 minutes and 120 in money; rows nest
        // client, project and task, and a task row also shows its job's notes.
        assertEquals(d(120) + " | " + m(120) + " | Acme |", row(rv, 0));
        assertEquals(d(120) + " | " + m(120) + " | Website |", row(rv, 1));
        assertEquals(d(90) + " | " + m(90) + " | Design | mock ups |", row(rv, 2));
        assertEquals(d(30) + " | " + m(30) + " | Code | api |", row(rv, 3));
        // Row 4, after Code, is left unchecked. Beta's client row still carries a money amount, 0,
        // while its non-billable project and task show time only.
        assertEquals(d(45) + " | " + m(0) + " | Beta |", row(rv, 5));
        assertEquals(d(45) + " | Audit |", row(rv, 6));   // not billable: no money
        assertEquals(d(45) + " | Review |", row(rv, 7));

        // All adds last month's Design job: 90 + 30 + 60 = 180. The chosen position is stored in
        // the trackerPeriod preference.
        periodSpinner(act).setSelection(8);   // all
        assertEquals(d(180) + " | " + m(180) + " | Acme |", row(list(act), 0));
        assertEquals(8, AppUtils.getIntPref("trackerPeriod"));

        periodSpinner(act).setSelection(6);   // last month
        rv = list(act);
        // Only the old Design job falls in last month, so Acme has 60. Beta has no job there, yet
        // it keeps its row at the same position with zero time and money.
        assertEquals(d(60) + " | " + m(60) + " | Acme |", row(rv, 0));
        assertEquals(d(0) + " | " + m(0) + " | Beta |", row(rv, 5));

        MainActivity again = start().get();   // the period is kept
        // A fresh MainActivity reads the stored position back into the spinner and filters with it
        // at once.
        assertEquals(6, periodSpinner(again).getSelectedItemPosition());
        assertEquals(d(60) + " | " + m(60) + " | Acme |", row(list(again), 0));
    }

    @Test
    public void customRangeFiltersTheTree() {
        TrackerFixture f = seed();
        long old = firstOfLastMonthNoon();
        // Jobs on the old day, on the day after it and today; only the first should fall inside
        // the chosen range.
        job(f.acme, f.website, f.design, old, 60, 60f, "old");
        job(f.acme, f.website, f.code, old + 86400000L, 30, 30f, "next day");
        job(f.acme, f.website, f.design, today(12), 90, 90f, "now");
        MainActivity act = start().get();

        // Position 9 opens the custom range dialog, found by its tag in the tracker fragment's
        // fragment manager.
        periodSpinner(act).setSelection(9);
        settle();
        AppUtils.DateRangeDialog range = (AppUtils.DateRangeDialog) fragment(act).getFragmentManager().findFragmentByTag("CustomPeriod");
        // the user picks the end first, the old job's day; the start (today) follows it back
        range.getDialog().findViewById(R.id.endDateEdit).performClick();
        settle();
        // The end date picker is its own dialog fragment; setting its date and pressing OK does
        // what the user's choice would.
        DatePickerDialog picker = (DatePickerDialog) ((SupportDatePickerFragment) range.getFragmentManager().findFragmentByTag("end date picker")).getDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(old);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // With the end moved before today's start, the dialog pulls the start back to the same
        // day, so start and end become equal.
        assertEquals(range.getStartMillis(), range.getEndMillis());
        ((AlertDialog) range.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // The one-day range holds only the 60-minute old job; the next day's 30 minutes and
        // today's 90 are left out.
        assertEquals(d(60) + " | " + m(60) + " | Acme |", row(list(act), 0));
        // The custom choice and both of its bounds are stored, so a later start can rebuild the
        // same range.
        assertEquals(9, AppUtils.getIntPref("trackerPeriod"));
        assertEquals(range.getStartMillis(), AppUtils.getLongPref("trackerPeriodStart"));
        assertEquals(range.getEndMillis(), AppUtils.getLongPref("trackerPeriodEnd"));
    }

    private static TrackerFragment fragment(MainActivity act) {
        // Gives the fragment shown in MainActivity's container, expected to be the tracker.
        return (TrackerFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void expandAndCollapseAreKept() {
        TrackerFixture f = seed();
        MainActivity act = start().get();
        // Nine rows for the standard seed: Acme, Website, Design, Code and one further row, then
        // Beta, Audit, Review and one further row.
        assertEquals(9, list(act).getAdapter().getItemCount());

        tap(act, "Acme");   // the client closes: its project and tasks go
        RecyclerView rv = list(act);
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals(-1, find(rv, "Website"));
        // The client's open state is stored in its trackers row, the one with ttype 1 and the
        // client's id as tobject.
        assertEquals("0", value("select expanded from trackers where ttype = 1 and tobject = ?", "" + f.acme));

        tap(act, "Audit");  // the project closes: its tasks go
        rv = list(act);
        // Closing Audit removes Review and the row after it, which leaves Acme, Beta and Audit.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("0", value("select expanded from trackers where ttype = 2 and tobject = ?", "" + f.audit));

        // A fresh start rebuilds the tree from the stored flags, so both closed rows stay closed.
        MainActivity again = start().get();
        assertEquals(3, list(again).getAdapter().getItemCount());
        tap(again, "Acme");  // opens again, its project still open
        // Website was never closed, so reopening Acme shows its tasks again, and the stored flag
        // turns back to 1.
        assertTrue(find(list(again), "Design") > 0);
        assertEquals("1", value("select expanded from trackers where ttype = 1 and tobject = ?", "" + f.acme));
    }

    @Test
    public void startTrackingATask() {
        TrackerFixture f = seed();
        job(f.acme, f.website, f.design, today(12), 30, 30f, "mock ups");
        MainActivity act = start().get();
        // The lower bound allows for a start time cut back to the whole minute.
        long before = AppUtils.startOfMinute(System.currentTimeMillis());

        tap(act, "Design");

        // Tapping an idle task row starts it: its trackers row is marked running, with a start
        // time between the two bounds.
        assertEquals("1", tracker("running", f.design));
        long started = Long.parseLong(tracker("starttime", f.design));
        assertTrue(started >= before && started <= System.currentTimeMillis());
        assertEquals("mock ups", tracker("description", f.design));   // the last job's notes are copied
        RecyclerView rv = list(act);
        assertEquals("mock ups", text(rv, "Design", R.id.description));
        assertTrue(text(rv, "Design", R.id.since).startsWith(act.getString(R.string.since)));
        // A session that has just begun shows zero time and zero money.
        assertEquals(d(0), text(rv, "Design", R.id.duration));
        assertEquals(m(0), text(rv, "Design", R.id.cost));
        // The notification is posted under the task's id cast to int, and NotifyService is
        // started.
        assertNotNull(shadowOf(notifications(act)).getNotification((int) f.design));
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void stopTrackingStoresTheJob() {
        TrackerFixture f = seed();
        // An earlier job at 8:00 gives Acme 30 minutes before the new session, and it supplies the
        // notes that the session copies.
        job(f.acme, f.website, f.design, today(8), 30, 30f, "mock ups");
        MainActivity act = start().get();
        tap(act, "Design");
        new TrackerQueries().updateStartTime(today(9), f.design);   // began at 9:00 (see correctTheStartOfARunningTask)
        // The start is moved to 9:00 in the database, and update makes the tracker reload it.
        update();

        tap(act, "Design");   // the confirm screen (pref_confirm is on by default)
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        StopActivity stop = open(StopActivity.class, request.intent);
        Calendar end = Calendar.getInstance();
        // Ending today at 10:30 after a 9:00 start gives 90 minutes, and at Acme's rate of 60 an
        // hour a cost of 90.
        stop.onDateSet(null, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        stop.onTimeSet(null, 10, 30);
        shadowOf(stop).clickMenuItem(R.id.action_save);
        // The stop screen's result reaches the tracker, which ends the session and cancels its
        // notification.
        answer(act, request, stop);

        assertEquals("0", tracker("running", f.design));
        assertNull(shadowOf(notifications(act)).getNotification((int) f.design));
        // pref_open is on by default: the job opens for a last look, and saving stores it
        JobActivity job = open(JobActivity.class, shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(job).clickMenuItem(R.id.action_save);
        settle();
        // The saved job is found by task and start time; its notes come from the session's
        // description.
        String where = " from jobs where taskId = ? and startDate = ?";
        assertEquals("90", value("select duration" + where, "" + f.design, "" + today(9)));
        assertEquals("90", value("select cast(cost as int)" + where, "" + f.design, "" + today(9)));
        assertEquals("mock ups", value("select notes" + where, "" + f.design, "" + today(9)));
        assertEquals(d(120) + " | " + m(120) + " | Acme |", row(list(act), 0));   // reloaded on "update"
    }

    @Test
    public void stopWithoutConfirmSavesAtOnce() {
        TrackerFixture f = seed();
        prefs("pref_confirm", false);
        prefs("pref_open", false);
        MainActivity act = start().get();
        tap(act, "Design");
        // The session is made to have started 20 whole minutes before the current minute.
        new TrackerQueries().updateStartTime(AppUtils.startOfMinute(System.currentTimeMillis()) - 20 * 60000L, f.design);
        update();

        tap(act, "Design");
        // With confirmation off, no screen opens and the job is written at once.
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        float minutes = jobs("duration", f.design);   // 20, or 21 if a minute turned meanwhile
        assertTrue(minutes == 20f || minutes == 21f);
        // 60 an hour is 1 a minute, so the cost equals the minutes.
        assertEquals(minutes, jobs("cost", f.design), 0.01f);   // 60 an hour
        assertEquals("0", tracker("running", f.design));
    }

    @Test
    public void correctTheStartOfARunningTask() {
        TrackerFixture f = seed();
        MainActivity act = start().get();
        tap(act, "Design");
        long started = Long.parseLong(tracker("starttime", f.design));

        // The row's edit button opens the start time editor for a result.
        view(list(act), "Design", R.id.edit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        TrackerActivity edit = open(TrackerActivity.class, request.intent);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);   // a start in the future is not taken
        edit.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Two days back from tomorrow is yesterday; the hour and minute are then set to 22:15.
        c.add(Calendar.DAY_OF_MONTH, -2);
        edit.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        edit.onTimeSet(null, 22, 15);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        answer(act, request, edit);

        // The expected start is the recorded start moved one day back to 22:15. Its seconds and
        // milliseconds are kept, so this matches only if the editor changes nothing but the date,
        // hour and minute.
        c.setTimeInMillis(started);
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, 22);
        c.set(Calendar.MINUTE, 15);
        assertEquals("" + c.getTimeInMillis(), tracker("starttime", f.design));
        // The row's since text ends with the new start in the device's time format.
        String since = android.text.format.DateFormat.getTimeFormat(act).format(c.getTimeInMillis());
        assertTrue(text(list(act), "Design", R.id.since).endsWith(since));
    }

    @Test
    public void describeTheRunningSession() {
        TrackerFixture f = seed();
        MainActivity act = start().get();
        tap(act, "Design");
        // Two sessions run at once, each with its own trackers row.
        tap(act, "Code");

        ((EditText) view(list(act), "Code", R.id.description)).setText("Header fix");
        settle();
        // Typing in one row's description field writes only that task's row.
        assertEquals("Header fix", tracker("description", f.code));
        assertEquals("", tracker("description", f.design));

        // After a reload the texts come from the database, each still in its own row.
        update();
        RecyclerView rv = list(act);
        assertEquals("Header fix", text(rv, "Code", R.id.description));
        assertEquals("", text(rv, "Design", R.id.description));

        tap(act, "Review");   // a running task of the other client; then the first client closes
        tap(act, "Acme");
        ((EditText) view(list(act), "Review", R.id.description)).setText("Checklist");
        settle();
        // Review's row moved up when Acme closed; the text must still land on Review and leave
        // Code's description as it was.
        assertEquals("Checklist", tracker("description", f.review));
        assertEquals("Header fix", tracker("description", f.code));
    }

    @Test
    public void addATaskFromTheTracker() {
        TrackerFixture f = seed();
        long old = firstOfLastMonthNoon();
        job(f.acme, f.website, f.design, old, 60, 60f, "old");
        AppUtils.putIntPref("trackerPeriod", 9);   // a custom range holding the old job
        AppUtils.putLongPref("trackerPeriodStart", old);
        AppUtils.putLongPref("trackerPeriodEnd", old);
        MainActivity act = start().get();
        RecyclerView rv = list(act);
        int add = find(rv, act.getString(R.string.add_new_task));   // the first is under Website
        view(rv, act.getString(R.string.add_new_task), R.id.content).performClick();
        // The form is asked for with the project of the row it was added under.
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(f.website, request.intent.getLongExtra("projectId", 0));
        TaskActivity form = open(TaskActivity.class, request.intent);
        shadowOf(form).clickMenuItem(R.id.action_save);   // no name: refused
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.name_edit)).setText("Testing");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The form's result goes back to the tracker, which reloads.
        answer(act, request, form);

        rv = list(act);
        // The new task takes the position the add row had, and the custom range is still applied
        // after the reload.
        assertEquals(add, find(rv, "Testing"));
        assertEquals(d(60) + " | " + m(60) + " | Acme |", row(rv, 0));   // still the custom range
        assertEquals("" + f.website, value("select projectId from tasks where name = 'Testing'"));
        assertNotNull(act.getFragmentManager().findFragmentByTag("simpleDialog"));   // first task hint
    }

    @Test
    public void completeATaskBySwiping() throws Exception {
        TrackerFixture f = seed();
        MainActivity act = start().get();
        tap(act, "Design");
        RecyclerView rv = list(act);
        // ItemTouchHelper adds itself as the list's item decoration. Its callback is read from a
        // private field so that swipes can be queried and performed directly.
        Field cb = ItemTouchHelper.class.getDeclaredField("mCallback");
        cb.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) cb.get(rv.getItemDecorationAt(0));
        RecyclerView.ViewHolder running = rv.findViewHolderForAdapterPosition(find(rv, "Design"));
        // Swipe directions are packed in bits 8 to 15 of the movement flags, and the shift and
        // mask pick them out.
        assertEquals(0, swipe.getMovementFlags(rv, running) >> 8 & 0xff);   // running: no swipe

        RecyclerView.ViewHolder code = rv.findViewHolderForAdapterPosition(find(rv, "Code"));
        // An idle task can be swiped toward the start edge only.
        assertEquals(ItemTouchHelper.START, swipe.getMovementFlags(rv, code) >> 8 & 0xff);
        swipe.onSwiped(code, ItemTouchHelper.START);
        settle();

        // The swipe marks the task completed and drops its row, while the running Design row
        // stays.
        assertEquals("1", value("select completed from tasks where _id = ?", "" + f.code));
        assertEquals(-1, find(list(act), "Code"));
        assertTrue(find(list(act), "Design") > 0);
    }

    @Test
    public void getStartedFromAnEmptyTracker() {
        begin();
        // The database holds a client but no project, so the tracker has nothing to list.
        long acme = client("Acme");
        MainActivity act = start().get();
        assertEquals(View.VISIBLE, act.findViewById(R.id.empty_state).getVisibility());

        act.findViewById(R.id.intro_button).performClick();
        assertEquals(CustomIntro.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // This button opens the project form for a result.
        act.findViewById(R.id.files_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        ProjectActivity form = open(ProjectActivity.class, request.intent);
        ((EditText) form.findViewById(R.id.name_edit)).setText("Website");
        shadowOf(form).clickMenuItem(R.id.action_save);   // no client yet: refused
        assertFalse(form.isFinishing());
        // Choosing a client starts a picker for a result; sending back Acme's id and name does
        // what the picker's answer would.
        form.selectClient(null);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("id", acme).putExtra("name", "Acme"));
        settle();
        shadowOf(form).clickMenuItem(R.id.action_save);
        answer(act, request, form);

        assertEquals(View.GONE, act.findViewById(R.id.empty_state).getVisibility());
        RecyclerView rv = list(act);
        assertEquals(0, find(rv, "Acme"));
        assertEquals(1, find(rv, "Website"));
        // A project without tasks shows a hint row right under it, at position 2.
        assertEquals(2, find(rv, act.getString(R.string.add_new_task_hint)));
    }

    @Test
    public void runningRowsAdvanceEveryMinute() throws Exception {
        seed();
        MainActivity act = start().get();
        tap(act, "Design");
        RecyclerView rv = list(act);
        // The item behind Design's row is kept, to see the same object change when the minute
        // passes.
        TimeEntry design = ((TrackerAdapter) rv.getAdapter()).getVisibleItems().get(find(rv, "Design"));
        long minutes = design.getEndTime();

        // The timer runs on real time, not on the main looper, so only a real wait makes it fire.
        Thread.sleep(61000);   // the tracker's own one-minute timer
        settle();
        // The value is one minute more; at 60 an hour the cost shown grows with it, by one per
        // minute.
        assertEquals(minutes + 1, design.getEndTime());
        rv = list(act);
        assertEquals(d(minutes + 1), text(rv, "Design", R.id.duration));
        assertEquals(m(minutes + 1), text(rv, "Design", R.id.cost));   // 60 an hour
    }

    @Test
    public void rotatingWhileTheTrackerReloadsEndsItsWork() throws Exception {
        seed();
        ActivityController<MainActivity> controller = start();
        TrackerFragment tracker = fragment(controller.get());
        // Background parts are collected instead of run, so the reload is still unfinished when
        // the activity is recreated.
        List<Runnable> running = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        controller.get().sendBroadcast(new Intent("update"));   // a reload starts
        settle();
        controller.recreate();   // the user turns the device
        // Immediate running is restored before the held work runs, so any task that work starts
        // finishes at once too.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable r : running) r.run();   // the reload and its summary end after that
        settle();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so a successful
        // schedule on the old fragment's timer means it was left running.
        Field timer = TrackerFragment.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        try {
            ((Timer) timer.get(tracker)).schedule(new TimerTask() { public void run() { } }, 60000);
            fail("the minute timer outlives the tracker");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void aLateLogoKeepsToItsClient() throws Exception {
        TrackerFixture f = seed();
        // An 8 by 8 PNG in the cache directory serves as Acme's logo file.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "acme.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ClientTable.updateClientAsync(new Client("Acme", Uri.fromFile(png), f.acme), loader());
        // The logo change is written in the background; settling lets the write finish before the
        // app starts.
        settle();
        RecyclerView rv = list(start().get());
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(find(rv, "Acme"));
        ImageView logo = row.itemView.findViewById(R.id.client_logo);
        // The same holder is bound to Acme and then to Beta before any pending work runs, so
        // Acme's load is still outstanding when Beta takes the row.
        rv.getAdapter().bindViewHolder(row, find(rv, "Acme"));   // Acme's logo is being read
        rv.getAdapter().bindViewHolder(row, find(rv, "Beta"));   // when the row is reused for Beta
        // Beta's drawable is noted before the pending work runs. After settling it must still be
        // the one shown, so Acme's late logo never lands on Beta's row.
        Drawable beta = logo.getDrawable();
        settle();
        assertSame(beta, logo.getDrawable());
    }
}
