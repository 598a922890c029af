package com.nortaria.timetracker.nortaria.bottomsheet;

import android.content.Context;

import com.nortaria.timetracker.nortaria.NamedEntry;

/**
 * Carries the NamedEntry it was opened for. That entry is null until setItem is called.
 */
public class BottomSheet extends android.support.design.widget.BottomSheetDialog {
    private NamedEntry entry;

    public BottomSheet(Context context) {
        super(context);
    }

    public void setItem(NamedEntry entry) {
        this.entry = entry;
    }

    public NamedEntry getItem() {
        return entry;
    }
}
