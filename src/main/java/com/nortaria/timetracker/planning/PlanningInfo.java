package com.nortaria.timetracker.planning;

import com.nortaria.timetracker.nortaria.NamedEntry;

/**
 * One plan row with the joined client, project and task names. Reports also use it to hold the
 * current filter. The plan is in minutes; period is 0 all, 1 day, 2 week, 3 month.
 */
public class PlanningInfo extends NamedEntry {
    private long clientId, projectId, taskId, plan;
    private int period;
    private String clientName, projectName, taskName;

    public PlanningInfo(long clientId, long projectId, long taskId, long plan, int period,
                        String clientName, String projectName, String taskName, long id) {
        this.clientId = clientId;
        this.projectId = projectId;
        this.taskId = taskId;
        this.plan = plan;
        this.period = period;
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

    public long getPlan() {
        return plan;
    }

    public int getPeriod() {
        return period;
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
}
