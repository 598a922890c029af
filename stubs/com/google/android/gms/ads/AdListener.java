package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads AdListener. Every callback is empty here. The stand-in
 * InterstitialAd calls onAdClosed when a shown ad is closed, onAdOpened when it is opened and
 * onAdLoaded when a request is filled.
 */
public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
