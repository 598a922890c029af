package com.nortaria.timetracker.nortaria.bottomsheet;

import android.content.Context;

import com.nortaria.timetracker.nortaria.NamedEntry;

/**
 * Carries the NamedEntry it was opened for. That entry is null until setEntry is called.
 */
public class BottomSheet extends android.support.design.widget.a_2 {
    private NamedEntry entry;

    public BottomSheet(Context context) {
        super(context);
    }

    public void setEntry(NamedEntry entry) {
        this.entry = entry;
    }

    public NamedEntry getEntry() {
        return entry;
    }
}
