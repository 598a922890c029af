package com.appcoins.sdk.billing.helpers;

import android.content.Context;

/**
 * Stand-in for the AppCoins wallet helper. It keeps the application context it is given; no
 * AppCoins wallet can be installed here, so hasWalletInstalled is always false.
 */
public class WalletUtils {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static boolean hasWalletInstalled() {
        return false;
    }
}
