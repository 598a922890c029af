package com.google.android.gms.ads.mediation;

import com.google.android.gms.internal.amy;

/**
 * Interface for classes that provides {@link amy}.
 */
public interface l {
    /**
     * Return an amy
     */
    amy getVideoController();
}
