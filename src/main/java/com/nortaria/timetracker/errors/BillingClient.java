package com.nortaria.timetracker.errors;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the store's billing service, which this app cannot reach. It answers "unpaid":
 * setup succeeds, an inventory query succeeds with nothing owned and no product details, and
 * every purchase fails with a null purchase. Each answer is posted to the main looper, never
 * given inside the call. Only test code may make it answer "paid", through ownedSkus.
 */
public class BillingClient {
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    /**
     * SKUs the inventory reports as owned. Empty, and nothing in the app adds to it; tests may.
     */
    static final Set<String> ownedSkus = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    public BillingClient(Context ctx, String base64PublicKey) {
    }

    public void startSetup(final SetupListener l) {
        post(new Runnable() {
            @Override
            public void run() {
                l.onSetupFinished(new ErrorDetails(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public void launchPurchaseFlow(Activity a, String sku, int requestCode, final PurchaseListener l, String payload) {
        post(new Runnable() {
            @Override
            public void run() {
                l.onPurchaseFinished(new ErrorDetails(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, final InventoryListener l) {
        final Inventory inv = new Inventory();
        for (String sku : new ArrayList<>(ownedSkus)) {
            inv.addPurchase(new Purchase(sku));
        }
        post(new Runnable() {
            @Override
            public void run() {
                l.onInventoryLoaded(new ErrorDetails(RESPONSE_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }

    // A client disposed before the answer runs delivers nothing.
    private void post(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) answer.run();
            }
        });
    }

    public interface SetupListener {
        void onSetupFinished(ErrorDetails result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(ErrorDetails result, Purchase purchase);
    }

    public interface InventoryListener {
        void onInventoryLoaded(ErrorDetails result, Inventory inv);
    }
}
