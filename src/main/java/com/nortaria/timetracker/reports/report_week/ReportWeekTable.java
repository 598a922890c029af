/*
 * Builds a week report as a flat list of JobRow entries, in display order: each client row, then
 * for each of its projects the project row followed by that project's task rows. The filters from
 * the args and a date range form one shared SQL condition. A client query drives the outer loop.
 * For each client, project and task, a grouped query sums job durations by start time, and those
 * sums are added into a map keyed by the start of each day in the range. Every day in the range
 * gets a key, with 0 where nothing was logged.
 */
package com.nortaria.timetracker.reports.report_week;

import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.AppUtils.CursorColumns;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.WhereClause;
import com.nortaria.timetracker.reports.report_jobs.JobRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class ReportWeekTable extends AsyncExecutor<JobRow> {

    /**
     * Builds the rows in the order client, projects, tasks. Anything thrown inside the try block
     * is only logged, and the caller receives the rows added up to that point. Exceptions while
     * building the filter, before the try, still propagate to the caller.
     */
    public List<JobRow> getAllRecords(int mPages, long mOffset, Bundle args) {
        List<JobRow> listRow = null;
        // new report SettingsBundle
        SettingsBundle settingsBundle = new SettingsBundle();
        // The bundle is read only for mStartDate, which replaces the period start below.
        settingsBundle.setBundle(args);

        String[] reportArgs = new String[]{ "clientId", "projectId", "taskId" };
        String[] aliasArgs = new String[]{ "j.clientId", "j.projectId", "j.taskId" };

        // The date bounds are written into the last two entries of this values array below, so it
        // must end with two free slots for them.
        WhereClause whereClause = new WhereClause(args, reportArgs, aliasArgs, 2);
        String whereList = whereClause.getClause();
        String[] valuesList = whereClause.getValues();

        // selectionRange always carries the date range, joined with AND when filters exist, so it
        // is never empty and every query can append further conditions with AND.
        String selectionRange;
        if (whereList.isEmpty()) {
            selectionRange = " where (j.startDate >= ? AND j.startDate <= ?) ";
        }
        else {
            selectionRange = whereList + " AND (j.startDate >= ? AND j.startDate <= ?) ";
        }

        // Without a stored start, both bounds come from the period settings in args.
        long startDate = AppUtils.getPeriodStart(1, args);
        long endDate = AppUtils.getPeriodEnd(1, args);

        // check if continue previous period
        if (settingsBundle.getLong("mStartDate") != 0) {
            startDate = settingsBundle.getLong("mStartDate");
            endDate = AppUtils.endOfWeek(startDate);
        }

        // rawQuery binds String arguments, so the bounds are converted to strings; they fill the
        // two ? of the range, which follow the filter placeholders.
        valuesList[valuesList.length - 2] = Long.toString(startDate);
        valuesList[valuesList.length - 1] = Long.toString(endDate);

        try {

            listRow = new ArrayList<>();

            // Project totals for one client: the extra ? takes the client id from the last slot of
            // the per-client args, and rows come out in the projects' sortId order.
            String querySelProjects = "select p._id as projectId, p.name as projectName, p.color as color, SUM(duration) as duration from " + "jobs" + " as j " +
                    " left join " + "projects" + " as p on p._id = projectId " + selectionRange + (selectionRange.isEmpty() ? " where j.clientId=? " : " AND j.clientId=?") + " group by projectName, projectId, color" + " order by p.sortId ";

            // Task totals for one project, bound with the project id in the last slot; the left
            // join keeps jobs that have no matching task row, with null id and name.
            String querySelTasks = "select t._id as taskId, t.name as taskName, t.color as color, SUM(duration) as duration from " + "jobs" + " as j " +
                    " left join " + "tasks" + " as t on t._id = taskId " + selectionRange + (selectionRange.isEmpty() ? " where j.projectId=? " : " AND j.projectId=?") + " group by taskName, taskId, color" + " order by t.sortId ";

            // Only clients that have jobs matching the filters and the range are returned, sorted
            // by name, and only these get rows.
            String querySelClients = "select c._id as clientId, c.name as clientName, SUM(j.duration) as duration from " + "jobs" + " as j " +
                    " left join " + "clients" + " as c on c._id = j.clientId " + selectionRange + " group by clientName, clientId order by clientName ";

            String queryDays;

            // query clients
            LinkedList<NamedEntry> clientsList = new LinkedList<>();
            // Client ids and names are copied into a list and the cursor is closed, so the nested
            // queries below iterate a plain list.
            Cursor cursorClients = App.openDatabase().rawQuery(querySelClients, valuesList);
            if (cursorClients != null && cursorClients.moveToFirst()) {
                do {
                    String clientName = CursorColumns.getStringColumn(cursorClients, "clientName");
                    long nextClientId = CursorColumns.getLongColumn(cursorClients, "clientId");

                    NamedEntry named = new NamedEntry();
                    named.setIdAndName(nextClientId, clientName);
                    clientsList.add(named);

                } while (cursorClients.moveToNext());
            }
            if (cursorClients != null) {
                cursorClients.close();
            }

            // client dates details
            for (NamedEntry clientNameEntry : clientsList) {

                // The per-client args hold the shared filter and date values plus one slot for the
                // id of the row being queried. That slot is later overwritten with project ids,
                // which is why a fresh copy is made for each client.
                String[] current = new String[valuesList.length + 1];
                for (int i = 0; i < valuesList.length; i++) {
                    current[i] = valuesList[i];
                }

                current[current.length - 1] = Long.toString(clientNameEntry.getId());

                // Day totals for the client, grouped by raw start time; one calendar day can
                // therefore return several rows, which the loop below adds together.
                queryDays = "select j.startDate as startDate, SUM(j.duration) as duration from " + "jobs" + " as j " + selectionRange + (selectionRange.isEmpty() ? " where j.clientId=? " : " AND j.clientId=?") + " group by startDate";

                // query client times
                Cursor cursorDays = App.openDatabase().rawQuery(queryDays, current);

                // Client rows are built with 1 in this position, project rows with 2 and task rows
                // with 3; client rows get color 0.
                JobRow jobClientRow = new JobRow(clientNameEntry.getName(), 0, 0, 1, 0, false);

                Calendar currentDate;

                // endDay and currentDate are both cut to the start of their day so they can
                // compare equal on the last day. The loop stops only on that exact match, so the
                // range start must not lie after its end.
                Calendar endDay = Calendar.getInstance();
                endDay.setTimeInMillis(endDate);
                endDay.setTimeInMillis(AppUtils.startOfDay(endDay).getTimeInMillis());

                currentDate = Calendar.getInstance();
                currentDate.setTimeInMillis(startDate);
                currentDate.setTimeInMillis(AppUtils.startOfDay(currentDate).getTimeInMillis());

                boolean iterDate = true;
                // Walks the range one day at a time, including both ends. Example: a start on
                // Monday 14:00 and an end on Sunday 23:59 give seven keys, Monday midnight through
                // Sunday midnight, each first set to 0.
                while (iterDate) {

                    jobClientRow.getExtras().put(currentDate.getTimeInMillis(), (long) 0);

                    // The whole cursor is rescanned for each day, and every row whose start falls
                    // on currentDate's day adds its duration. Example: jobs at 09:00 and 15:00 on
                    // Tuesday with durations 3600 and 1800 give that day's key 5400.
                    if (cursorDays != null && cursorDays.moveToFirst()) {
                        do {
                            long dateVal = CursorColumns.getLongColumn(cursorDays, "startDate");
                            long durationVal = CursorColumns.getLongColumn(cursorDays, "duration");

                            // whether found in cursor
                            Calendar dateFound = Calendar.getInstance();
                            dateFound.setTimeInMillis(dateVal);
                            dateFound.setTimeInMillis(AppUtils.startOfDay(dateFound).getTimeInMillis());

                            // check if currentDate found in cursor list
                            if (currentDate.getTimeInMillis() == dateFound.getTimeInMillis()) {
                                // found
                                long dayTotal = jobClientRow.getExtras().get(currentDate.getTimeInMillis());
                                jobClientRow.getExtras().put(currentDate.getTimeInMillis(), dayTotal + durationVal);
                            }
                        }
                        while (cursorDays.moveToNext());
                    }

                    // Calendar.compareTo compares times in milliseconds, so a result of 0 means
                    // currentDate has reached endDay.
                    if ( currentDate.compareTo(endDay) == 0 )
                        iterDate = false;
                    else
                    {
                        // Adding a calendar day keeps the local time of day, so keys stay on
                        // midnight across daylight-saving changes.
                        currentDate.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }

                if (cursorDays != null) {
                    cursorDays.close();
                }

                // The client row is added before its projects so the list reads from the top down.
                listRow.add(jobClientRow);

                // The last slot of current still holds the client id here, matching the clientId ?
                // in querySelProjects.
                Cursor cursorProjects = App.openDatabase().rawQuery(querySelProjects, current);
                if (cursorProjects != null && cursorProjects.moveToFirst()) {
                    do {
                        long projectIdLocal = CursorColumns.getLongColumn(cursorProjects, "projectId");
                        String projectNameLocal = CursorColumns.getStringColumn(cursorProjects, "projectName");
                        int color = CursorColumns.getIntColumn(cursorProjects, "color");

                        JobRow jobProjectRow = new JobRow(projectNameLocal, 0, 0, 2, color, false);

                        // project dates details
                        current[current.length - 1] = Long.toString(projectIdLocal);

                        // Project day totals filter by project id together with the shared filters
                        // and range; the client id is not part of this query.
                        queryDays = "select j.startDate as startDate, SUM(j.duration) as duration from " + "jobs" + " as j "  + selectionRange + (selectionRange.isEmpty() ? " where j.projectId=? " : " AND j.projectId=?") + " group by startDate";
                        // query project times
                        cursorDays = App.openDatabase().rawQuery(queryDays, current);

                        // currentDate is rebuilt from startDate because the previous loop left it
                        // on endDay; endDay itself is reused unchanged.
                        currentDate = Calendar.getInstance();
                        currentDate.setTimeInMillis(startDate);
                        currentDate.setTimeInMillis(AppUtils.startOfDay(currentDate).getTimeInMillis());

                        iterDate = true;
                        while (iterDate) {

                            jobProjectRow.getExtras().put(currentDate.getTimeInMillis(), (long) 0);

                            if (cursorDays != null && cursorDays.moveToFirst()) {
                                do {
                                    long dateVal = CursorColumns.getLongColumn(cursorDays, "startDate");
                                    long durationVal = CursorColumns.getLongColumn(cursorDays, "duration");

                                    // whether found in cursor
                                    Calendar dateFound = Calendar.getInstance();
                                    dateFound.setTimeInMillis(dateVal);
                                    dateFound.setTimeInMillis(AppUtils.startOfDay(dateFound).getTimeInMillis());

                                    // check if currentDate found in cursor list
                                    if (currentDate.getTimeInMillis() == dateFound.getTimeInMillis()) {
                                        // found
                                        long dayTotal = jobProjectRow.getExtras().get(currentDate.getTimeInMillis());
                                        jobProjectRow.getExtras().put(currentDate.getTimeInMillis(), dayTotal + durationVal);
                                    }
                                }
                                while (cursorDays.moveToNext());
                            }

                            if ( currentDate.compareTo(endDay) == 0 )
                                iterDate = false;
                            else
                            {
                                currentDate.add(Calendar.DAY_OF_MONTH, 1);
                            }

                        }

                        if (cursorDays != null) {
                            cursorDays.close();
                        }

                        listRow.add(jobProjectRow);

                        // tasks of this project
                        current[current.length - 1] = Long.toString(projectIdLocal);

                        // query project tasks
                        Cursor cursorTasks = App.openDatabase().rawQuery(querySelTasks, current);
                        // querySelTasks is bound with the project id, so only tasks that have jobs
                        // under this project within the filters and range appear.
                        if (cursorTasks != null && cursorTasks.moveToFirst()) {
                            do {
                                String taskName = CursorColumns.getStringColumn(cursorTasks, "taskName");
                                int taskColor = CursorColumns.getIntColumn(cursorTasks, "color");
                                long taskId = CursorColumns.getLongColumn(cursorTasks, "taskId");

                                JobRow jobRow = new JobRow(taskName, 0, 0, 3, taskColor, false);

                                // cursor task dates details: the task's jobs under this project only, as
                                // the task list above
                                String[] taskDays = Arrays.copyOf(current, current.length + 1);
                                // taskDays extends the project args with the task id, filling the
                                // projectId and taskId placeholders in order, while current stays
                                // as it is for the next task.
                                taskDays[taskDays.length - 1] = Long.toString(taskId);

                                queryDays = "select j.startDate as startDate, SUM(j.duration) as duration from " + "jobs" + " as j "  + selectionRange + (selectionRange.isEmpty() ? " where j.projectId=? AND j.taskId=? " : " AND j.projectId=? AND j.taskId=?") + " group by startDate";
                                // query task times
                                cursorDays = App.openDatabase().rawQuery(queryDays, taskDays);

                                currentDate = Calendar.getInstance();
                                currentDate.setTimeInMillis(startDate);
                                currentDate.setTimeInMillis(AppUtils.startOfDay(currentDate).getTimeInMillis());

                                iterDate = true;
                                while (iterDate) {

                                    jobRow.getExtras().put(currentDate.getTimeInMillis(), (long) 0);

                                    if (cursorDays != null && cursorDays.moveToFirst()) {
                                        do {
                                            long dateVal = CursorColumns.getLongColumn(cursorDays, "startDate");
                                            long durationVal = CursorColumns.getLongColumn(cursorDays, "duration");

                                            // whether found in cursor
                                            Calendar dateFound = Calendar.getInstance();
                                            dateFound.setTimeInMillis(dateVal);
                                            dateFound.setTimeInMillis(AppUtils.startOfDay(dateFound).getTimeInMillis());

                                            // check if currentDate found in cursor list
                                            if (currentDate.getTimeInMillis() == dateFound.getTimeInMillis()) {
                                                // found
                                                long dayTotal = jobRow.getExtras().get(currentDate.getTimeInMillis());
                                                jobRow.getExtras().put(currentDate.getTimeInMillis(), dayTotal + durationVal);
                                            }
                                        }
                                        while (cursorDays.moveToNext());
                                    }

                                    if ( currentDate.compareTo(endDay) == 0 )
                                        iterDate = false;
                                    else
                                    {
                                        currentDate.add(Calendar.DAY_OF_MONTH, 1);
                                    }

                                }

                                if (cursorDays != null) {
                                    cursorDays.close();
                                }

                                // Task rows follow their project row in the sortId order of
                                // querySelTasks.
                                listRow.add(jobRow);
                            } while (cursorTasks.moveToNext());
                        }
                        if (cursorTasks != null) {
                            cursorTasks.close();
                        }

                    } while (cursorProjects.moveToNext());
                }
                if (cursorProjects != null) {
                    cursorProjects.close();
                }

            }

        } catch (Exception e) {
            // Logged only; listRow already exists at this point, so the rows gathered so far are
            // returned.
            AppUtils.logError("ReportWeekTable.getAllRecords", e);
        }

        return listRow;
    }

}
