/*
 * Holds one row of the trackers table (type, object id, expanded and running flags, start time and
 * description), set once by the constructor with no setters here; TrackerQueries reads these
 * values to insert, update or delete the matching row.
 */
package com.nortaria.timetracker.tracker;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class TrackerEntry extends NamedEntry {

    /**
     * Matches the ttype column; the TrackerQueries joins use 1 for clients, 2 for projects and 3
     * for tasks.
     */
    private int type;
    private long objectId;
    private boolean expanded;
    private boolean running;
    private long startTime;
    private String description;

    public TrackerEntry(int type, long objectId, boolean expanded, boolean running, long startTime, String description) {
        this.type = type;
        this.objectId = objectId;
        this.expanded = expanded;
        this.running = running;
        this.startTime = startTime;
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public long getObjectId() {
        return objectId;
    }

    public boolean isExpanded() {
        return expanded;
    }
    public boolean isRunning() {
        return running;
    }
    public long getStartTime() {return startTime;}
    public String getDescription() {return description;}
}
