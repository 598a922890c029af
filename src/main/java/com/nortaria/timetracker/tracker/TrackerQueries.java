/*
 * Reads and writes the trackers table, which keeps per-object display and timing state keyed by a
 * type (1 client, 2 project, 3 task, as the joins show) and an object id. getAllRecords builds the
 * client, project and task tree with period-filtered job totals and plans, and calls
 * getLastDescription once per task. getJob turns a task's tracker row into a Job priced through
 * PriceTable. The update methods change single columns of a task tracker, while add, update and
 * delete work from a TrackerEntry. Each method catches and logs exceptions from its database work,
 * so callers get a default result instead of an exception.
 */
package com.nortaria.timetracker.tracker;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TrackerQueries {

    /**
     * Returns the notes of the task's job with the latest endDate; the empty string is kept when
     * no job row exists or the query throws.
     */
    private String getLastDescription(long taskId) {
        String description = "";
        try {
            String[] args = new String[]{Long.toString(taskId)};
            String query = "select notes as description from jobs where taskId = ?  order by endDate DESC limit 1";
            Cursor cursor = App.openDatabase().rawQuery(query, args);
            if (cursor != null && cursor.moveToFirst())
                description = AppUtils.CursorColumns.getStringColumn(cursor, "description");
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.getLastDescription", e);
        }
        return description;
    }

    /**
     * Builds an unsaved Job from the task's tracker row (ttype 3), taking the start time from the
     * tracker, the client, project and task ids from left joins, and the billable rate from
     * PriceTable for that id set. The remaining constructor arguments are passed as empty strings
     * and zeros. Returns null when the task has no tracker row.
     */
    public Job getJob(long taskId) {
        Job job = null;
        Cursor cursor = null;
        try {
            String[] args = new String[]{Long.toString(taskId)};
            String query = "select tr.starttime, tr.description, c._id as clientId, p._id as projectId , t._id as taskId from trackers as tr " +
                    "left join tasks as t on tr.tobject = t._id " +
                    "left join projects as p on t.projectId = p._id " +
                    "left join clients as c on p.clientId = c._id " +
                    "where tr.ttype = 3 AND tr.tobject=? ";
            cursor = App.openDatabase().rawQuery(query, args);
            // Only the first row is read; any further tracker rows for the same task are ignored.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long startTime = AppUtils.CursorColumns.getLongColumn(cursor, "tr.starttime");
                long currentClientId = AppUtils.CursorColumns.getLongColumn(cursor, "clientId");
                long currentProjectId = AppUtils.CursorColumns.getLongColumn(cursor, "projectId");
                long currentTaskId = AppUtils.CursorColumns.getLongColumn(cursor, "taskId");
                String description = AppUtils.CursorColumns.getStringColumn(cursor, "tr.description");
                // PriceTable receives the full client, project and task id set under these keys.
                Bundle parameters = new Bundle();
                parameters.putLong("clientId", currentClientId);
                parameters.putLong("projectId", currentProjectId);
                parameters.putLong("taskId", currentTaskId);
                float billableRate = new PriceTable().getPrice(parameters);
                job = new Job(currentClientId, "", currentProjectId, "", currentTaskId, "", 0, startTime, 0, 0, billableRate, "", 0, 0);
                // The tracker's saved description becomes the job label, which is why
                // updateDescription matters for later jobs.
                job.setLabel(description);
            }
        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.getJob", e);
            return job;
        }
        // Closing happens in its own try so a close failure is only logged and the job already
        // built is still returned.
        try {
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.getJob", e);
        }
        return job;
    }

    /**
     * Builds the tracker tree, in which each client entry maps to an ordered map of its project
     * entries, and each project entry maps to its task entries followed by a create-task
     * placeholder. LinkedHashMap keeps the SQL order: clients by name, projects and tasks by
     * sortid. Returns null when no client row comes back; if an exception stops the loops
     * part-way, the map built so far is returned.
     */
    public LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>> getAllRecords(Bundle extra) {
        LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>> records = null;
        try {
            // A missing bundle or missing "period" key falls back to 8.
            int period = 8;
            if (extra != null && extra.containsKey("period"))
                period = extra.getInt("period");

            // The period type is bound to plan.period in every query, so plans are matched to the
            // chosen kind of period even when the jobs are not date-filtered.
            int periodType = Formats.periodToType(period);

            // period 8 puts no date filter on the jobs
            String[] periodArgs;
            String jobsFilter;
            // Arguments follow the placeholder order in the SQL text, where the two startDate
            // bounds in the jobs subquery come before plan.period. A filtered period therefore
            // gives [start, end, periodType], and period 8 gives [periodType].
            if (period != 8) {
                periodArgs = new String[3];
                periodArgs[periodArgs.length - 3] = Long.toString(AppUtils.getPeriodStart(period, extra));
                periodArgs[periodArgs.length - 2] = Long.toString(AppUtils.getPeriodEnd(period, extra));
                periodArgs[periodArgs.length - 1] = Integer.toString(periodType);
                jobsFilter = " where (startDate >= ? AND startDate <= ?) ";
            } else {
                periodArgs = new String[1];
                periodArgs[periodArgs.length - 1] = Integer.toString(periodType);
                jobsFilter = "";
            }
            // Sums job duration and cost over the project's open tasks for the chosen period, and
            // plan durations for those tasks; the expanded flag comes from the project's tracker
            // row (ttype 2), and archived projects are skipped.
            String projectQuery = "select p._id as pid, p.name as pname, p.billable as pbillable, p.color as pcolor, tt.expanded as ttexpanded, SUM(j.duration) as jDuration, SUM(j.cost) as jCost" +
                    ", SUM(plan.plan) as planDuration " +
                    " from projects as p " +
                    " left join (select projectId, _id from tasks where completed = 0) as t " +
                    " on t.projectId = p._id " +
                    " left join (select taskId, SUM(duration) as duration, SUM(cost) as cost from jobs " + jobsFilter + " group by taskId ) as j " +
                    " on t._id = j.taskId " +
                    " left join trackers as tt " +
                    " on tt.tobject = p._id AND tt.ttype = 2 " +
                    " left join plans as plan " +
                    " on plan.taskId = t._id " +
                    " AND plan.period=? " +
                    " where p.archived = 0" +
                    " AND  p.clientId = ? " +
                    " group by p._id, p.name, p.billable, p.color " +
                    " order by p.sortid ASC ";
            // Returns one row per open task of a non-archived project, with running, start time
            // and description taken from the task's tracker row (ttype 3).
            String taskQuery = "select t._id as tid, t.name as tname, t.billable as tbillable, t.color as tcolor, tt.running as ttrunning, tt.starttime as ttstarttime, tt.description as descr, SUM(j.duration) as jDuration, SUM(j.cost) as jCost" +
                    ", plan.plan as planDuration " +
                    " from tasks as t " +
                    " left join projects as p " +
                    " on t.projectId = p._id " +
                    " left join (select taskId, SUM(duration) as duration, SUM(cost) as cost from jobs " + jobsFilter + " group by taskId ) as j " +
                    " on t._id = j.taskId " +
                    " left join trackers as tt " +
                    " on tt.tobject = t._id AND tt.ttype = 3 " +
                    " left join plans as plan " +
                    " on plan.taskId = t._id " +
                    " AND plan.period=? " +
                    " where p.archived = 0" +
                    " AND t.completed = 0" +
                    " AND t.projectId = ? " +
                    " group by t._id, t.name, t.billable, t.color " +
                    " order by t.sortid ASC ";
            // Client totals cover all open tasks of the client's projects. Because p.archived is
            // tested in the where clause after a left join, a client with no unarchived project
            // yields no row. This query has no id placeholder, so it takes periodArgs unchanged.
            String query = "select c._id as cid, c.name as cname, c.photoUri as cphotoUri, tt.expanded as ttexpanded, SUM(j.duration) as jDuration, SUM(j.cost) as jCost " +
                    ", SUM(plan.plan) as planDuration " +
                    " from clients as c " +
                    " left join projects as p " +
                    " on c._id = p.clientId " +
                    " left join (select projectId, _id from tasks where completed = 0) as t " +
                    " on p._id = t.projectId " +
                    " left join (select taskId, SUM(duration) as duration, SUM(cost) as cost from jobs " + jobsFilter + " group by taskId ) as j " +
                    " on t._id = j.taskId " +
                    " left join trackers as tt " +
                    " on tt.tobject = c._id AND tt.ttype = 1 " +
                    " left join plans as plan " +
                    " on plan.taskId = t._id " +
                    " AND plan.period=? " +
                    " where p.archived = 0  " +
                    " group by c._id, c.name, c.photoUri " +
                    " order by c.name ASC ";

            // Each client row runs one project query, and each project row runs one task query
            // plus one getLastDescription query per task, while the outer cursors stay open.
            Cursor clients = App.openDatabase().rawQuery(query, periodArgs);
            if (clients != null && clients.moveToFirst()) {
                records = new LinkedHashMap<>();
                do {
                    long currentClientId = AppUtils.CursorColumns.getLongColumn(clients, "cid");
                    String currentClientName = AppUtils.CursorColumns.getStringColumn(clients, "cname");
                    String currentPhotoUri = AppUtils.CursorColumns.getStringColumn(clients, "cphotoUri");
                    boolean currentClientExpanded = AppUtils.CursorColumns.getBooleanColumn(clients, "ttexpanded");
                    // An empty photo URI stays Uri.EMPTY instead of being parsed.
                    Uri uri = Uri.EMPTY;
                    if (!currentPhotoUri.isEmpty())
                        uri = Uri.parse(currentPhotoUri);
                    long currentClientDuration = AppUtils.CursorColumns.getLongColumn(clients, "jDuration");
                    float currentClientCost = AppUtils.CursorColumns.getFloatColumn(clients, "jCost");
                    long currentClientPlanDuration = AppUtils.CursorColumns.getLongColumn(clients, "planDuration");
                    Client currentClient = new Client(currentClientName, uri, currentClientId);
                    // Entry type 1 marks a client, so the project and task slots are null.
                    TimeEntry clientTimeEntry = new TimeEntry(1,
                            currentClient, null, null, currentClientDuration,
                            currentClientCost, currentClientExpanded, false, currentClientPlanDuration, "");
                    LinkedHashMap<TimeEntry, ArrayList<TimeEntry>> projectRecords = new LinkedHashMap<>();
                    // Project and task queries take their parent id as the last placeholder. For
                    // period 8, periodArgs[0] is the period type, giving [periodType, clientId];
                    // otherwise all three period values go ahead of the id, e.g. [start, end,
                    // periodType, 42] for client 42.
                    String[] projectArgs = new String[]{periodArgs[0], Long.toString(currentClientId)};
                    if (period != 8)
                        projectArgs = new String[]{periodArgs[0], periodArgs[1], periodArgs[2], Long.toString(currentClientId)};
                    Cursor projects = App.openDatabase().rawQuery(projectQuery, projectArgs);
                    if (projects != null && projects.moveToFirst()) {
                        do {
                            long currentProjectId = AppUtils.CursorColumns.getLongColumn(projects, "pid");
                            String currentProjectName = AppUtils.CursorColumns.getStringColumn(projects, "pname");
                            boolean currentProjectBillable = AppUtils.CursorColumns.getBooleanColumn(projects, "pbillable");
                            int currentProjectColor = AppUtils.CursorColumns.getIntColumn(projects, "pcolor");
                            boolean currentProjectExpanded = AppUtils.CursorColumns.getBooleanColumn(projects, "ttexpanded");
                            long currentProjectDuration = AppUtils.CursorColumns.getLongColumn(projects, "jDuration");
                            float currentProjectCost = AppUtils.CursorColumns.getFloatColumn(projects, "jCost");
                            long currentProjectPlanDuration = AppUtils.CursorColumns.getLongColumn(projects, "planDuration");
                            Project currentProject = new Project(currentProjectName, currentClientId, currentClientName, currentProjectBillable,
                                    currentProjectColor, false, currentProjectId, 0);
                            TimeEntry projectTimeEntry = new TimeEntry(2, currentClient, currentProject, null,
                                    currentProjectDuration, currentProjectCost, currentProjectExpanded, false, currentProjectPlanDuration, "");

                            // Links the project entry to its client; the second neighbor slot is
                            // null at project level.
                            projectTimeEntry.setNeighbors(clientTimeEntry, null);

                            ArrayList<TimeEntry> taskRecords = new ArrayList<>();
                            // Built like projectArgs, with the project id last.
                            String[] taskArgs = new String[]{periodArgs[0], Long.toString(currentProjectId)};
                            if (period != 8)
                                taskArgs = new String[]{periodArgs[0], periodArgs[1], periodArgs[2], Long.toString(currentProjectId)};
                            Cursor tasks = App.openDatabase().rawQuery(taskQuery, taskArgs);
                            if (tasks != null && tasks.moveToFirst()) {
                                do {
                                    long currentTaskId = AppUtils.CursorColumns.getLongColumn(tasks, "tid");
                                    String currentTaskName = AppUtils.CursorColumns.getStringColumn(tasks, "tname");
                                    boolean currentTaskBillable = AppUtils.CursorColumns.getBooleanColumn(tasks, "tbillable");
                                    int currentTaskColor = AppUtils.CursorColumns.getIntColumn(tasks, "tcolor");
                                    long currentTaskDuration = AppUtils.CursorColumns.getLongColumn(tasks, "jDuration");
                                    float currentTaskCost = AppUtils.CursorColumns.getFloatColumn(tasks, "jCost");
                                    long currentTaskPlanDuration = AppUtils.CursorColumns.getLongColumn(tasks, "planDuration");
                                    boolean currentTaskRunning = AppUtils.CursorColumns.getBooleanColumn(tasks, "ttrunning");
                                    long currentTaskStartTime = AppUtils.CursorColumns.getLongColumn(tasks, "ttstarttime");
                                    String currentTaskDescription = AppUtils.CursorColumns.getStringColumn(tasks, "descr");
                                    Task currentTask = new Task(currentTaskName, currentProjectId, currentTaskBillable, currentTaskColor,
                                            false, currentProjectName, currentClientName, currentTaskId, 0);
                                    TimeEntry taskTimeEntry = new TimeEntry(3, currentClient, currentProject, currentTask,
                                            currentTaskDuration, currentTaskCost, false, currentTaskRunning, currentTaskPlanDuration, currentTaskDescription);
                                    // The tracker start time is kept through setDayStart, and both
                                    // parent entries are linked so the task entry can reach its
                                    // client and project.
                                    taskTimeEntry.setDayStart(currentTaskStartTime);
                                    taskTimeEntry.setNeighbors(clientTimeEntry, projectTimeEntry);
                                    // Replaces the tracker description passed to the constructor
                                    // with the notes of the task's most recently ended job, or the
                                    // empty string if it has none.
                                    taskTimeEntry.setDescription(getLastDescription(currentTaskId));
                                    taskRecords.add(taskTimeEntry);
                                } while (tasks.moveToNext());
                            }

                            // placeholder entry for creating a new task; shows a hint while it is the only one
                            String taskName = AppUtils.getStringResource(R.string.add_new_task);
                            // The hint is chosen only when there is exactly one client row, one
                            // project row and no task rows; counts 1, 1, 0 give add_new_task_hint,
                            // while 2, 1, 0 keep add_new_task.
                            if (clients != null && projects != null && tasks != null)
                                if (clients.getCount() == 1 && projects.getCount() == 1 && tasks.getCount() == 0)
                                    taskName = AppUtils.getStringResource(R.string.add_new_task_hint);
                            // The placeholder uses the fixed task id 32000 with zero duration and
                            // cost. It is appended after the real tasks, so every project's list
                            // ends with it and is never empty.
                            Task createTask = new Task(taskName, currentProjectId, false, 0, false,
                                    currentProjectName, currentClientName, 32000L, 0L);
                            TimeEntry createTaskTimeEntry = new TimeEntry(3, currentClient, currentProject, createTask,
                                    0, 0, false, false, 0, "");
                            // Only the placeholder entry is marked selected here.
                            createTaskTimeEntry.setSelected(true);
                            taskRecords.add(createTaskTimeEntry);
                            projectRecords.put(projectTimeEntry, taskRecords);
                            if (tasks != null)
                                tasks.close();
                        } while (projects.moveToNext());
                    }
                    // The client is stored even if no project row was read, in which case its
                    // project map is empty.
                    records.put(clientTimeEntry, projectRecords);
                    if (projects != null)
                        projects.close();
                } while (clients.moveToNext());
            } // clients != null
            if (clients != null)
                clients.close();
        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.getAllRecords", e);
        }
        return records;
    }

    /**
     * Sets the start time on the task tracker (ttype 3) for this task id; when no such row exists
     * nothing changes, because no row is inserted.
     */
    public void updateStartTime(long startTime, long id) {
        String sql = "update trackers set starttime = ? where ttype = 3 AND tobject=? ";
        try {
            String[] args = new String[]{Long.toString(startTime), Long.toString(id)};

            App.openDatabase().execSQL(sql, args);

        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.updateStartTime", e);
        }
    }

    /**
     * Inserts a tracker row with only type, object id and expanded set; running, start time and
     * description are not written here.
     */
    public void add(TrackerEntry track) {
        ContentValues map = new ContentValues();
        map.put("ttype", track.getType());
        map.put("tobject", track.getObjectId());
        map.put("expanded", track.isExpanded());
        try {
            App.openDatabase().insert("trackers", null, map);
        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.add", e);
        }
    }

    /**
     * Saves the task tracker's description, which getJob later reads as the job label.
     */
    public void updateDescription(String description, long id) {
        String sql = "update trackers set description = ? where ttype = 3 AND tobject=? ";
        try {
            String[] args = new String[]{description, Long.toString(id)};

            App.openDatabase().execSQL(sql, args);

        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.updateDescription", e);
        }
    }

    /**
     * Stores the flag as 1 or 0; checkRunningTasks looks for 1.
     */
    public void updateRunning(boolean running, long id) {
        String sql = "update trackers set running = ? where ttype = 3 AND tobject=? ";
        try {
            int rnum = running ? 1 : 0;
            String[] args = new String[]{Integer.toString(rnum), Long.toString(id)};

            App.openDatabase().execSQL(sql, args);

        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.updateRunning", e);
        }
    }

    /**
     * Returns true when at least one open task in an unarchived project has its task tracker
     * marked running; the tt.running test in the where clause drops tasks that have no tracker
     * row.
     */
    public boolean checkRunningTasks() {
        boolean result = false;
        String sql = "select t._id, tt.running "
                + " from tasks as t "
                + " left join projects as p "
                + " on t.projectId = p._id "
                + " left join trackers as tt "
                + " on tt.tobject = t._id AND tt.ttype = 3 "
                + " where p.archived = 0"
                + " AND t.completed = 0"
                + " AND tt.running = 1 ";
        String args[] = null;

        Cursor cursor = null;
        try {
            cursor = App.openDatabase().rawQuery(sql, args);
            if (cursor != null && cursor.getCount() > 0)
                result = true;
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.checkRunningTasks", e);
        }
        return result;
    }


    /**
     * Removes every tracker row matching the entry's type and object id; SQLite column names are
     * case-insensitive, so tType and tObject refer to ttype and tobject.
     */
    public void delete(TrackerEntry t) {
        String where = " tType=? AND tObject=?";
        try {
            String[] whereArgs = new String[]{Integer.toString(t.getType()), Long.toString(t.getObjectId())};
            App.openDatabase().delete("trackers", where, whereArgs);
        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.delete", e);
        }
    }

    /**
     * Overwrites all six columns of each row matching the entry's type and object id; when no row
     * matches nothing is written, since update does not insert.
     */
    public void update(TrackerEntry trk) {
        String where = " tType=? AND tObject=?";
        ContentValues map = new ContentValues();
        map.put("ttype", trk.getType());
        map.put("tobject", trk.getObjectId());
        map.put("expanded", trk.isExpanded());
        map.put("running", trk.isRunning());
        map.put("starttime", trk.getStartTime());
        map.put("description", trk.getDescription());
        try {
            String[] whereArgs = new String[]{Integer.toString(trk.getType()), Long.toString(trk.getObjectId())};
            App.openDatabase().update("trackers", map, where, whereArgs);
        } catch (Exception e) {
            AppUtils.logError("TrackerQueries.update", e);
        }
    }

}
