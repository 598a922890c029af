package com.nortaria.timetracker.nortaria.a;

public interface TrackerCallback {
    /**
     * holder is typed Object, so implementers cast it themselves.
     */
    void onItemBound(Object holder, long taskId);
    void onToggled(long id, boolean state);
    void onIntervalSet(long id, long start, long stop, long time);
}
