/*
 * Callback through which a support dialog fragment hands itself back to its host.
 */
package com.nortaria.timetracker.nortaria;

public interface FragmentCallback {
    void onFragmentCallback(android.support.v4.app.DialogFragment fragment);
}
