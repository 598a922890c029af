package com.nortaria.timetracker.nortaria;

public interface IndexedItemListener {
    /**
     * actionId is the id of the chosen menu action, or 0 for a plain tap on the row.
     */
    void onIndexedItemSelected(int position, int actionId, NamedEntry entry);
}
