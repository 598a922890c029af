package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads AdRequest, under the short name the app calls. It carries nothing;
 * a_2 is its Builder and a() builds it.
 */
public class c_2 {
    private c_2() {
    }

    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
