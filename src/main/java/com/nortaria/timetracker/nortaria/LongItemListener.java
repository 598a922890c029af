package com.nortaria.timetracker.nortaria;

public interface LongItemListener {
    /**
     * Reports a chosen entry together with a long index.
     */
    void onItemSelected2(long index, NamedEntry entry);
}
