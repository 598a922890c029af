/*
 * Drives the main screen's navigation drawer: the activity is built, the first fragment shown is
 * checked, and then each drawer item is passed to onNavigationItemSelected in turn. Items in the
 * first table must swap the fragment in the container, so the main looper is idled after each
 * selection before the container is read. Items in the second table must start an activity
 * instead, which is read from the shadow's queue of started intents.
 */
package com.nortaria.timetracker;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.nortaria.timetracker.clients.ClientsFragment;
import com.nortaria.timetracker.help.HelpActivity;
import com.nortaria.timetracker.jobs.JobsFragment;
import com.nortaria.timetracker.nortaria.about.AboutActivity;
import com.nortaria.timetracker.nortaria.apps.AppsActivity;
import com.nortaria.timetracker.nortaria.backups.BackupsActivity;
import com.nortaria.timetracker.payments.PaymentsFragment;
import com.nortaria.timetracker.planning.PlanningFragment;
import com.nortaria.timetracker.pricing.PricingFragment;
import com.nortaria.timetracker.projects.ProjectsFragment;
import com.nortaria.timetracker.reports.ReportsFragment;
import com.nortaria.timetracker.tracker.TrackerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    @Test
    public void startsOnTheTrackerAndEachDrawerItemOpensItsScreen() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // loads end before the next tap
        // setup() takes the activity through create, start and resume, and idling the main looper
        // afterwards lets work posted during those steps finish before the container is checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrackerFragment.class, shown(main).getClass());

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Pairs of menu item id and the fragment class expected in the container. The tracker
        // comes last, so the loop also shows the drawer returning to the start screen after seven
        // other screens.
        Object[][] fragments = {
                {R.id.nav_clients, ClientsFragment.class}, {R.id.nav_projects, ProjectsFragment.class},
                {R.id.nav_jobs, JobsFragment.class}, {R.id.nav_pricing, PricingFragment.class},
                {R.id.nav_planning, PlanningFragment.class}, {R.id.nav_reports, ReportsFragment.class},
                {R.id.nav_payments, PaymentsFragment.class}, {R.id.nav_tracker, TrackerFragment.class}};
        for (Object[] f : fragments) {
            // The Integer cast undoes the autoboxing of the R.id int stored in the Object array.
            main.onNavigationItemSelected(menu.findItem((Integer) f[0]));
            // Idling applies whatever the selection posted, so the container reflects this item
            // rather than the previous one.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(f[1], shown(main).getClass());
        }

        Object[][] activities = {
                {R.id.nav_settings, SettingsActivity.class}, {R.id.nav_backups, BackupsActivity.class},
                {R.id.nav_about, AboutActivity.class}, {R.id.nav_upgrade, UpgradeActivity.class},
                {R.id.nav_help, HelpActivity.class}, {R.id.nav_apps, AppsActivity.class}};
        for (Object[] a : activities) {
            main.onNavigationItemSelected(menu.findItem((Integer) a[0]));
            // getNextStartedActivity removes the intent it returns, so each pass compares only
            // against the intent that this item started.
            assertEquals(((Class<?>) a[1]).getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Null when no fragment is attached to fragment_container.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
