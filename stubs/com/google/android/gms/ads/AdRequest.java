package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads AdRequest. It carries nothing; Builder.build() makes one.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
