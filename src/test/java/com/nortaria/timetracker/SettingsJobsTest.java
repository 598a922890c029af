/*
 * Opens the real Settings screen from the drawer, drives its preference list by position, then
 * checks the effect of each change elsewhere in the app. Positions 0 and 1 are list preferences
 * answered through their dialog, and the others are tapped to toggle. Each change is expected to
 * show on a freshly built MainActivity, on the notification stop path or in how the tracker reacts
 * to a tap. startApp seeds one 90-minute DESIGN job priced 45 with the description wireframes, and
 * the duration, cost and description checks depend on it.
 */
package com.nortaria.timetracker;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.tracker.StopActivity;
import com.nortaria.timetracker.tracker.TrackerQueries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.nortaria.timetracker.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each setting, changed on the Settings screen, changes what the app does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private MainActivity main;

    @Before
    public void startApp() {
        runAsyncTasksInline();
        seed();
        addJob(ACME, WEB, DESIGN, earlierToday(), 90, 45f, "wireframes");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void durationFormatChangesTheScreensAndRefreshesTheWidgets() {
        // 90 minutes in the default hours-and-minutes format.
        assertEquals("01h 30m", text(trackerRow(main, "Design"), R.id.duration));
        ListView settings = openSettings();
        // Earlier broadcasts are cleared, so the count below covers only those the format change
        // sent.
        shadowOf(main.getApplication()).clearBroadcastIntents();
        // Entry 1 of the format list stores the value 0.0 h.
        assertEquals("0.0 h", choose(settings, 0, 1));
        assertEquals("0.0 h", pref(settings, 0).getSummary());
        // Counts the explicit broadcasts addressed to either widget provider, and one each is
        // expected.
        int widgetUpdates = 0;
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents())
            if (sent.getComponent() != null && (sent.getComponent().getClassName().equals(TrackerAppWidgetProvider.class.getName())
                    || sent.getComponent().getClassName().equals(OweAppWidgetProvider.class.getName())))
                widgetUpdates++;
        assertEquals(2, widgetUpdates);
        // A fresh MainActivity reads the stored format: 90 minutes shows as 1.50 h, decimal hours
        // to two places.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("1.50 h", text(trackerRow(again, "Design"), R.id.duration));

        assertEquals("00h 00m", choose(settings, 0, 0));
        // Entry 0 restores the hours-and-minutes form, checked through Formats directly.
        assertEquals("01h 30m", Formats.formatDuration(90));
    }

    @Test
    public void currencyChangesSymbolAndDecimals() {
        // 45 in the default United States currency.
        assertEquals("$45.00", text(trackerRow(main, "Design"), R.id.cost));
        ListView settings = openSettings();
        ListPreference currency = (ListPreference) pref(settings, 1);
        assertEquals("$ English (United States)", currency.getSummary());
        // findIndexOfValue turns the stored value into the dialog position, so the test does not
        // depend on the order of the list.
        assertEquals("de_DE", choose(settings, 1, currency.findIndexOfValue("de_DE")));
        assertEquals("€ German (Germany)", currency.getSummary());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The German form may separate amount and euro sign with a non-breaking space, and it is
        // replaced so the expected text can use a plain one.
        assertEquals("45,00 €", text(trackerRow(again, "Design"), R.id.cost).replace('\u00a0', ' '));

        choose(settings, 1, currency.findIndexOfValue("ja_JP"));
        again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The yen has no minor unit, so 45 shows with no decimals.
        assertEquals("￥45", text(trackerRow(again, "Design"), R.id.cost));
    }

    @Test
    public void openEditorAndOvertimeSwitchesDriveTheStopAndTheService() {
        ListView settings = openSettings();
        // Positions 2 and 3 are the open-editor and overtime switches. Position 2 reads unchecked
        // after its tap, so it started checked.
        tap(settings, 2);
        tap(settings, 3);
        assertFalse(((android.preference.CheckBoxPreference) pref(settings, 2)).isChecked());

        shadowOf(main).clearNextStartedActivities();
        tapTask(main, "Design");
        ServiceController<NotifyService> service = startedService();
        // With both switches off, the started service is expected to stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        new TrackerQueries().updateStartTime(earlierToday(), DESIGN);
        stopFromNotification(DESIGN);
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        // The stop saved directly, so there are now the seeded job plus this one.
        assertEquals(2, jobs().size());

        tap(settings, 2);
        tap(settings, 3);
        tapTask(main, "Code");
        service = startedService();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // With the switches back on, the service keeps running and holds a refresh timer, which is
        // read by reflection.
        assertNotNull(ReflectionHelpers.getField(service.get(), "refreshTimer"));
        // The service is ended before the stop is sent.
        service.destroy();
        new TrackerQueries().updateStartTime(earlierToday(), CODE);
        stopFromNotification(CODE);
        assertEquals(JobActivity.class.getName(),
                shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Still two jobs: with the editor on, the stop only opens JobActivity and saves nothing
        // yet.
        assertEquals(2, jobs().size());
    }

    @Test
    public void copyAndConfirmSwitchesDriveTheTracker() {
        tapTask(main, "Design");
        // By default a new run of DESIGN takes the description wireframes from the seeded job.
        assertEquals("wireframes", trackerDescription(DESIGN));
        tapTask(main, "Design");
        // A second tap on a running task asks for confirmation through StopActivity, started for a
        // result, and the task keeps running meanwhile.
        Intent confirm = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StopActivity.class.getName(), confirm.getComponent().getClassName());
        assertTrue(new TrackerQueries().checkRunningTasks());

        ListView settings = openSettings();
        // After positions 4 and 5 are toggled, a tap stops at once and the next run starts with an
        // empty description.
        tap(settings, 4);
        tap(settings, 5);
        // The start is moved earlier today, so the stop produces a job with a known start.
        new TrackerQueries().updateStartTime(earlierToday(), DESIGN);
        ctx().sendBroadcast(new Intent("update")); // the tracker reloads, as after an edit
        idle();
        // Clears the queue, so the activity read below comes from this tap.
        shadowOf(main).clearNextStartedActivities();
        tapTask(main, "Design");
        assertFalse(new TrackerQueries().checkRunningTasks());
        assertEquals(JobActivity.class.getName(),
                shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        tapTask(main, "Design");
        assertTrue(new TrackerQueries().checkRunningTasks());
        assertEquals("", trackerDescription(DESIGN));
    }

    private ListView openSettings() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        // The drawer only fires the intent, so the Settings activity is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // The settings UI is a framework PreferenceFragment placed in android.R.id.content, and
        // its list view holds one row per preference in screen order.
        PreferenceFragment shown = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return shown.getView().findViewById(android.R.id.list);
    }

    private static Preference pref(ListView settings, int position) {
        // The adapter item at a position is the Preference itself.
        return (Preference) settings.getAdapter().getItem(position);
    }

    private static void tap(ListView settings, int position) {
        // performItemClick with a null view still routes the click to the preference at that
        // position.
        settings.performItemClick(null, position, position);
        idle();
    }

    /** Taps a list setting and picks an entry in its dialog; returns the stored value. */
    private static String choose(ListView settings, int position, int entry) {
        tap(settings, position);
        // The dialog the preference opened is the latest one, and clicking an entry stores that
        // entry's value.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        idle();
        return ((ListPreference) pref(settings, position)).getValue();
    }

    private ServiceController<NotifyService> startedService() {
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
        // The service is built from the intent the app sent, so it starts with the same extras.
        return Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1);
    }

    private static void stopFromNotification(long task) {
        NotificationManager manager = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification((int) task);
        // Sends the notification's stop intent as a broadcast, as pressing its button does.
        ctx().sendBroadcast(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        idle();
    }
}
