package com.google.android.gms.internal;

/**
 * Stand-in for the Mobile Ads internal video-controller type that mediation/l.java returns. No
 * member is called on it.
 */
public class amy {
}
