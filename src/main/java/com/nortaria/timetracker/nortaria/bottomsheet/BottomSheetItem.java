package com.nortaria.timetracker.nortaria.bottomsheet;

/**
 * One entry of a BottomSheet grid: an icon, its label, and the action code the click listener
 * checks.
 */
public class BottomSheetItem {
    private int iconResId;
    private String text;
    private int action;

    public BottomSheetItem(int iconResId, String text, int action) {
        this.iconResId = iconResId;
        this.text = text;
        this.action = action;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getText() {
        return text;
    }

    public int getAction() {
        return action;
    }
}
