package com.google.android.gms.internal;

/**
 * Stand-in for the Mobile Ads internal marker annotation that mediation/NativeAdMapper carries. It
 * has no members.
 */
public @interface bbh {
}
