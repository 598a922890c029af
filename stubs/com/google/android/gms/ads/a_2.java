package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads AdListener, under the short name the app calls. Every callback is
 * empty here. The stand-in interstitial (h) calls c() when a shown ad is closed (onAdClosed),
 * a() when it is opened (onAdOpened) and d() when a request is filled (onAdLoaded); b() is
 * onAdLeftApplication and a(int) is onAdFailedToLoad.
 */
public abstract class a_2 {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void a(int errorCode) {
    }
}
