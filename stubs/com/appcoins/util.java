package com.appcoins;

import android.app.Activity;
import android.app.Application;

/**
 * Stand-in for the AppCoins proof-of-attention helper. No AppCoins wallet can be installed here,
 * so there is nothing to start.
 */
public class util {
    public static void startPOA(Application application, Activity activity) {
    }
}
