package com.nortaria.timetracker.pricing;

import com.nortaria.timetracker.nortaria.NamedEntry;

/**
 * One price row with the joined client, project and task names. The billable flags of the
 * project and the task are set apart from the constructor and stay false until set.
 */
public class Price extends NamedEntry {
    private long clientId, projectId, taskId;
    private float rate;
    private String clientName, projectName, taskName;
    private boolean billable, taskBillable;

    /**
     * A new price; the id stays 0 until the row is stored.
     */
    public Price(long clientId, long projectId, long taskId, float rate, String clientName, String projectName, String taskName) {
        this(clientId, projectId, taskId, rate, clientName, projectName, taskName, 0);
    }

    public Price(long clientId, long projectId, long taskId, float rate, String clientName, String projectName, String taskName, long id) {
        this.clientId = clientId;
        this.projectId = projectId;
        this.taskId = taskId;
        this.rate = rate;
        this.clientName = clientName;
        this.projectName = projectName;
        this.taskName = taskName;
        this.id = id;
    }

    public long getClientId() {
        return clientId;
    }

    public long getProjectId() {
        return projectId;
    }

    public long getTaskId() {
        return taskId;
    }

    public float getRate() {
        return rate;
    }

    public String getClientName() {
        return clientName;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getTaskName() {
        return taskName;
    }

    /**
     * The project's billable flag, read back through isBillable.
     */
    public void setProjectBillable(boolean billable) {
        this.billable = billable;
    }

    public boolean isBillable() {
        return billable;
    }

    public void setTaskBillable(boolean taskBillable) {
        this.taskBillable = taskBillable;
    }

    public boolean isTaskBillable() {
        return taskBillable;
    }
}
