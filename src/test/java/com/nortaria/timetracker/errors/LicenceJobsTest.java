/*
 * Covers the licence paths: buying editions on the upgrade screen, how owned editions show in
 * About and lock their buttons, the trial's day arithmetic in BillingHelper, and the interstitial
 * ad gate in front of reports. Static fields on BillingClient and InterstitialAd set what billing
 * reports as owned and whether ad requests fill. A reset before and after each test keeps these
 * from leaking into the next. Trial tests write the install time to preferences and then reload it
 * in BillingHelper. Screens are reached through MainActivity's drawer handler and built from the
 * intents it started.
 */
package com.nortaria.timetracker.errors;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.UpgradeActivity;
import com.nortaria.timetracker.nortaria.AdManager;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;
import com.nortaria.timetracker.nortaria.about.AboutActivity;
import com.nortaria.timetracker.nortaria.remove_ads.RemoveAdsActivity;
import com.nortaria.timetracker.reports.report_jobs.ReportJobsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editions, purchases, the trial and ads. Billing answers unpaid; only this test sets SKUs owned. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {

    /**
     * Runs both before and after each test, so owned SKUs, the fill flag or a cached ad left by
     * one test cannot reach the next.
     */
    @Before
    @After
    public void unpaidAndNoAd() throws Exception {
        BillingClient.ownedSkus.clear();
        // With fill off, any ad load gets no ad, so isAdLoaded stays false.
        InterstitialAd.fillRequests = false;
        // AdManager keeps its interstitial in a static field across launches.
        Field ad = AdManager.class.getDeclaredField("interstitialAd");
        // The field is private and static, so it is opened by reflection and set on a null
        // instance. A loaded ad left in it would make the next test see an ad already loaded.
        ad.setAccessible(true);
        ad.set(null, null);
        // AsyncTasks run in line, so a screen's loads end before the next tap.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void buyingFailsAndNothingUnlocks() {
        MainActivity main = start();
        // Opening the upgrade screen through the drawer also checks that the drawer item starts
        // UpgradeActivity.
        ActivityController<UpgradeActivity> upgrade = open(main, R.id.nav_upgrade, UpgradeActivity.class);
        UpgradeActivity screen = upgrade.get();
        assertEquals("Day, Week", text(screen, R.id.periodStandard));
        assertEquals("Day, Week, Month, All time", text(screen, R.id.periodPro));
        // With no store price known, the price reads as not available.
        assertEquals("Price not available", text(screen, R.id.priceStandard));

        // Both purchases fail; no thanks, nothing owned, the buttons stay and About says Free.
        screen.findViewById(R.id.buyStandard).performClick();
        screen.findViewById(R.id.buyPro).performClick();
        settle();
        // Pausing and resuming checks that the buttons and ownership still hold after onResume
        // runs again.
        upgrade.pause().resume();
        // A null latest toast means no toast at all was shown during the test, so no thanks
        // message appeared.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(BillingHelper.isOwned("standard_version"));
        assertFalse(BillingHelper.isOwned("pro_version"));
        assertTrue(screen.findViewById(R.id.buyStandard).isEnabled());
        assertTrue(screen.findViewById(R.id.buyPro).isEnabled());
        assertEquals("Free", text(open(main, R.id.nav_about, AboutActivity.class).get(), R.id.app_fversion));

        // Offline, a purchase only says there is no connection.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, a buy click shows the "simpleDialog" dialog fragment instead,
        // and its "dtext" argument carries the message.
        screen.findViewById(R.id.buyPro).performClick();
        settle();
        DialogFragment message = (DialogFragment) screen.getFragmentManager().findFragmentByTag("simpleDialog");
        assertEquals("No connection to the internet", message.getArguments().getString("dtext"));
    }

    @Test
    public void ownedEditionsShowAndLockTheirButtons() {
        // With only "standard_version" owned: About reads Standard, the standard button is
        // disabled, Pro is still offered, and the drawer's upgrade item stays visible.
        BillingClient.ownedSkus.add("standard_version");
        MainActivity main = start();
        assertEquals("Standard", text(open(main, R.id.nav_about, AboutActivity.class).get(), R.id.app_fversion));
        UpgradeActivity screen = open(main, R.id.nav_upgrade, UpgradeActivity.class).get();
        assertFalse(screen.findViewById(R.id.buyStandard).isEnabled());
        assertTrue(screen.findViewById(R.id.buyPro).isEnabled());
        assertTrue(upgradeItem(main).isVisible());

        // Adding "pro_version" takes effect on a fresh start, since a new MainActivity is built.
        // Then the Pro button is disabled and the upgrade item is hidden.
        BillingClient.ownedSkus.add("pro_version");
        main = start();
        assertEquals("Pro", text(open(main, R.id.nav_about, AboutActivity.class).get(), R.id.app_fversion));
        assertFalse(open(main, R.id.nav_upgrade, UpgradeActivity.class).get().findViewById(R.id.buyPro).isEnabled());
        assertFalse(upgradeItem(main).isVisible());
    }

    @Test
    public void theTrialRunsSevenDaysFromTheInstallDate() {
        // Worked numbers: 3 days back leaves 7 - 3 = 4. Seven days back leaves 0 and is still
        // within the trial. Eight leaves -1 and has expired.
        installedDaysAgo(3);
        assertEquals(4, BillingHelper.getDaysRemaining());
        assertFalse(BillingHelper.isTrialExpired());
        installedDaysAgo(7);
        assertEquals(0, BillingHelper.getDaysRemaining());
        assertFalse(BillingHelper.isTrialExpired());
        installedDaysAgo(8);
        assertEquals(-1, BillingHelper.getDaysRemaining());
        assertTrue(BillingHelper.isTrialExpired());
        // A clock set before the install date counts as expired.
        installedDaysAgo(-2);
        assertTrue(BillingHelper.isTrialExpired());
    }

    @Test
    public void anAdComesBeforeAReportOnlyAfterTheTrialAndWithNothingOwned() {
        // Fill on, so any ad load succeeds unless the app decides not to load one.
        InterstitialAd.fillRequests = true;

        // In the trial the report opens at once.
        installedDaysAgo(3);
        MainActivity main = start();
        // During the trial no ad is loaded at start, and the first report starts directly.
        assertFalse(AdManager.isAdLoaded());
        assertEquals(ReportJobsActivity.class.getName(), tapReport(main).getComponent().getClassName());

        // After the trial the remove-ads screen comes first; watching the ad opens the report.
        installedDaysAgo(10);
        main = start();
        // Ten days back, past the trial, start loads an ad. Tapping a report then starts
        // RemoveAdsActivity for a result instead of the report.
        assertTrue(AdManager.isAdLoaded());
        tapReport(main);
        // tapReport only peeked at the next launch, so the RemoveAds request is still there to
        // take.
        ShadowActivity.IntentForResult toAds = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RemoveAdsActivity.class.getName(), toAds.intent.getComponent().getClassName());
        RemoveAdsActivity ads = Robolectric.buildActivity(RemoveAdsActivity.class, toAds.intent).setup().get();
        // No store price, so no purchase is offered.
        assertEquals(View.GONE, ads.findViewById(R.id.remove_ads_button).getVisibility());
        // Fill is turned off before the ad is watched, so no new ad loads afterwards. isAdLoaded
        // going false then shows the shown ad was used up.
        InterstitialAd.fillRequests = false;
        ads.findViewById(R.id.see_button).performClick();
        assertTrue(ads.isFinishing());
        assertFalse(AdManager.isAdLoaded());
        assertEquals(Activity.RESULT_OK, shadowOf(ads).getResultCode());
        // The OK result handed back to MainActivity makes it start the report the user first asked
        // for.
        shadowOf(main).receiveResult(toAds.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(ReportJobsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The other way out is an upgrade.
        ads = Robolectric.buildActivity(RemoveAdsActivity.class, toAds.intent).setup().get();
        // A second RemoveAds screen from the same intent checks the upgrade button, which starts
        // UpgradeActivity.
        ads.findViewById(R.id.upgrade_button).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(ads).getNextStartedActivity().getComponent().getClassName());

        // Owning remove_ads (set here only) turns the ad off.
        InterstitialAd.fillRequests = true;
        // Owning "remove_ads" keeps the ad from loading even with fill on, so the report opens at
        // once.
        BillingClient.ownedSkus.add("remove_ads");
        main = start();
        assertFalse(AdManager.isAdLoaded());
        assertEquals(ReportJobsActivity.class.getName(), tapReport(main).getComponent().getClassName());
    }

    // --- helpers ---

    private static void installedDaysAgo(int days) {
        // The install time is set the given number of days before now, plus one more hour, so the
        // elapsed time sits a little past whole days. For 3, that is 3 days and 1 hour back, and
        // getDaysRemaining gives 4. A negative count puts the install date in the future.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        c.add(Calendar.HOUR_OF_DAY, -1);
        // The time is written under "onoDatum", the preference that loadInstallDate reads back.
        AppUtils.putLongPref("onoDatum", c.getTimeInMillis());
        // As at the next start of the app.
        BillingHelper.loadInstallDate();
    }

    private static MainActivity start() {
        // Each call builds a new MainActivity, so ownership and ad state are read afresh. settle()
        // lets its start-up loads finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    private static <T extends Activity> ActivityController<T> open(MainActivity main, int navItem, Class<T> screen) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer's handler with the menu item directly, skipping the drawer's open and
        // close animation.
        main.onNavigationItemSelected(nav.getMenu().findItem(navItem));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The target screen is built from the same intent MainActivity started, so it gets its
        // extras.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    private static android.view.MenuItem upgradeItem(MainActivity main) {
        // The drawer's upgrade item; its visibility follows the owned editions.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upgrade);
    }

    /** Opens Reports from the drawer and taps its first report; returns what was started. */
    private static Intent tapReport(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_reports));
        settle();
        // The reports list gets an exact 1080 by 2000 layout. Before layout,
        // findViewHolderForAdapterPosition returns null and the tap would fail.
        RecyclerView rv = main.findViewById(R.id.reports_rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.swipable_content).performClick();
        settle();
        // Peek leaves the launch in the queue, so a caller can still take it as a for-result
        // request.
        return shadowOf(main).peekNextStartedActivity();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static void settle() {
        // Ten steps of 20 ms move the main looper on 200 ms in all, enough for posted and
        // short-delayed work after a tap.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
