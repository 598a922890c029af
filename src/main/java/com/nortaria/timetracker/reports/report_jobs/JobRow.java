/*
 * Holds one row of the jobs report: name, duration, amount, row type, color and hidden flag, plus
 * a Long-to-Long extras map created empty for each row. Only amount and duration can change after
 * construction, which lets a totals row be added first and filled in later.
 */
package com.nortaria.timetracker.reports.report_jobs;

import com.nortaria.timetracker.nortaria.NamedEntry;

import java.util.HashMap;

public class JobRow extends NamedEntry {
    private long duration;
    private float amount;
    /**
     * Row kind: the activity adds 4 as its title row and 5 as its totals row, and sums rows of
     * type 3 or 1.
     */
    private int type;
    private int color;
    private boolean hidden;
    private HashMap<Long, Long> extras;

    public JobRow (String name, long duration, float amount, int type, int color, boolean hidden) {
        this.name = name;
        this.duration = duration;
        this.amount = amount;
        this.type = type;
        this.color = color;
        this.hidden = hidden;
        extras = new HashMap<Long, Long>();
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public HashMap<Long, Long> getExtras() {
        return extras;
    }

    public long getDuration() {
        return duration;
    }

    public float getAmount() {
        return amount;
    }

    public int getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public boolean isHidden() {
        return hidden;
    }
}
