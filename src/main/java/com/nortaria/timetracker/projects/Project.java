package com.nortaria.timetracker.projects;

import com.nortaria.timetracker.nortaria.NamedEntry;

/**
 * Holds one project; task counts and job stats are set apart from the constructor and stay 0 until
 * setTaskCounts or setStats is called.
 */
public class Project extends NamedEntry {
    private long clientId, duration, startDate, endDate, taskCount, activeTaskCount, completedTaskCount, sortId;
    private int color;
    private float cost;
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
     * Replaces the total, active and completed task counts together.
     */
    public void setTaskCounts(long taskCount, long activeTaskCount, long completedTaskCount) {
        this.taskCount = taskCount;
        this.activeTaskCount = activeTaskCount;
        this.completedTaskCount = completedTaskCount;
    }

    /**
     * Replaces the end date, start date, duration and cost of the project's jobs together.
     */
    public void setStats(long endDate, long startDate, long duration, float cost) {
        this.endDate = endDate;
        this.startDate = startDate;
        this.duration = duration;
        this.cost = cost;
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
    public long getDuration() {return duration;}
    public float getCost() {return cost; }
    public long getStartDate() {return startDate; }
    public long getEndDate() {return endDate; }
    public long getTaskCount() {return taskCount;}
    public long getActiveTaskCount() {return activeTaskCount;}
    public long getCompletedTaskCount() {return completedTaskCount;}
}
