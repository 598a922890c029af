/*
 * Tracks which in-app products the user owns and how much of a seven-day trial is left, all in
 * static state. init stores the product list and starts the billing client; once setup succeeds it
 * calls refreshInventory, whose callback rebuilds the ownership map and notifies the activity
 * passed to init. isOwned and getSkuDetails read those maps and answer false or null until setup
 * has succeeded. purchase launches the buy flow and refreshes again on success. The trial checks
 * rest on installDate, which loadInstallDate fills.
 */
package com.nortaria.timetracker.nortaria;

import android.app.Activity;
import android.widget.Toast;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.errors.BillingClient;
import com.nortaria.timetracker.errors.ErrorDetails;
import com.nortaria.timetracker.errors.Inventory;
import com.nortaria.timetracker.errors.Purchase;
import com.nortaria.timetracker.errors.SkuDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class BillingHelper {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private final static long oneDay = 86400000;
    private static boolean billingReady = false;
    private static BillingClient billingClient;
    private static ArrayList<String> ownedSkus;
    private static Map<String, Boolean> ownedMap;
    private static Map<String, SkuDetails> skuDetailsMap;
    private static Activity activity;
    static BillingUpdateListener updateListener;
    private static Activity currentActivity;
    private static long installDate;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void init(String base64RSAKey, Activity appActivity, ArrayList<String> skuArray, boolean removeAds) {
        activity = appActivity;
        // The caller's list is kept by reference and removeAds appends to it; this list also
        // decides which products refreshInventory queries.
        ownedSkus = skuArray;

        if (removeAds) ownedSkus.add("remove_ads");

        ownedMap = new HashMap<>();
        skuDetailsMap = new HashMap<>();
        // appActivity must implement BillingUpdateListener; this cast runs outside the try, so a
        // mismatch throws to the caller.
        updateListener = (BillingUpdateListener) appActivity;

        try {
            billingClient = new BillingClient(activity, base64RSAKey);
            billingClient.startSetup(new BillingClient.SetupListener() {
                @Override
                public void onSetupFinished(ErrorDetails result) {
                    if (!result.isSuccess()) {
                        billingReady = false;
                    } else {
                        billingReady = true;
                        refreshInventory();
                    }
                }
            });
        } catch (Exception e) {
            billingReady = false;
            AppUtils.logError("nortaria_billing.init", e);
        }
    }

    public static void loadInstallDate() {
        // Stored as epoch milliseconds; a value of 0 is treated as the first launch and replaced
        // by the current time.
        installDate = AppUtils.getLongPref("onoDatum");
        if (installDate == 0) {
            installDate = Calendar.getInstance().getTimeInMillis();
            AppUtils.putLongPref("onoDatum", installDate);
        }
    }

    public static void purchase(final String sku, String developerPayload) {
        if (!AppUtils.isOnline()) {
            if (currentActivity != null)
                AppUtils.showSimpleDialog(currentActivity, "", AppUtils.getStringResource(R.string.no_connection));
            return;
        }

        // Returns silently before setup succeeds, unlike the offline case, which shows a dialog.
        if (!billingReady) return;

        final BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseFinished(ErrorDetails result, Purchase purchase) {
                if (result.isFailure()) AppUtils.trackEvent("Purchase failure " + result.getMessage());
                else {
                    AppUtils.trackEvent("Purchase " + purchase.getSku());
                    if (currentActivity != null) {
                        Toast.makeText(currentActivity.getApplicationContext(), AppUtils.getStringResource(R.string.thank_message) + " (" + sku + ")", Toast.LENGTH_LONG).show();
                    }

                    // The listener is told at once here and again when the refreshed inventory
                    // arrives, because refreshInventory's callback also calls it.
                    refreshInventory();
                    updateListener.onBillingUpdated();
                }
            }
        };

        try {
            if (!sku.isEmpty()) {
            }
            billingClient.launchPurchaseFlow(activity, sku, 1001, purchaseListener, developerPayload);
        } catch (Exception e) {
            AppUtils.logError("nortaria_billing.purchase", e);
        }
    }

    public static boolean isOwned(String sku) {
        if (!billingReady || sku.isEmpty()) return false;

        // Products not in the list given to init are never put in the map, so they read as not
        // owned.
        if (ownedMap != null && ownedMap.containsKey(sku))
            //noinspection ConstantConditions
            return ownedMap.get(sku);
        return false;
    }

    // Seven-day trial; a clock set before the install date counts as expired
    public static long getDaysRemaining() {
        // Whole days elapsed, truncated: 3.5 days after install gives 3, so 4 days remain; after 8
        // full days it gives 8 and the result is -1.
        long differenceDates = (Calendar.getInstance().getTimeInMillis() - installDate) / oneDay;
        if (differenceDates < 0) differenceDates = 8;

        return 7 - differenceDates;
    }

    public static SkuDetails getSkuDetails(String sku) {
        if (!billingReady || sku.isEmpty()) return null;

        if (skuDetailsMap != null && skuDetailsMap.containsKey(sku)) return skuDetailsMap.get(sku);
        return null;
    }

    /**
     * Expired only once the result drops below zero, so the day with 0 remaining still counts as
     * trial. Until loadInstallDate runs, installDate is 0, and the time counted from the epoch
     * makes the trial read as expired.
     */
    public static boolean isTrialExpired() {
        return getDaysRemaining() < 0;
    }

    public static void destroy() {
        try {
            // dispose runs only on a client that finished setup and is not already disposed; the
            // reference is dropped either way.
            if (billingClient != null && billingReady)
                if (!billingClient.isDisposed()) billingClient.dispose();
            billingClient = null;
        } catch (Exception e) {
            AppUtils.logError("nortaria_billing.deInit", e);
        }
    }

    public static void refreshInventory() {
        if (!billingReady) return;

        BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
            @Override
            public void onInventoryLoaded(ErrorDetails result, Inventory inv) {
                if (!result.isFailure()) {
                    // Cleared only after a successful query, so a failed refresh keeps the
                    // previous answers; skuDetailsMap is not cleared, only overwritten product by
                    // product.
                    ownedMap.clear();

                    for (String sku : ownedSkus) {
                        ownedMap.put(sku, inv.hasPurchase(sku));
                        if (inv.hasDetails(sku)) skuDetailsMap.put(sku, inv.getSkuDetails(sku));
                    }
                }

                // Runs on failure too, so the activity is notified after each query.
                updateListener.onBillingUpdated();
            }
        };

        try {
            billingClient.queryInventoryAsync(true, ownedSkus, null, inventoryListener);
        } catch (Exception e) {
            AppUtils.logError("nortaria_billing.checkInventory", e);
        }
    }

    public interface BillingUpdateListener {
        void onBillingUpdated();
    }
}
