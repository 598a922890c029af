/*
 * Holds one payment row's values, set once by the constructor and only read afterwards through
 * getters. PaymentAdapter reads the names, date, duration, cost and color to draw each row, and
 * passes the whole item to its click listener and deleter.
 */
package com.nortaria.timetracker.payments;

import com.nortaria.timetracker.nortaria.NamedEntry;

/**
 * List row for a payment: client, project and task ids and names, date, notes, the task's color,
 * the duration in minutes and the cost, in constructor order.
 */
public class PaymentItem extends NamedEntry {
    private long clientId;
    private String clientName;
    private long projectId;
    private String projectName;
    private long taskId;
    private String taskName;
    private long docDate;
    private String notes;
    /**
     * Packed ARGB color int; PaymentAdapter passes it straight to setBackgroundColor for the row's
     * color strip.
     */
    private int color;
    private long duration;
    private float cost;

    public PaymentItem(long id, long clientId, String clientName, long projectId, String projectName, long taskId, String taskName, long docDate, String notes, int color, long duration, float cost) {
        // id is a field inherited from NamedEntry, not declared in this class.
        this.id = id;
        this.clientId = clientId;
        this.clientName = clientName;
        this.projectId = projectId;
        this.projectName = projectName;
        this.taskId = taskId;
        this.taskName = taskName;
        this.docDate = docDate;
        this.notes = notes;
        this.color = color;
        this.duration = duration;
        this.cost = cost;
    }

    public long getClientId() {return clientId;}

    public long getProjectId() {return projectId;}

    public long getTaskId() {return taskId;}

    public String getClientName() {
        return clientName;
    }
    public String getProjectName() {return projectName;}
    public String getTaskName() {return taskName;}
    public int getColor() {return color;}
    public long getDocDate() {return docDate;}
    public long getDuration() {return duration;}
    public float getCost() {return cost;}
    public String getNotes() {return notes;}
}
