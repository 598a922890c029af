package com.nortaria.timetracker.nortaria.a;

public interface TrackerCallback {
    /**
     * item is typed Object, so implementers cast it themselves.
     */
    void onItemRemoved(Object item, long id);
    void onToggled(long id, boolean state);
    void onIntervalSet(long id, long start, long stop, long time);
}
