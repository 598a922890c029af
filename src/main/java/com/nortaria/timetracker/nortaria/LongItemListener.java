package com.nortaria.timetracker.nortaria;

public interface LongItemListener {
    /**
     * Reports a chosen entry together with its id.
     */
    void onItemPicked(long id, NamedEntry entry);
}
