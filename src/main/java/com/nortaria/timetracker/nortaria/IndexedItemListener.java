package com.nortaria.timetracker.nortaria;

public interface IndexedItemListener {
    /**
     * Here context is a plain int passed with the index, not a Context.
     */
    void onIndexedItemSelected(int context, int index, NamedEntry entry);
}
