package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads video controller, under the short name that
 * mediation/f.java stores and returns. No member is called on it.
 */
public final class j {
}
