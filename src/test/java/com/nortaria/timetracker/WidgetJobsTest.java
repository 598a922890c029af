/*
 * Runs the app's home-screen widgets the way a launcher would. A provider is placed through the
 * shadow AppWidgetManager, the RemoteViewsService bound in its views is built and its factory is
 * asked for rows, and those rows are laid out in a real ListView so they can be read and tapped.
 * setUp seeds three jobs for today of 90, 30 and 60 minutes, priced 45, 0 and 20, and every total
 * in the assertions derives from them. Because Robolectric hands an explicit widget update to
 * every registered provider, soleProvider unregisters the others before each placement. Rows are
 * compared as their visible texts, each followed by ' | '.
 */
package com.nortaria.timetracker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.payments.PaymentItem;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.reports.report_balances.ReportBalancesActivity;
import com.nortaria.timetracker.reports.report_pfa.ReportPFAActivity;
import com.nortaria.timetracker.tracker.TrackerQueries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.nortaria.timetracker.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets, run as a launcher runs them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * Placed widgets and their current views are read from this shadow.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * A start time earlier today, shared by the seeded jobs and the runs the tests start.
     */
    private long today;

    @Before
    public void setUp() {
        runAsyncTasksInline();
        seed();
        today = earlierToday();
        addJob(ACME, WEB, DESIGN, today, 90, 45f, "");
        addJob(ACME, WEB, CODE, today, 30, 0f, "");
        addJob(BETA, APP, TEST, today, 60, 20f, "");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx()));
    }

    @Test
    public void trackerWidgetListsClientsProjectsAndTasksWithTotals() {
        // DESIGN runs from the same start as its jobs, so its row shows as running.
        new TrackerQueries().updateStartTime(today, DESIGN);
        new TrackerQueries().updateRunning(true, DESIGN);
        ListView list = placeList(TrackerAppWidgetProvider.class);
        List<String> rows = rows(list);
        // Seven rows: each client is followed by its project and then that project's tasks.
        assertEquals(7, rows.size());
        // Acme totals 90 + 30 = 120 minutes and 45 + 0 = 45 in cost. The running DESIGN run does
        // not add to these totals.
        assertEquals("Acme | 02h 00m | $45.00 |", rows.get(0));
        assertEquals("Web | 02h 00m | $45.00 |", rows.get(1));
        assertTrue(rows.get(2), rows.get(2).startsWith("Design | since "));
        assertTrue(rows.get(2), rows.get(2).endsWith(" | 01h 30m | $45.00 |"));
        // A running task's row gets a background colour of its own, while stopped rows stay white.
        assertEquals(0xFFFF9800, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
        assertEquals("Code | 00h 30m | $0.00 |", rows.get(3));
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(3).getBackground()).getColor());
        assertEquals("Beta | 01h 00m | $20.00 |", rows.get(4));
        assertEquals("App | 01h 00m | $20.00 |", rows.get(5));
        assertEquals("Test | 01h 00m | $20.00 |", rows.get(6));
    }

    @Test
    public void aTaskRowStartsAndStopsTheTask() {
        // A description is set first, to show that starting the task from the widget clears it.
        new TrackerQueries().updateDescription("old notes", CODE);
        ListView list = placeList(TrackerAppWidgetProvider.class);
        // Row 3 is the CODE task under Acme's Web project.
        tap(list, 3);
        assertTrue(new TrackerQueries().checkRunningTasks());
        assertEquals("", trackerDescription(CODE));
        Notification n = notifications().getNotification((int) CODE);
        assertEquals("Code", n.extras.getString(Notification.EXTRA_TITLE));
        // The stop intent is scoped to the app's own package.
        assertEquals(ctx().getPackageName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getPackage());
        assertEquals(NotifyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // placeList reads the factory once, so a fresh placement is needed to see CODE as running.
        assertTrue(rows(placeList(TrackerAppWidgetProvider.class)).get(3).startsWith("Code | since "));

        // Stopped from its notification, as from the tracker's.
        new TrackerQueries().updateStartTime(today, CODE);
        // The same broadcast that the notification's stop button would send.
        ctx().sendBroadcast(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        idle();
        assertFalse(new TrackerQueries().checkRunningTasks());
        assertEquals(0, notifications().size());
        // The stop opens JobActivity for CODE with the run's start as startDate.
        Intent editor = shadowOf(app()).getNextStartedActivity();
        assertEquals(JobActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(CODE, editor.getLongExtra("taskId", 0));
        assertEquals(today, editor.getLongExtra("startDate", 0));

        // Started and stopped from the widget; the service stops with the last running task.
        list = placeList(TrackerAppWidgetProvider.class);
        // Row 6 is TEST under Beta's App project, and tapping it starts TEST.
        tap(list, 6);
        assertTrue(new TrackerQueries().checkRunningTasks());
        // The start is rewritten, so the second tap stops a run from a known time.
        new TrackerQueries().updateStartTime(today, TEST);
        list = placeList(TrackerAppWidgetProvider.class);
        // Placed again, so the tap goes to the row now showing TEST as running.
        tap(list, 6);
        assertFalse(new TrackerQueries().checkRunningTasks());
        assertEquals(0, notifications().size());
        // With no task left running, NotifyService is stopped.
        assertEquals(NotifyService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        editor = shadowOf(app()).getNextStartedActivity();
        assertEquals(TEST, editor.getLongExtra("taskId", 0));
        assertEquals(today, editor.getLongExtra("startDate", 0));
    }

    @Test
    public void clientAndProjectRowsOpenTheApp() {
        ListView list = placeList(TrackerAppWidgetProvider.class);
        // Rows 0, 1 and 5 are the Acme client, its Web project and Beta's App project.
        for (int row : new int[]{0, 1, 5}) {
            tap(list, row);
            Intent open = shadowOf(app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
            // not an activity, as here.
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // getNextStartedActivity consumes the queue, so null here shows that the tap started
            // exactly one activity.
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
        // None of these taps started tracking.
        assertFalse(new TrackerQueries().checkRunningTasks());
    }

    @Test
    public void balanceWidgetShowsWhatEachClientStillOwes() {
        // A payment of 15 for 30 minutes of DESIGN lowers Acme's balance from 02h 00m and $45.00
        // to 01h 30m and $30.00.
        new PaymentTable().insert(new PaymentItem(0, ACME, "Acme", WEB, "Web", DESIGN, "Design", today, "", 1, 30, 15f));
        ListView list = placeList(OweAppWidgetProvider.class);
        // Beta keeps its full 01h 00m and $20.00, as nothing was paid.
        assertEquals(Arrays.asList("Acme | 01h 30m | $30.00 |", "Beta | 01h 00m | $20.00 |"), rows(list));
        // Row 1 is Beta, and a client row here opens the balances report.
        tap(list, 1);
        assertEquals(ReportBalancesActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void summaryWidgetShowsPlanAgainstFactForTodayWeekAndMonth() {
        // The summary widget has its own layout, so it is placed directly rather than through
        // placeList.
        soleProvider(SummaryAppWidget.class);
        int id = widgets.createWidget(SummaryAppWidget.class, R.layout.summary_app_widget);
        idle();
        // No plans yet: plans read zero, facts keep their dash.
        assertEquals("00h 00m - - -", summary(id, R.id.planDay, R.id.factDay, R.id.remainDay, R.id.progressDay));

        // A daily plan of 30 minutes on DESIGN, a weekly one of 600 on CODE and a monthly one of
        // 1200 on TEST.
        new PlanTable().insert(new PlanningInfo(ACME, WEB, DESIGN, 30, 1, "", "", "", 0));
        new PlanTable().insert(new PlanningInfo(ACME, WEB, CODE, 600, 2, "", "", "", 0));
        new PlanTable().insert(new PlanningInfo(BETA, APP, TEST, 1200, 3, "", "", "", 0));
        // Only an idle comes between the inserts and the read, yet the widget is expected to show
        // the plans.
        idle();
        // Day: plan 30, fact 90 from DESIGN's job alone, remaining 30 − 90 = −60, progress 90 / 30
        // = 300%.
        assertEquals("00h 30m 01h 30m -01h 00m 300%", summary(id, R.id.planDay, R.id.factDay, R.id.remainDay, R.id.progressDay));
        // Remaining and progress take a different text colour once the fact exceeds the plan.
        assertEquals(0xFFFF0000, ((TextView) widgets.getViewFor(id).findViewById(R.id.remainDay)).getCurrentTextColor());
        assertEquals(0xFFFF0000, ((TextView) widgets.getViewFor(id).findViewById(R.id.progressDay)).getCurrentTextColor());
        // Week: CODE's 30 of 600 minutes, 570 left, 5%. Month: TEST's 60 of 1200, 1140 left, 5%.
        assertEquals("10h 00m 00h 30m 09h 30m 5%", summary(id, R.id.planWeek, R.id.factWeek, R.id.remainWeek, R.id.progressWeek));
        assertEquals("20h 00m 01h 00m 19h 00m 5%", summary(id, R.id.planMonth, R.id.factMonth, R.id.remainMonth, R.id.progressMonth));

        // A stop from a notification refreshes it.
        setPref("pref_open", false);
        // With the editor off, the stop saves TEST's run at once, so the monthly fact should grow.
        new TrackerQueries().updateStartTime(today, TEST);
        new TrackerQueries().updateRunning(true, TEST);
        // The minute is read on both sides of the stop, so the fact may match 60 plus the run's
        // minutes measured to either reading.
        long before = nowMinute();
        ctx().sendBroadcast(new Intent("stop").setPackage(ctx().getPackageName()).putExtra("taskId", TEST));
        idle();
        String fact = summary(id, R.id.factMonth);
        assertTrue(fact, fact.equals(Formats.formatDuration(60 + (before - today) / 60000))
                || fact.equals(Formats.formatDuration(60 + (nowMinute() - today) / 60000)));

        // Tapping the summary layout opens ReportPFAActivity.
        widgets.getViewFor(id).findViewById(R.id.appWidgetLayout).performClick();
        assertEquals(ReportPFAActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Robolectric hands an explicit update to every provider whose filter matches, where the
     * system hands it to the named one only: the providers not placed in a test step aside.
     */
    private static void soleProvider(Class<? extends AppWidgetProvider> placed) {
        // Robolectric holds each receiver in a wrapper object, and the receiver itself sits in the
        // wrapper's broadcastReceiver field.
        for (Object wrapper : shadowOf(app()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = ReflectionHelpers.getField(wrapper, "broadcastReceiver");
            // Only widget providers other than the placed class are removed.
            if (receiver instanceof AppWidgetProvider && !placed.isInstance(receiver))
                app().unregisterReceiver(receiver);
        }
    }

    /**
     * Joins the shown text of the given views with single spaces, such as plan, fact, remaining
     * and progress.
     */
    private String summary(int id, int... fields) {
        StringBuilder text = new StringBuilder();
        for (int field : fields)
            text.append(' ').append(((TextView) widgets.getViewFor(id).findViewById(field)).getText());
        return text.toString().trim();
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * As a launcher: place the widget, bind its list to the RemoteViewsService named in its views
     * and show the rows the service's factory hands over.
     */
    private ListView placeList(Class<? extends AppWidgetProvider> provider) {
        // The other providers are removed first, so the update that placement triggers reaches
        // this one only.
        soleProvider(provider);
        // Both list providers are placed with the tracker_appwidget layout.
        int id = widgets.createWidget(provider, R.layout.tracker_appwidget);
        idle();
        // The shadow keeps per-widget info in a private map, and the views the provider last
        // pushed are taken from it.
        Map<Integer, Object> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        Intent bound = null;
        // The adapter intent is held in the RemoteViews as a SetRemoteViewsAdapterIntent action,
        // and the last such action wins.
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions"))
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent"))
                bound = ReflectionHelpers.getField(action, "mIntent");
        final Object factory;
        try {
            // The service class named in the bound intent is built by name and given that same
            // intent.
            RemoteViewsService service = Robolectric.buildService(Class.forName(
                    bound.getComponent().getClassName()).asSubclass(RemoteViewsService.class), bound).create().get();
            // The bound object is used only through reflection, by calling onDataSetChanged,
            // getCount and getViewAt on it by name.
            factory = service.onBind(bound);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Loads the rows before getCount or getViewAt reads them.
        ReflectionHelpers.callInstanceMethod(factory, "onDataSetChanged");
        View root = widgets.getViewFor(id);
        ListView list = root.findViewById(R.id.projects_list);
        // The adapter pulls each row from the factory as RemoteViews and inflates it with apply
        // into the list.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return (Integer) ReflectionHelpers.callInstanceMethod(factory, "getCount"); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View old, ViewGroup parent) {
                RemoteViews row = ReflectionHelpers.callInstanceMethod(factory, "getViewAt", ReflectionHelpers.ClassParameter.from(int.class, i));
                return row.apply(parent.getContext(), parent);
            }
        });
        // At 480 by 4000 pixels, all rows these tests use are laid out as children, which rows and
        // tap read.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * One string per laid-out row, built from its visible non-empty texts, such as Acme | 02h 00m
     * | $45.00 |.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder text = new StringBuilder();
            shownText(list.getChildAt(i), text);
            rows.add(text.toString().trim());
        }
        return rows;
    }

    private static void shownText(View v, StringBuilder text) {
        // A view that is not visible is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            text.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownText(((ViewGroup) v).getChildAt(i), text);
    }

    private void tap(ListView list, int position) {
        // Clicks the laid-out row at that position, then idles so the broadcast or activity start
        // it triggers completes.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }
}
