/*
 * Carries the task id, last time and period of one notification row for NotificationQueries. The
 * three fields are set once in the constructor and only read afterwards.
 */
package com.nortaria.timetracker.notifications;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class NotificationRecord extends NamedEntry
{
    private long    taskId;
    private long    lastTime;
    private int     period;

    public NotificationRecord(long taskId, long lastTime, int period)
    {
        this.taskId = taskId;
        this.lastTime = lastTime;
        this.period = period;
    }

    public long getTaskId()
    {
        return this.taskId;
    }
    public long getLastTime()
    {
        return this.lastTime;
    }
    public int  getPeriod()
    {
        return this.period;
    }
}
