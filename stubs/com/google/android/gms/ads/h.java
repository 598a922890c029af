package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads InterstitialAd, under the short names the app calls:
 * a(String) setAdUnitId, a(a_2) setAdListener, a(c_2) loadAd, a() isLoaded, b() show.
 * No ad service can be reached, so a request is never filled by itself and no ad is ever
 * loaded; only a test may set fillRequests so that the next requests are filled.
 */
public class h {
    /**
     * Test hook: when true, loadAd fills the request at once. False in the app.
     */
    public static boolean fillRequests = false;

    private final Context context;
    private String adUnitId;
    private a_2 listener;
    private boolean loaded;

    public h(Context context) {
        this.context = context;
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public boolean a() {
        return loaded;
    }

    public void a(c_2 request) {
        if (fillRequests && !loaded) {
            loaded = true;
            if (listener != null) listener.d();
        }
    }

    /**
     * There is nothing to display, so a loaded ad is used up, opened and closed at once.
     */
    public void b() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.a();
            listener.c();
        }
    }
}
