/*
 * Exercises the per-task tracking notification end to end: tasks are started by tapping them in
 * the tracker, the notifications are read from the shadow notification manager, and their stop
 * action is fired as a real broadcast. startApp runs async tasks inline and seeds the database
 * before building MainActivity, and each test relies on that order. The stop path either opens the
 * job editor with prefilled extras, or, with pref_open false or a run that crosses midnight,
 * writes jobs straight to the database.
 */
package com.nortaria.timetracker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.tracker.TrackerQueries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static com.nortaria.timetracker.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tracking notification, its stop action, and the job it leaves. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private MainActivity main;
    /**
     * Notifications are looked up in it by id, and the tests expect that id to be the task id cast
     * to int.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void startApp() {
        runAsyncTasksInline();
        seed();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        notifications = shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void eachRunningTaskGetsAnOngoingNotificationWithAStopAction() {
        tapTask(main, "Design");
        tapTask(main, "Test");
        assertEquals(2, notifications.size());

        // The id is the task id narrowed to int, so DESIGN and TEST each occupy their own slot.
        Notification n = notifications.getNotification((int) DESIGN);
        assertEquals("Design", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Web", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Acme", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // FLAG_ONGOING_EVENT marks the notification as ongoing while the task runs.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Stop", n.actions[0].title.toString());
        assertTrue(shadowOf(n.actions[0].actionIntent).isBroadcast());
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("stop", stop.getAction());
        assertEquals(DESIGN, stop.getLongExtra("taskId", 0));
        assertEquals("Test", notifications.getNotification((int) TEST).extras.getString(Notification.EXTRA_TITLE));
        // Starting a task is also expected to start NotifyService.
        assertEquals(NotifyService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopFromTheNotificationOpensTheJobEditorWhichSavesTheTime() {
        tapTask(main, "Design");
        long start = earlierToday();
        // The start and description are rewritten after the tap, so the job carries a known start
        // earlier today and a known text instead of the tap time.
        new TrackerQueries().updateStartTime(start, DESIGN);
        new TrackerQueries().updateDescription("wireframes", DESIGN);

        // A stop without a task id is ignored.
        ctx().sendBroadcast(new Intent("stop").setPackage(ctx().getPackageName()));
        idle();
        assertEquals(1, notifications.size());

        // The end minute is taken inside pressStop, so the job's end is checked against both
        // readings rather than one exact value.
        long before = nowMinute();
        pressStop(DESIGN);
        long after = nowMinute();
        assertEquals(0, notifications.size());
        assertFalse(new TrackerQueries().checkRunningTasks());
        assertEquals(NotifyService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Nothing is written yet: with the editor on, the job reaches the table only when the
        // editor saves it.
        assertEquals(0, jobs().size());

        Intent editor = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(JobActivity.class.getName(), editor.getComponent().getClassName());
        // newCopy, startDate and price are the extras the editor opens with, and 30 is expected as
        // the price for DESIGN.
        assertTrue(editor.getBooleanExtra("newCopy", false));
        assertEquals(start, editor.getLongExtra("startDate", 0));
        assertEquals(30f, editor.getFloatExtra("price", 0), 0.001);

        // The editor is built from the very intent the stop started, so it sees the same extras a
        // real launch would.
        Activity job = Robolectric.buildActivity(JobActivity.class, editor).setup().get();
        idle();
        assertEquals("Acme", ((TextView) job.findViewById(R.id.client_edit)).getText().toString());
        assertEquals("Design", ((TextView) job.findViewById(R.id.task_edit)).getText().toString());
        shadowOf(job).clickMenuItem(R.id.action_save);
        idle();
        assertEquals(1, jobs().size());
        assertJob(jobs().get(0), DESIGN, start, before, after, 30f, "wireframes");
    }

    @Test
    public void withTheEditorSwitchedOffTheStopSavesDirectlyOneJobPerDay() {
        // With pref_open false, the stop skips the editor and saves at once.
        setPref("pref_open", false);
        tapTask(main, "Code");
        long start = earlierToday();
        new TrackerQueries().updateStartTime(start, CODE);
        long before = nowMinute();
        pressStop(CODE);
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        assertJob(jobs().get(0), CODE, start, before, nowMinute(), 0f, "");

        // A run from yesterday 22:00 is split at midnight, even with the editor on.
        setPref("pref_open", true);
        tapTask(main, "Design");
        // Two hours before today's midnight, which is 22:00 yesterday.
        long yesterday22 = startOfToday() - 2 * 3600000L;
        new TrackerQueries().updateStartTime(yesterday22, DESIGN);
        before = nowMinute();
        pressStop(DESIGN);
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        List<String> saved = jobs();
        // The first part ends one second before midnight. 119 matches the whole minutes from 22:00
        // to 23:59:59, and 59.5 is 30 × 119 / 60.
        assertEquals(DESIGN + " " + yesterday22 + " " + (startOfToday() - 1000) + " 119 59.5 ", saved.get(1));
        // The part from midnight to the stop has any length only when the stop came after the
        // start of today.
        if (before > startOfToday())
            assertJob(saved.get(2), DESIGN, startOfToday(), before, nowMinute(), 30f, "");
    }

    /**
     * Fires the stop as the notification button would, by broadcasting the intent saved in its
     * PendingIntent, then idles so the work the receiver posts completes.
     */
    private void pressStop(long taskId) {
        PendingIntent stop = notifications.getNotification((int) taskId).actions[0].actionIntent;
        ctx().sendBroadcast(shadowOf(stop).getSavedIntent());
        idle();
    }
}
