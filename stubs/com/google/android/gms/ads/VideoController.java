package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads VideoController, which mediation/NativeAdMapper stores and
 * returns. No member is called on it.
 */
public final class VideoController {
}
