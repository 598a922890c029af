package com.nortaria.timetracker.nortaria.a;

public interface TrackerCallback {
    /**
     * item is typed Object, so implementers cast it themselves.
     */
    void onItemRemoved(Object item, long id);
    void onToggled(long id, boolean state);
    void onItemMoved(long fromId, long fromSortId, long toId, long toSortId);
}
