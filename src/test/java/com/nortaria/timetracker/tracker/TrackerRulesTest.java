/*
 * Robolectric tests of the tracker's rules. The period bounds from AppUtils are checked against
 * dates worked out with java.time in the system zone. Jobs are then seeded through the fixture and
 * checked as rows in MainActivity's list. Cost is checked against the resolved rate, and the tests
 * cover tasks that run at the same time, their notifications and service, and a stop that would
 * end before its start.
 */
package com.nortaria.timetracker.tracker;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.NotifyService;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;

import static com.nortaria.timetracker.tracker.TrackerFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tracker's rules: period bounds, totals, cost from the resolved rate, several running tasks. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {

    /**
     * Turns a local date and time into epoch milliseconds in the default zone, the way the
     * expected bounds are built, so the checks hold whatever zone the tests run in.
     */
    private static long at(LocalDate day, int h, int min, int s) {
        return day.atTime(h, min, s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Backdates a start to 30 minutes before the start of the current minute, so that anything
     * computed from it has at least 30 elapsed minutes.
     */
    private static long halfHourAgo() {
        return AppUtils.startOfMinute(System.currentTimeMillis()) - 30 * 60000L;
    }

    /** This and last week, worked out apart from the app, then through the tracker's tree. */
    private void checkWeeks(DayOfWeek first, LocalDate friday, LocalDate endOfFridaysWeek) {
        // previousOrSame gives the first day of the current week, and today itself when today is
        // that day: on a Wednesday with Monday first, it is the Monday two days back.
        LocalDate start = LocalDate.now().with(TemporalAdjusters.previousOrSame(first));
        assertEquals(at(start, 0, 0, 0), AppUtils.getPeriodStart(1, null));
        assertEquals(at(start.plusDays(6), 23, 59, 59), AppUtils.getPeriodEnd(1, null));
        assertEquals(at(start.minusDays(7), 0, 0, 0), AppUtils.getPeriodStart(5, null));
        assertEquals(at(start.minusDays(1), 23, 59, 59), AppUtils.getPeriodEnd(5, null));
        // Friday 1 March 2024 lies in a week that ends on Sunday 3 March with Monday first, and on
        // Saturday 2 March with Sunday first; the next line checks that an hour late on that last
        // day maps to the same end.
        assertEquals(at(endOfFridaysWeek, 23, 59, 59), AppUtils.endOfWeek(at(friday, 10, 0, 0)));
        assertEquals(at(endOfFridaysWeek, 23, 59, 59), AppUtils.endOfWeek(at(endOfFridaysWeek, 23, 0, 0)));

        TrackerFixture f = seed();
        // One job starts exactly at the week's first instant and belongs to this week; the next
        // starts a minute earlier and falls into last week.
        job(f.acme, f.website, f.design, at(start, 0, 0, 0), 10, 10f, "");
        job(f.acme, f.website, f.code, at(start, 0, 0, 0) - 60000L, 20, 20f, "");
        // The period preference is set before the activity starts, since the list is built from it
        // at start.
        AppUtils.putIntPref("trackerPeriod", 1);
        MainActivity act = start().get();
        RecyclerView rv = list(act);
        assertEquals(d(10) + " | " + m(10) + " | Acme |", row(rv, 0));
        assertEquals(d(0) + " | " + m(0) + " | Code |", row(rv, 3));
        // After the spinner changes, the list is fetched again before its rows are read.
        periodSpinner(act).setSelection(5);
        rv = list(act);
        assertEquals(d(20) + " | " + m(20) + " | Acme |", row(rv, 0));
        assertEquals(d(0) + " | " + m(0) + " | Design |", row(rv, 2));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void weekBoundsInAMondayFirstLocale() {
        checkWeeks(DayOfWeek.MONDAY, LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 3));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void weekBoundsInASundayFirstLocale() {
        checkWeeks(DayOfWeek.SUNDAY, LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 2));
    }

    @Test
    public void monthAndCustomRangeBounds() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        assertEquals(at(first, 0, 0, 0), AppUtils.getPeriodStart(2, null));
        // In March 2024 this runs from 1 March 00:00 to 31 March 23:59:59; the previous month then
        // runs to 29 February 23:59:59.
        assertEquals(at(first.plusMonths(1).minusDays(1), 23, 59, 59), AppUtils.getPeriodEnd(2, null));
        assertEquals(at(first.minusMonths(1), 0, 0, 0), AppUtils.getPeriodStart(6, null));
        assertEquals(at(first.minusDays(1), 23, 59, 59), AppUtils.getPeriodEnd(6, null));
        Bundle range = new Bundle();
        range.putLong("filterPeriodStart", at(LocalDate.of(2024, 2, 10), 15, 30, 0));
        range.putLong("filterPeriodEnd", at(LocalDate.of(2024, 2, 29), 8, 0, 0));
        // The custom range is widened to whole days: 15:30 on 10 February starts at 00:00, and
        // 08:00 on 29 February ends at 23:59:59.
        assertEquals(at(LocalDate.of(2024, 2, 10), 0, 0, 0), AppUtils.getPeriodStart(9, range));
        assertEquals(at(LocalDate.of(2024, 2, 29), 23, 59, 59), AppUtils.getPeriodEnd(9, range));

        TrackerFixture f = seed();
        job(f.acme, f.website, f.design, at(first, 0, 0, 0), 10, 10f, "");
        job(f.acme, f.website, f.code, at(first, 0, 0, 0) - 60000L, 20, 20f, "");
        // This job at 23:00 on 29 February and the next one at midnight on 1 March sit on either
        // side of the custom range's end.
        job(f.acme, f.website, f.code, at(LocalDate.of(2024, 2, 29), 23, 0, 0), 40, 40f, "");
        job(f.acme, f.website, f.code, at(LocalDate.of(2024, 3, 1), 0, 0, 0), 80, 80f, "");
        AppUtils.putIntPref("trackerPeriod", 2);
        MainActivity act = start().get();
        assertEquals(d(10) + " | " + m(10) + " | Acme |", row(list(act), 0));
        periodSpinner(act).setSelection(6);
        assertEquals(d(20) + " | " + m(20) + " | Acme |", row(list(act), 0));

        // 10-29 February 2024 takes the job at 23:00 on its last day, not the one on 1 March
        AppUtils.putIntPref("trackerPeriod", 9);
        // The tracker reads its custom range from its own preferences, so the same values are
        // stored under these keys before the activity starts.
        AppUtils.putLongPref("trackerPeriodStart", range.getLong("filterPeriodStart"));
        AppUtils.putLongPref("trackerPeriodEnd", range.getLong("filterPeriodEnd"));
        act = start().get();
        assertEquals(d(40) + " | " + m(40) + " | Acme |", row(list(act), 0));
    }

    @Test
    public void totalsPerClientProjectAndTask() {
        TrackerFixture f = seed();
        long shop = project("Shop", f.acme, true);
        long cart = task("Cart", shop, true);
        long old = task("Old", shop, true);
        long gone = project("Gone", f.acme, true);
        long legacy = task("Legacy", gone, true);
        job(f.acme, f.website, f.design, today(9), 60, 60f, "");
        job(f.acme, f.website, f.design, today(11), 30, 30f, "");
        job(f.acme, f.website, f.code, today(10), 45, 45f, "");
        job(f.acme, shop, cart, today(12), 15, 15f, "");
        job(f.acme, shop, old, today(13), 100, 100f, "");
        job(f.acme, gone, legacy, today(14), 200, 200f, "");
        job(f.beta, f.audit, f.review, today(9), 50, 0f, "");
        // Marks the task Old as completed, so its 100 minutes must drop out of every total.
        new TaskTable().updateCompleted(new Task("", 0, false, 0, true, "", "", old, 0));
        ProjectTable.update(new Project("Gone", f.acme, "", true, 0, true, gone, gone), loader());
        settle();
        // Plans of 120 minutes for Design and 30 for Code; Website and Acme must show their sum,
        // 150.
        new PlanTable().insert(new PlanningInfo(f.acme, f.website, f.design, 120, 1, "", "", "", 0));
        new PlanTable().insert(new PlanningInfo(f.acme, f.website, f.code, 30, 1, "", "", "", 0));
        MainActivity act = start().get();
        RecyclerView rv = list(act);

        // completed tasks and archived projects count nowhere; plans add up like the time
        assertEquals(d(150) + " | " + m(150) + " | Acme | " + d(150) + " \u2022 100% |", row(rv, 0));
        // Website counts 90+45 = 135 minutes against 150 planned, which is 90%; Design has 90 of
        // 120, 75%; Code has 45 of 30, 150%.
        assertEquals(d(135) + " | " + m(135) + " | Website | " + d(150) + " \u2022 90% |", row(rv, 1));
        assertEquals(d(90) + " | " + m(90) + " | Design | " + d(120) + " \u2022 75% |", row(rv, 2));
        assertEquals(d(45) + " | " + m(45) + " | Code | " + d(30) + " \u2022 150% |", row(rv, 3));
        // Only a row whose time passes its plan, like Code here, shows its percentage in red.
        assertEquals(0xffff0000, ((TextView) view(rv, "Code", R.id.planPercent)).getCurrentTextColor());
        assertNotEquals(0xffff0000, ((TextView) view(rv, "Design", R.id.planPercent)).getCurrentTextColor());
        assertEquals(d(15) + " | " + m(15) + " | Shop |", row(rv, 5));
        assertEquals(d(15) + " | " + m(15) + " | Cart |", row(rv, 6));
        assertEquals(-1, find(rv, "Old"));
        assertEquals(-1, find(rv, "Gone"));
        // Beta's 50 minutes cost nothing: the fixture's job records 0 as its cost.
        assertEquals(d(50) + " | " + m(0) + " | Beta |", row(rv, 8));
    }

    @Test
    public void costComesFromTheResolvedRate() {
        TrackerFixture f = seed();   // Acme: 60 an hour
        long cart = task("Cart", project("Shop", f.acme, true), true);
        // Rates at three levels: Website as a project with no task, Design as a task, and Beta as
        // a whole client.
        price(f.acme, f.website, 0, 90f);
        price(f.acme, f.website, f.design, 120f);
        price(f.beta, 0, 0, 30f);
        prefs("pref_confirm", false);
        prefs("pref_open", false);
        MainActivity act = start().get();
        for (String task : new String[]{"Design", "Code", "Cart", "Review"}) tap(act, task);
        // Each running task is backdated half an hour, so that update() brings the rows to at
        // least 30 minutes.
        for (long id : new long[]{f.design, f.code, cart, f.review}) new TrackerQueries().updateStartTime(halfHourAgo(), id);
        update();
        RecyclerView rv = list(act);
        // The running Design row's getEndTime is read as the elapsed minutes that every expected
        // cost below uses.
        long minutes = ((TrackerAdapter) rv.getAdapter()).getVisibleItems().get(find(rv, "Design")).getEndTime();
        assertTrue(minutes >= 30);

        // With 30 minutes, Design costs 60, Code 45 and Cart 30.
        assertEquals(m(120 * minutes / 60f), text(rv, "Design", R.id.cost));   // its task's rate
        assertEquals(m(90 * minutes / 60f), text(rv, "Code", R.id.cost));      // its project's rate
        assertEquals(m(60 * minutes / 60f), text(rv, "Cart", R.id.cost));      // its client's rate
        assertEquals(m(0), text(rv, "Review", R.id.cost));                      // project not billable

        // Stopping two tasks stores their jobs, whose cost must equal duration times price over
        // 60: 120/60 = 2 per minute for Design, 90/60 = 1.5 for Code.
        tap(act, "Design");
        tap(act, "Code");
        assertEquals(2 * jobs("duration", f.design), jobs("cost", f.design), 0.001f);
        assertEquals(120f, jobs("price", f.design), 0.001f);
        assertEquals(1.5f * jobs("duration", f.code), jobs("cost", f.code), 0.001f);
    }

    @Test
    public void twoTasksRunAtOnce() {
        TrackerFixture f = seed();
        prefs("pref_confirm", false);
        prefs("pref_open", false);
        MainActivity act = start().get();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        tap(act, "Design");
        tap(act, "Code");
        // Both tasks have a running tracker row at once, and each gets its own notification, keyed
        // by its task id cast to int.
        assertEquals("2", value("select count(*) from trackers where ttype = 3 and running = 1"));
        assertNotNull(shadowOf(nm).getNotification((int) f.design));
        assertNotNull(shadowOf(nm).getNotification((int) f.code));
        for (long id : new long[]{f.design, f.code}) new TrackerQueries().updateStartTime(halfHourAgo(), id);
        update();
        RecyclerView rv = list(act);
        assertEquals(View.VISIBLE, view(rv, "Design", R.id.since).getVisibility());
        assertEquals(View.VISIBLE, view(rv, "Code", R.id.since).getVisibility());

        // Clears the stopped-service records left so far, so that the null check after the tap
        // sees only stops it caused.
        while (shadowOf(app).getNextStoppedService() != null) { }
        tap(act, "Design");   // the other keeps running, and so does the service
        assertNull(shadowOf(nm).getNotification((int) f.design));
        assertNotNull(shadowOf(nm).getNotification((int) f.code));
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(jobs("duration", f.design) >= 30);
        assertEquals(View.VISIBLE, view(list(act), "Code", R.id.since).getVisibility());

        tap(act, "Code");
        // Stopping the last running task stops NotifyService.
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(jobs("duration", f.code) >= 30);
    }

    @Test
    public void aStopBeforeTheStartStoresNothing() {
        TrackerFixture f = seed();
        MainActivity act = start().get();
        tap(act, "Design");
        // Without the confirm preference turned off, the second tap opens StopActivity for a
        // result instead of stopping at once.
        tap(act, "Design");
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        StopActivity stop = Robolectric.buildActivity(StopActivity.class, request.intent).setup().get();
        // A stop date one day back puts the end before the start of the job that began moments
        // ago.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        stop.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        shadowOf(stop).clickMenuItem(R.id.action_save);
        answer(act, request, stop);

        // The tracker no longer runs, yet no job row was written and JobActivity was never opened.
        assertEquals("0", tracker("running", f.design));
        assertEquals("0", value("select count(*) from jobs"));
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            assertNotEquals(JobActivity.class.getName(), next.getComponent().getClassName());
    }
}
