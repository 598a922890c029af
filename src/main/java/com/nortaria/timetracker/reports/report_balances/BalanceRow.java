/*
 * Holds one line of the balance report: billed and paid hours and amounts for a client, project or
 * task, plus a nesting level, a color and an excluded flag. Remaining hours and amount are not
 * stored; they are worked out on each call as billed minus paid, so the setters change them too.
 */
package com.nortaria.timetracker.reports.report_balances;

import com.nortaria.timetracker.nortaria.NamedEntry;

import java.util.HashMap;

public class BalanceRow extends NamedEntry {

    private long billedHours;
    private float billedAmount;
    private long paidHours;
    private float paidAmount;
    /**
     * Callers set the level: 0 for raw query rows, 1 client, 2 project, 3 task, 4 title and 5
     * totals in the report code.
     */
    private int level = 0;
    private int color;
    private boolean excluded;

    private HashMap<Long,Long> lookup;

    public void setBilledAmount(float billedAmount) {
        this.billedAmount = billedAmount;
    }

    public void setBilledHours(long billedHours) {
        this.billedHours = billedHours;
    }

    public long getBilledHours() {
        return billedHours;
    }

    public void setPaidAmount(float paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setPaidHours(long paidHours) {
        this.paidHours = paidHours;
    }

    public BalanceRow(String name,
                      long billedHours, float billedAmount,
                      long paidHours, float paidAmount, int level, int color, boolean excluded) {
        super();
        // The name goes straight into the field inherited from NamedEntry.
        this.name = name;
        this.billedHours = billedHours;
        this.billedAmount = billedAmount;
        this.paidHours = paidHours;
        this.paidAmount = paidAmount;
        this.level = level;
        this.color = color;
        this.excluded = excluded;
        this.lookup = new HashMap<>();
    }

    public float getBilledAmount() {
        return billedAmount;
    }

    public long getPaidHours() {
        return paidHours;
    }

    public float getPaidAmount() {
        return paidAmount;
    }

    public int getLevel() {
        return level;
    }

    public int getColor() {
        return color;
    }

    public boolean isExcluded() {
        return excluded;
    }

    /**
     * Negative when more was paid than billed. For example, 10 hours billed and 12 paid gives -2.
     */
    public long getHoursRemaining() {
        return billedHours - paidHours;
    }

    /**
     * Float subtraction, so the result can carry rounding error.
     */
    public float getAmountRemaining() {
        return billedAmount - paidAmount;
    }
}
