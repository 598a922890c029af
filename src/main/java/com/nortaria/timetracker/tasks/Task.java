/*
 * Holds one task's data for the task list: name and id are inherited fields, the rest belong to
 * this class. Either constructor builds the object; afterwards only the project id, the completion
 * flag and the sort position can be changed.
 */
package com.nortaria.timetracker.tasks;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class Task extends NamedEntry {

    private long projectId;
    private int color;
    private boolean billable;
    private boolean completed;
    private String notes;
    private String tag;
    private long sortId;

    /**
     * Used for tasks not yet stored: neither id nor sortId is assigned here, so sortId stays 0.
     */
    public Task(String name, long projectId, boolean billable, int color, boolean completed, String notes, String tag){
        this.name = name;
        this.projectId = projectId;
        this.billable = billable;
        this.color = color;
        this.completed = completed;
        this.notes = notes;
        this.tag = tag;
    }

    /**
     * Used for stored rows, where id identifies the row and sortId gives its place in the manual
     * order that drag moves change.
     */
    public Task(String name, long projectId, boolean billable, int color, boolean completed, String notes, String tag, long id, long sortId){
        this.name = name;
        this.projectId = projectId;
        this.billable = billable;
        this.color = color;
        this.completed = completed;
        this.notes = notes;
        this.tag = tag;
        this.id = id;
        this.sortId = sortId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }
    public long getProjectId(){return this.projectId;}

    public int getColor() {
        return this.color;
    }

    public boolean isBillable(){return this.billable;}

    public boolean isCompleted() { return this.completed; }

    public long getSortId() { return this.sortId;}

    public void setCompleted(boolean completed){ this.completed = completed;}

    public void setSortId(long sortId){ this.sortId = sortId;}

}
