/*
 * Shows an interstitial ad only to users whose trial has run out and who own none of the three
 * unlocking products, asking BillingHelper for both facts on each call. initialize starts the ads
 * SDK. createAd builds the one shared ad and hooks its close event back to loadAd. loadAd requests
 * content and showAd displays it once it has loaded. createAd must run before loadAd or showAd,
 * since both do nothing while the shared ad is null.
 */
package com.nortaria.timetracker.nortaria;

import android.content.Context;

@SuppressWarnings("unused")
public class AdManager {
    /**
     * Null until createAd runs with the trial expired and no unlocking product owned; every static
     * method here reads it.
     */
    private static com.google.android.gms.ads.InterstitialAd interstitialAd;

    public static void loadAd() {
        if (interstitialAd != null && isAdFree()) return;
        if (interstitialAd != null && BillingHelper.isTrialExpired() && !interstitialAd.isLoaded()) {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().
                    build();
            interstitialAd.loadAd(adRequest);
        }
    }

    public static void initialize(Context context, String adAppID) {
        com.google.android.gms.ads.MobileAds.initialize(context, adAppID);
    }
    
    public static void showAd() {
        if (isAdFree()) return;
        if (BillingHelper.isTrialExpired() && interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();
    }

    public static void createAd(Context context, String adTagID) {
        if (isAdFree()) return;
        if (BillingHelper.isTrialExpired()) {
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
            interstitialAd.setAdUnitId(adTagID);
            // The listener's onAdClosed callback asks loadAd for another ad.
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });
        }
    }

    public static boolean isAdLoaded() {
        return interstitialAd != null && !isAdFree() && BillingHelper.isTrialExpired() && interstitialAd.isLoaded();
    }

    /**
     * isOwned answers false until billing setup finishes, so before then the user is not treated
     * as ad-free.
     */
    private static boolean isAdFree() {
        return BillingHelper.isOwned("standard_version") ||
                BillingHelper.isOwned("pro_version") ||
                BillingHelper.isOwned("remove_ads");
    }
}
