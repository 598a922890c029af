package com.nortaria.timetracker.projects;

import com.nortaria.timetracker.nortaria.NamedEntry;

/**
 * Holds one project; times, rate and stats are set apart from the constructor and stay 0 until
 * setTaskCounts or setStats is called.
 */
public class Project extends NamedEntry {
    private long clientId, lastTime, firstTime, totalTime, dayTime, weekTime, monthTime, sortId;
    private int color;
    private float rate;
    private String clientName;
    private boolean billable, archived;

    /**
     * Only the identity, client, billing, color, archive and sort fields come through the
     * constructor.
     */
    public Project(String name, long clientId, String clientName, boolean billable, int color, boolean archived, long id, long sortId) {

        this.id = id;
        this.name = name;
        this.clientId = clientId;
        this.clientName = clientName;
        this.billable = billable;
        this.color = color;
        this.archived = archived;
        this.sortId = sortId;
    }

    /**
     * Replaces all three period totals together.
     */
    public void setTaskCounts(long dayTime, long weekTime, long monthTime) {
        this.dayTime = dayTime;
        this.weekTime = weekTime;
        this.monthTime = monthTime;
    }

    /**
     * Replaces the total, first, last and rate values together.
     */
    public void setStats(long totalTime, long firstTime, long lastTime, float rate) {
        this.totalTime = totalTime;
        this.firstTime = firstTime;
        this.lastTime = lastTime;
        this.rate = rate;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setSortId(long sortId) {
        this.sortId = sortId;
    }

    public long getClientId() {return clientId; }
    public int getColor() {return color; }
    public String getClientName() {return clientName;}
    public boolean isBillable() {return billable; }
    public boolean isArchived() {return archived; }
    public long getSortId() {return sortId; }
    public long getLastTime() {return lastTime;}
    public float getRate() {return rate; }
    public long getFirstTime() {return firstTime; }
    public long getTotalTime() {return totalTime; }
    public long getDayTime() {return dayTime;}
    public long getWeekTime() {return weekTime;}
    public long getMonthTime() {return monthTime;}
}
