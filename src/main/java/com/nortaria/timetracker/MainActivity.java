/*
 * Main screen: a toolbar, an optional navigation drawer and a fragment container. Drawer entries
 * either start separate activities or set selectedNavItem and call showSelectedFragment, which
 * swaps the matching fragment into the container. onCreate also sets up billing with two product
 * ids, uses launch counters to pick at most one startup dialog or the rating screen, and creates
 * ads. Billing callbacks hide the upgrade entry once the pro product is owned and load the ad.
 * Every drawer call is guarded by hasDrawer, because the inflated layout may have no drawer.
 */
package com.nortaria.timetracker;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;
import com.nortaria.timetracker.clients.ClientsFragment;
import com.nortaria.timetracker.help.HelpActivity;
import com.nortaria.timetracker.jobs.JobsFragment;
import com.nortaria.timetracker.payments.PaymentsFragment;
import com.nortaria.timetracker.planning.PlanningFragment;
import com.nortaria.timetracker.pricing.PricingFragment;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.AdManager;
import com.nortaria.timetracker.nortaria.BillingHelper;
import com.nortaria.timetracker.nortaria.about.AboutActivity;
import com.nortaria.timetracker.nortaria.apps.AppsActivity;
import com.nortaria.timetracker.nortaria.backups.BackupsActivity;
import com.nortaria.timetracker.nortaria.rate.RateActivity;
import com.nortaria.timetracker.projects.ProjectsFragment;
import com.nortaria.timetracker.reports.ReportsFragment;
import com.nortaria.timetracker.tracker.TrackerFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, BillingHelper.BillingUpdateListener {

    /**
     * Assigned only when the layout contains a drawer; otherwise both stay null.
     */
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;

	/**
	 * Menu item id of the page to show; 0 matches no page in showSelectedFragment.
	 */
	int selectedNavItem = 0;
	boolean hasDrawer = false;

    /**
     * Replaces whatever fragment is in the container. Exceptions from the transaction, such as a
     * commit after the state was saved, are logged and swallowed, so navigation cannot crash the
     * activity.
     */
    private void showFragment(Fragment fragment) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        } catch (Exception ex) {
            AppUtils.logError("MainActivity.InsertFragment", ex);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

	    switch (id) {
		    case R.id.nav_settings:
		    {
			    try {
				    startActivityForResult(new Intent(this, SettingsActivity.class), 0);
			    } catch (Exception ex) {
				    AppUtils.logError("MainActivity.onNavigationItemSelected1", ex);
			    }
			    if(hasDrawer)
				    ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		    }
		    break;
		    case R.id.nav_backups:
		    {
			    try {
                    startActivityForResult(new Intent(this, BackupsActivity.class), 0);
			    } catch (Exception ex) {
				    AppUtils.logError("MainActivity.onNavigationItemSelected2", ex);
			    }
			    if(hasDrawer)
				    ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		    }
		    break;
		    case R.id.nav_about:
		    {
			    try {
				    startActivityForResult(new Intent(this, AboutActivity.class), 0);
			    } catch (Exception ex) {
				    AppUtils.logError("MainActivity.onNavigationItemSelected3", ex);
			    }
			    if(hasDrawer)
				    ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		    }
		    break;
		    case R.id.nav_upgrade:
		    {
			    try {
				    startActivityForResult(new Intent(this, UpgradeActivity.class), 0);
			    } catch (Exception ex) {
				    AppUtils.logError("MainActivity.onNavigationItemSelected4", ex);
			    }
			    if(hasDrawer)
				    ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		    }
		    break;
		    case R.id.nav_help:
		    {
			    try {
				    startActivityForResult(new Intent(this, HelpActivity.class),0);
			    } catch (Exception ex) {
				    AppUtils.logError("MainActivity.onNavigationItemSelected3", ex);
			    }
			    if (hasDrawer)
				    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		    }
		    break;
		    case R.id.nav_apps:
		    {
			    try {
				    // Started with startActivity rather than startActivityForResult, unlike the
				    // other entries.
				    startActivity(new Intent(this, AppsActivity.class));
			    } catch (Exception ex) {
				    AppUtils.logError("MainActivity.onNavigationItemSelected4", ex);
			    }
			    if(hasDrawer)
				    ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		    }
		    break;
		    // An id that matches no branch of showSelectedFragment shows nothing new, but the
		    // drawer still closes.
		    default:
			    selectedNavItem = id;
			    showSelectedFragment();
		    break;
	    }

        return true;
    }

    @Override
    public void onBillingUpdated() {
        if(BillingHelper.isOwned("pro_version")) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Menu menu = navigationView.getMenu();
            MenuItem upgradeItem = menu.findItem(R.id.nav_upgrade);
            // Guards against a menu that has no upgrade entry.
            if (upgradeItem != null) {
                upgradeItem.setVisible(false);
            }
        }

        AdManager.loadAd();
    }

    /**
     * Calls util.startPOA only when WalletUtils reports a wallet installed.
     */
    public void launchPOA() {
        if(WalletUtils.hasWalletInstalled())
            util.startPOA(this.getApplication(), this);
    }

    /**
     * Builds a new fragment instance on every call, so the page starts from scratch. An unknown id
     * leaves the current fragment in place.
     */
    void showSelectedFragment() {
        if(selectedNavItem == R.id.nav_clients) {
            showFragment(new ClientsFragment());
        } else if(selectedNavItem == R.id.nav_tracker) {
            showFragment(new TrackerFragment());
        } else if(selectedNavItem == R.id.nav_projects) {
            showFragment(new ProjectsFragment());
        } else if(selectedNavItem == R.id.nav_jobs) {
            showFragment(new JobsFragment());
        } else if(selectedNavItem == R.id.nav_pricing) {
            showFragment(new PricingFragment());
        } else if(selectedNavItem == R.id.nav_planning) {
            showFragment(new PlanningFragment());
        } else if (selectedNavItem == R.id.nav_reports) {
            showFragment(new ReportsFragment());
        } else if (selectedNavItem == R.id.nav_payments) {
	        showFragment(new PaymentsFragment());
        }

	    // hide drawer after menu item clicked
	    if (hasDrawer) {
		    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
	    }
    }

    @Override
    public void onBackPressed() {
	    // Back closes an open drawer first. Only with the drawer closed or absent does the default
	    // back handling run.
	    if (hasDrawer) {
		    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START))
                drawer.closeDrawer(Gravity.START);
            else
                super.onBackPressed();
	    } else {
		    super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, so WalletUtils already holds the application context when launchPOA queries
        // it.
        setApplicationContextSDK();
        launchPOA();

        // The theme has to be set before super.onCreate and setContentView for the inflated views
        // to use it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // With false, the XML defaults are applied only once, so values the user has changed are
        // not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

	    // Whether the inflated layout contains drawer_layout decides hasDrawer. Without it, no
	    // toggle is created.
	    hasDrawer = (findViewById(R.id.drawer_layout) != null);
	    if (hasDrawer) {
		    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		    drawerToggle = new ActionBarDrawerToggle(this,
				    drawerLayout,
				    toolbar,
				    R.string.navigation_drawer_open,
				    R.string.navigation_drawer_close
		    );
		    // The toggle listens to the drawer, and syncState makes the toolbar icon match the
		    // drawer's current open state.
		    drawerLayout.setDrawerListener(drawerToggle);
		    drawerToggle.syncState();
	    }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only a fresh start shows the tracker page. On recreation, onRestoreInstanceState picks
        // the page instead.
        if (savedInstanceState == null) {
            selectedNavItem = R.id.nav_tracker;
            showSelectedFragment();
        }

        // The code treats a returned value of 1 as the first launch.
        int launches = AppUtils.incrementLaunchCount();

        // billing setup
        String base64EncodedPublicKey = AppUtils.getStringResource(R.string.basek) + "y9XBKHKAMmQVriXUpL/Wz1SRGxB/mcW67ei6iCIiey7/15UGZI5yyozXSxWY6GKlVPu6rp7h4NggdNoowt2scblRu/Okzbnq0UH+2UyiLNR5kaBgM6VC6G07EbDVfeSFeWwnUD0dS5ovZP2TtdeuvOW//WksCvmm1FEuzilFDn7Gdy9Fp3p3PWFWMaDzIe1Gu0winyQYz74VUb1qp+mIKUsfashHCb0Q4GPFS/IIruVkOE7eVRfSwL1IkMNZk1wKcg8Cf7p3wwIDAQAB";

        // "pro_version" is the product that onBillingUpdated checks.
        ArrayList<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add("standard_version");
        additionalSkuList.add("pro_version");

        // The helper holds this activity as its listener and is released by BillingHelper.destroy
        // in onDestroy.
        BillingHelper.init(base64EncodedPublicKey, this, additionalSkuList, true);

        // Records the current version on the first launch, so a new install skips the what's-new
        // dialog. Example: the pref becomes 218, and 218 > 218 is false.
        if(launches == 1)
            AppUtils.putIntPref("appVersion", 218);

        // A stored version below 218 shows the what's-new dialog once, because the pref is raised
        // first. Example: stored 217 shows the dialog and becomes 218.
        if(218 > AppUtils.getIntPref("appVersion")) {
            AppUtils.putIntPref("appVersion", 218);
            String versionText = AppUtils.getStringResource(R.string.app_version) + ". 2.18" + "\n\n";
            AppUtils.showSimpleDialog(this, AppUtils.getStringResource(R.string.whatsnew),
                    versionText + AppUtils.getStringResource(R.string.whatsnew_text));
        } else {
            // At most one prompt per launch. The site dialog shows when the gtweb counter, which
            // counts only launches reaching this branch, hits 1, 10, 30, 50 or 80. Otherwise a
            // hint shows on launch 5, or the rating screen on launch 21. The site dialog wins when
            // both counters match.
            int gtwebCount = AppUtils.incrementCounter("gtweb");
            if(gtwebCount == 1 || gtwebCount == 10 || gtwebCount == 30 || gtwebCount == 50 ||
                    gtwebCount == 80) {
                AppUtils.showGoToSiteDialog(this, AppUtils.getStringResource(R.string.new_app),
                        AppUtils.getStringResource(R.string.app_gt_name) + "\n\n" + "https://otherapp.example");
            } else if(launches == 5) {
                AppUtils.showSimpleDialog(this, AppUtils.getStringResource(R.string.hint),
                        AppUtils.getStringResource(R.string.help_widget));
            } else if(launches == 21) {
                // A failure to start the rating screen is logged and does not abort onCreate.
                try {
                    Intent rateIntent = new Intent(this, RateActivity.class);
                    startActivity(rateIntent);
                } catch (Exception ex) {
                    AppUtils.logError("MainActivity.onCreate", ex);
                }
            }
        }

        // init ad units
        AdManager.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Created after initialize; the actual load happens in onBillingUpdated.
        AdManager.createAd(this, "ca-app-pub-0000000000000000/0000000000");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing helper registered in onCreate.
        BillingHelper.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action is consumed without doing anything.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Re-runs showSelectedFragment with the stored id. An id of 0 matches no page, so the
        // container keeps whatever fragment the fragment manager restored.
        if (savedInstanceState.containsKey("SelectedNavMenuItem")) {
            selectedNavItem = savedInstanceState.getInt("SelectedNavMenuItem", 0);
            showSelectedFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the key that onRestoreInstanceState checks for.
        outState.putInt("SelectedNavMenuItem", 0);
    }

    /**
     * Gives WalletUtils the application context from the activity as well.
     */
    public void setApplicationContextSDK() {
        WalletUtils.setContext(this.getApplicationContext());
    }
}
