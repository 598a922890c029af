package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads InterstitialAd. No ad service can be reached, so a request is never
 * filled by itself and no ad is ever loaded; only a test may set fillRequests so that the next
 * requests are filled.
 */
public class InterstitialAd {
    /**
     * Test hook: when true, loadAd fills the request at once. False in the app.
     */
    public static boolean fillRequests = false;

    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        if (fillRequests && !loaded) {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        }
    }

    /**
     * There is nothing to display, so a loaded ad is used up, opened and closed at once.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
