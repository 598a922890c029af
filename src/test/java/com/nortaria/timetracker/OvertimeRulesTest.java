/*
 * Checks the overtime alert raised by NotifyService against daily, weekly and monthly plans. Each
 * test inserts plan rows and past jobs, marks a task as running, then forces one plan check by
 * building the service's LoadPlansTask through reflection and executing it. The alert is read back
 * as notification 10077, and the time of the last alert for each task and period is read straight
 * from the notifications table. assertFiresAfter rewrites that time to show that a second alert is
 * held back within the same period and given again once the stored time falls in an earlier one.
 */
package com.nortaria.timetracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.notifications.NotificationQueries;
import com.nortaria.timetracker.notifications.NotificationRecord;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.tracker.TrackerQueries;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Constructor;
import java.util.Calendar;

import static com.nortaria.timetracker.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** When the overtime alert fires and when it does not. */
@RunWith(RobolectricTestRunner.class)
public class OvertimeRulesTest {
    /**
     * One day in milliseconds, used to step the stored last-alert time back by a period.
     */
    private static final long DAY = 24 * 3600000L;
    private ServiceController<NotifyService> service;
    private ShadowNotificationManager notifications;

    @Before
    public void startService() {
        runAsyncTasksInline();
        seed();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // startCommand(0, 1) passes no flags and start id 1. The controller is kept so check() can
        // hand its service to LoadPlansTask and the service can be destroyed after each test.
        service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        notifications = shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void dailyPlanAlertsOncePerDay() {
        // Period 1 is the daily plan here: 60 minutes for DESIGN and 600 for CODE.
        new PlanTable().insert(new PlanningInfo(ACME, WEB, DESIGN, 60, 1, "", "", "", 0));
        new PlanTable().insert(new PlanningInfo(ACME, WEB, CODE, 600, 1, "", "", "", 0));
        // 50 minutes already logged for DESIGN today.
        addJob(ACME, WEB, DESIGN, earlierToday(), 50, 0f, "");
        check();
        assertNull("not running", alert());
        // CODE runs for 15 minutes against a 600-minute plan, so it stays quiet.
        run(CODE);
        check();
        assertNull("under its plan", alert());

        // DESIGN has 50 logged plus the 15-minute run, which makes 65 minutes, 5 over its
        // 60-minute plan, hence the title Overtime 00h 05m.
        run(DESIGN);
        check();
        Notification n = alert();
        assertEquals("Overtime 00h 05m", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Day • Plan 01h 00m • Fact 01h 05m", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Design • Web • Acme", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The stored last alert is the start of today, not the moment the alert fired.
        assertEquals(startOfToday(), lastAlert(DESIGN, 1));

        // Already alerted today, so the next check stays quiet.
        assertFiresAfter(DESIGN, 1, startOfToday(), false);
        // Last alert yesterday, so the next check alerts and stores today again.
        assertFiresAfter(DESIGN, 1, startOfToday() - DAY, true);
    }

    @Test
    public void weeklyAndMonthlyPlansAlertOncePerPeriod() {
        // Period 2 is weekly: a 30-minute plan, with 20 minutes logged plus the 15-minute run
        // making 35, which is 5 over.
        new PlanTable().insert(new PlanningInfo(BETA, APP, TEST, 30, 2, "", "", "", 0));
        addJob(BETA, APP, TEST, earlierToday(), 20, 0f, "");
        run(TEST);
        check();
        assertEquals("Week • Plan 00h 30m • Fact 00h 35m", alert().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Test • App • Beta", alert().extras.getString(Notification.EXTRA_SUB_TEXT));
        long weekStart = AppUtils.startOfWeek(System.currentTimeMillis());
        assertFiresAfter(TEST, 2, weekStart, false);
        assertFiresAfter(TEST, 2, weekStart - 7 * DAY, true);
        // TEST stops running before the monthly case, which leaves CODE as the task that runs
        // over.
        new TrackerQueries().updateRunning(false, TEST);

        new PlanTable().insert(new PlanningInfo(ACME, WEB, CODE, 30, 3, "", "", "", 0));
        addJob(ACME, WEB, CODE, earlierToday(), 20, 0f, "");
        run(CODE);
        check();
        assertEquals("Month • Plan 00h 30m • Fact 00h 35m", alert().extras.getString(Notification.EXTRA_TEXT));
        // The month boundary is midnight on the first day of the current month, and one month
        // earlier for the case that must alert again.
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(startOfToday());
        month.set(Calendar.DAY_OF_MONTH, 1);
        assertFiresAfter(CODE, 3, month.getTimeInMillis(), false);
        month.add(Calendar.MONTH, -1);
        assertFiresAfter(CODE, 3, month.getTimeInMillis(), true);
    }

    /** With the last alert at the given time, the next check alerts again or stays quiet. */
    private void assertFiresAfter(long task, int period, long lastAlert, boolean fires) {
        ((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10077);
        // After the shown alert is cancelled, the stored last-alert time for this task and period
        // is overwritten, so the check treats it as the latest alert.
        new NotificationQueries().update(new NotificationRecord(task, lastAlert, period));
        check();
        assertEquals(fires, alert() != null);
        // An alert resets the stored time to the start of today. When the alert is held back, the
        // given time stays.
        assertEquals(fires ? startOfToday() : lastAlert, lastAlert(task, period));
    }

    /** Started a quarter of an hour ago, as the tracker records a start. */
    private static void run(long task) {
        // Going back 15 × 60000 ms gives the 15 minutes that push each task 5 over its plan.
        new TrackerQueries().updateStartTime(System.currentTimeMillis() - 15 * 60000, task);
        new TrackerQueries().updateRunning(true, task);
    }

    /** One tick of the service's timer. */
    private void check() {
        try {
            // LoadPlansTask is an inner class, so its constructor takes the enclosing
            // NotifyService as its argument.
            Constructor<?> task = Class.forName(NotifyService.class.getName() + "$LoadPlansTask")
                    .getDeclaredConstructor(NotifyService.class);
            // Lets newInstance reach the constructor whatever its access modifier.
            task.setAccessible(true);
            ((AsyncTask<Void, ?, ?>) task.newInstance(service.get())).execute();
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor fails the test.
            throw new AssertionError(e);
        }
        // Runs whatever the task posted to the main looper before the alert is read.
        idle();
    }

    private Notification alert() {
        return notifications.getNotification(10077);
    }

    private static long lastAlert(long task, int period) {
        Cursor c = App.openDatabase().rawQuery("select lasttime from notifications where taskId = ? and period = ?",
                new String[]{Long.toString(task), Integer.toString(period)});
        // 0 when no row exists for the task and period.
        long last = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return last;
    }
}
