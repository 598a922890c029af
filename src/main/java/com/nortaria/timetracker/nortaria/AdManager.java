package com.nortaria.timetracker.nortaria;

import android.content.Context;

@SuppressWarnings("unused")
public class AdManager {
    /**
     * Stays null unless createAd ran while the trial was expired and no ad-free SKU was owned;
     * every other method checks for that.
     */
    private static com.google.android.gms.ads.h interstitialAd;

    public static void loadAd() {
        if (interstitialAd != null && isAdFree()) return;
        if (interstitialAd != null && BillingHelper.isTrialExpired() && !interstitialAd.a()) {
            com.google.android.gms.ads.c_2 adRequest = new com.google.android.gms.ads.c_2.a_2().
                    a();
            interstitialAd.a(adRequest);
        }
    }

    public static void initialize(Context context, String adAppID) {
        com.google.android.gms.ads.MobileAds.initialize(context, adAppID);
    }
    
    public static void showAd() {
        if (isAdFree()) return;
        if (BillingHelper.isTrialExpired() && interstitialAd != null && interstitialAd.a()) interstitialAd.b();
    }

    public static void createAd(Context context, String adTagID) {
        if (isAdFree()) return;
        if (BillingHelper.isTrialExpired()) {
            interstitialAd = new com.google.android.gms.ads.h(context);
            interstitialAd.a(adTagID);
            // The listener's c() callback asks loadAd for another ad.
            interstitialAd.a(new com.google.android.gms.ads.a_2() {
                @Override
                public void c() {
                    loadAd();
                }

                @Override
                public void a() {
                }

                @Override
                public void b() {
                }

                @Override
                public void d() {
                }

                @Override
                public void a(int errorCode) {
                }
            });
        }
    }

    public static boolean isAdLoaded() {
        return interstitialAd != null && !isAdFree() && BillingHelper.isTrialExpired() && interstitialAd.a();
    }

    private static boolean isAdFree() {
        // isOwned returns false until billing setup succeeds, so these SKUs count as not owned
        // until then.
        return BillingHelper.isOwned("standard_version") ||
                BillingHelper.isOwned("pro_version") ||
                BillingHelper.isOwned("remove_ads");
    }
}
