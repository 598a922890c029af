/*
 * Builds the data behind a jobs report from the app's SQLite database: one Bundle of totals and
 * two nested row lists, one grouped by client and one by start date. Both list methods build the
 * same filter first: WhereClause conditions for client, project and task, then a date range unless
 * the period code is 8, then an optional billable condition. They then run a grouped top-level
 * query. For each result row they run a child query that reuses the filter values with that row's
 * id appended, going down through projects and tasks to optional job descriptions. Rows are
 * appended depth-first, so each parent row comes before its children. Each query gets the database
 * from App.openDatabase.
 */
package com.nortaria.timetracker.reports.report_jobs;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.WhereClause;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Declares no fields; every method takes its settings from the Bundle it is given and builds its
 * result from fresh queries, so calls do not depend on one another.
 */
public class JobReportTable extends AsyncExecutor<JobRow> {

    /**
     * Sums duration and cost of the jobs in the chosen period that belong to non-archived projects
     * and uncompleted tasks, and also the duration of those billable on both project and task. The
     * results go under "hoursTotal", "amountTotal" and "hoursBillable". A key is missing when its
     * half of the union returns no row, and all three are missing when the query throws.
     */
    public Bundle loadTotals(Bundle extras) {
        Bundle bundle = new Bundle();

        SettingsBundle reportSettings = new SettingsBundle();
        reportSettings.setBundle(extras);

        // Here the period code is read from the "period" key and handed to getPeriodStart and
        // getPeriodEnd below.
        int periodSettings = reportSettings.getInt("period");

        String q = "";
        // Stays null when no date range applies, so rawQuery gets no bind arguments for a query
        // that has no placeholders.
        String[] whereValues = null;
        // period 8 applies no date range
        if (periodSettings != 8) {
            long start = AppUtils.getPeriodStart(periodSettings, extras);
            long end   = AppUtils.getPeriodEnd(periodSettings, extras);
            // q is inserted into both halves of the UNION, so its two placeholders appear twice in
            // the final SQL.
            q = " where (startDate >= ? AND startDate <= ?) ";

            // Four values, one start/end pair for each copy of q, in the order the placeholders
            // occur: the total select first, then the billable one.
            whereValues = new String[] {
                    String.valueOf(start),
                    String.valueOf(end),
                    String.valueOf(start),
                    String.valueOf(end),
            };
        }

        try {
            // Grouping on the constant "total" collapses all matching jobs into a single row. The
            // archived/completed filter is joined with " where " or " AND " depending on whether q
            // has already opened a WHERE clause.
            String query = "select \"total\" as break, SUM(duration) as duration, SUM(cost) as cost from jobs as j " +
                    " left join projects as p on p._id = j.projectId" +
                    " left join tasks as t on t._id = j.taskId " +
                    q +
                    (q.isEmpty() ? " where p.archived = 0 AND t.completed = 0 " : " AND p.archived = 0 AND t.completed = 0") +
                    " group by break";

            // Billable
            query += " UNION ";
            // Same filters as the total row plus the billable condition on both project and task;
            // the "billableH" label lets the loop below tell the two result rows apart.
            query += "select \"billableH\" as break, SUM(duration) as duration, SUM(cost) as cost  from jobs as j " +
                    " left join projects as p on p._id = j.projectId" +
                    " left join tasks as t on t._id = j.taskId " +
                    q + (q.isEmpty() ? " where " : " AND " ) +
                    "(p.archived = 0 AND t.completed = 0) AND (p.billable = 1 AND t.billable = 1)"
                    + " group by break";


            // rawQuery binds whereValues to the ? marks from left to right; with period 8 both the
            // marks and the values are absent.
            Cursor jobs = App.openDatabase().rawQuery(query, whereValues);
            if (null != jobs) {
                // moveToFirst is false when no job matched either half, for example none in the
                // range, and the bundle then stays empty.
                if (jobs.moveToFirst()) {
                    do {
                        // Rows are matched by their label rather than by position, because a UNION
                        // without ORDER BY does not fix the row order.
                        String text = AppUtils.CursorColumns.getStringColumn(jobs, "break");
                        if (text.equals("total")) {
                            long duration = AppUtils.CursorColumns.getLongColumn(jobs, "duration");
                            float cost = AppUtils.CursorColumns.getFloatColumn(jobs, "cost");

                            bundle.putLong("hoursTotal", duration);
                            bundle.putFloat("amountTotal", cost);

                        } else if (text.equals("billableH")) {
                            long duration = AppUtils.CursorColumns.getLongColumn(jobs, "duration");

                            bundle.putLong("hoursBillable", duration);
                        }

                    } while (jobs.moveToNext());
                }
            }
            if (null != jobs) {
                jobs.close();
            }
        }
        catch (Exception e) {
            // totals stay empty when the query fails
        }

        return bundle;
    }

    /**
     * Builds the client, project, task tree of summed duration and cost, optionally with per-day
     * job descriptions under each task. Returns null when the client query yields no row or throws
     * before the list exists. A failure part way through is logged, and the rows collected so far
     * are returned.
     */
    public List<JobRow> getAllRecords(int status, long pos, Bundle extras) {
        List<JobRow> rows = null;

        SettingsBundle reportSettings = new SettingsBundle();
        reportSettings.setBundle(extras);

        int periodSettings = reportSettings.getInt("filter");
        int hoursSettings = reportSettings.getInt("hoursValue");

        // Parallel arrays: entry i of each refers to the same field, and the second carries the j
        // alias that every query below uses for jobs.
        String[] tokens = {"clientId", "projectId", "taskId"};
        String[] prefixed = {"j.clientId", "j.projectId", "j.taskId"};
        // period 8 applies no date range
        int columnOffset = periodSettings == 8 ? 0 : 2;

        // With an offset of 2, the code below relies on getValues returning an array whose last
        // two slots are left for the period start and end.
        WhereClause wc = new WhereClause(extras, tokens, prefixed, columnOffset);
        String WhereStatements = wc.getClause();

        // items holds the bind values for the placeholders in WhereStatements, in order; every
        // child query copies it and appends its own ids after it.
        String[] items = wc.getValues();

        // The date condition is appended after the WhereClause conditions, so its two placeholders
        // line up with the two trailing slots of items.
        if (periodSettings != 8) {

            if (WhereStatements.isEmpty())
                WhereStatements += " where (startDate >= ? AND startDate <= ?) ";
            else
                WhereStatements += " AND (startDate >= ? AND startDate <= ?) ";


            long start = AppUtils.getPeriodStart(periodSettings, extras);
            long end   = AppUtils.getPeriodEnd(periodSettings, extras);

            // For example, if WhereClause contributes one value, items has three entries and start
            // and end land at indices 1 and 2.
            items[items.length - 2] = String.valueOf(start);
            items[items.length - 1] = String.valueOf(end);
        }

        // hoursValue 1: billable only, 2: non-billable only
        String hoursStatements = WhereStatements;
        // hoursStatements feeds the client, project and task queries, which join projects and
        // tasks. The description query uses WhereStatements instead because it has no such joins.
        if (hoursSettings == 1)
            hoursStatements += (WhereStatements.isEmpty() ? " where " : " AND ") + " (p.billable = 1 AND t.billable = 1) ";
        else if (hoursSettings == 2)
            hoursStatements += (WhereStatements.isEmpty() ? " where " : " AND ") + " (p.billable = 0 OR t.billable = 0) ";

        try {

            // One row per client id, named through the clients join and ordered by name; duration
            // and cost are summed over every job of that client that passes the filters.
            String query = "select j.clientId as clientId, c.name as clientName, SUM(duration) as duration, SUM(cost) as cost from jobs as j " +
                    " left join clients as c on c._id = j.clientId" +
                    " left join projects as p on p._id = j.projectId left join tasks as t on t._id = j.taskId " +
                    hoursStatements + " group by j.clientId order by c.name ";


            Cursor jobs = App.openDatabase().rawQuery(query, items);


            // The trailing j.clientId=? is the last placeholder, so its value must follow all of
            // items. Projects come out in p.sortId order.
            String queryProjects = "select j.projectId as projectId, p.name as projectName, p.color as color, SUM(duration) as duration, SUM(cost) as cost from jobs as j " +
                    " left join projects as p on p._id = j.projectId left join tasks as t on t._id = j.taskId " + hoursStatements +
                    (hoursStatements.isEmpty() ? " where j.clientId=? " : " AND j.clientId=?") +
                    " group by j.projectId, p.color" + " order by p.sortId ";


            // Tasks are picked by t.projectId, the project stored on the task row, and are ordered
            // by t.sortId.
            String queryTasks = "select j.taskId as taskId, t.name as taskName, t.color as color, SUM(duration) as duration, SUM(cost) as cost from jobs as j "
                + " left join projects as p on p._id = j.projectId left join tasks as t on t._id = j.taskId" + hoursStatements +
                    (hoursStatements.isEmpty() ? " where t.projectId=? " : " AND t.projectId=?") +
                    " group by j.taskId, t.color" + " order by t.sortId ";

            // The timestamp moved by the UTC offset now in force (the first placeholder), divided by
            // 86400000, gives a day number since the epoch for the local day. Descriptions are
            // therefore grouped per local day and per note, not per job.
            String dayOffset = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
            // The first ? sits in the select list, ahead of any placeholder in the WHERE clause,
            // so its value must lead the bind array. Grouping by start_Date and j.notes merges
            // jobs that have the same note on the same local day. For example, in UTC+2 a job
            // starting at 23:30 local is 21:30 UTC; adding 7200000 puts it at 23:30 of the same
            // day, so it counts toward the local day.
            String queryDescriptions = "select cast(((j.startDate + ?)/(1000*60*60*24)) as INTEGER) as start_Date, " +
                    "j.notes as description, SUM(duration) as duration, SUM(cost) as cost from jobs as j "
                    + WhereStatements + (WhereStatements.isEmpty() ? " where j.taskId=? " : " AND j.taskId=? ") +
                    " group by start_Date, j.notes "
                    + " order by start_Date, description";

            // Rebuilt before every child query; each child query has at least its id placeholder,
            // so a value array is always passed to those.
            String[] whereSelection = null;
            if (jobs != null) {
                if (jobs.moveToFirst()) {
                    // The list is created only once the client query has a row, so an empty result
                    // leaves rows null.
                    rows = new ArrayList<>();
                    do {

                        String clientName = AppUtils.CursorColumns.getStringColumn(jobs, "clientName");

                        long duration = AppUtils.CursorColumns.getLongColumn(jobs, "duration");
                        float cost = AppUtils.CursorColumns.getFloatColumn(jobs, "cost");

                        long id = AppUtils.CursorColumns.getLongColumn(jobs, "clientId");

                        // The fourth argument is 1 for client rows, 2 for project rows and 3 for
                        // task and description rows. Client rows are left out when a nonzero
                        // clientId setting narrows the report, so its projects come first.
                        if (reportSettings.getLong("clientId") == 0L)
                            rows.add(new JobRow(clientName, duration, cost, 1, 0, false));

                        // With no WHERE clause, the project query has a single placeholder,
                        // j.clientId.
                        whereSelection = new String[] {
                                String.valueOf(id)
                        };

                        // Otherwise the id must follow all the filter values; for example, items
                        // {"7", s, e} and client 12 give {"7", s, e, "12"}.
                        if (!WhereStatements.isEmpty()) {
                            whereSelection = new String[items.length + 1];
                            for (int q = 0; q < items.length; q++)
                                whereSelection[q] = items[q];
                            whereSelection[whereSelection.length - 1] = String.valueOf(id);
                        }

                        // Opened inside the client loop and closed after its own loop, so at most
                        // one project cursor is open per client.
                        Cursor projects = App.openDatabase().rawQuery(queryProjects, whereSelection);
                        if (projects != null) {
                            if (projects.moveToFirst()) {
                                do {

                                    long pId = AppUtils.CursorColumns.getLongColumn(projects, "projectId");
                                    String pName = AppUtils.CursorColumns.getStringColumn(projects, "projectName");

                                    long pDuration = AppUtils.CursorColumns.getLongColumn(projects, "duration");
                                    float pCost = AppUtils.CursorColumns.getFloatColumn(projects, "cost");
                                    int pColor = AppUtils.CursorColumns.getIntColumn(projects, "color");

                                    // Same rule as for clients: project rows are skipped when the
                                    // settings carry a nonzero projectId.
                                    if (reportSettings.getLong("projectId") == 0L)
                                        rows.add(new JobRow(pName, pDuration, pCost, 2, pColor, false));


                                    // Built the same way as for clients, with the project id as
                                    // the last value, matching t.projectId=?.
                                    whereSelection = new String[] {
                                            String.valueOf(pId)
                                    };

                                    if (!WhereStatements.isEmpty()) {
                                        whereSelection = new String[items.length + 1];
                                        for (int q = 0; q < items.length; q++)
                                            whereSelection[q] = items[q];
                                        whereSelection[whereSelection.length - 1] = String.valueOf(pId);
                                    }

                                    // Task rows are always added here; unlike clients and
                                    // projects, no taskId setting is checked.
                                    Cursor tasks = App.openDatabase().rawQuery(queryTasks, whereSelection);
                                    if (tasks != null) {
                                        if (tasks.moveToFirst()) {
                                            do {

                                                String tName = AppUtils.CursorColumns.getStringColumn(tasks, "taskName");
                                                long tDuration = AppUtils.CursorColumns.getLongColumn(tasks, "duration");
                                                float tCost = AppUtils.CursorColumns.getFloatColumn(tasks, "cost");
                                                int tColor = AppUtils.CursorColumns.getIntColumn(tasks, "color");
                                                long tId = AppUtils.CursorColumns.getLongColumn(tasks, "taskId");

                                                rows.add(new JobRow(tName, tDuration, tCost, 3, tColor, false));

                                                // showDescriptionsValue 20 lists the job descriptions under each task
                                                if (reportSettings.getInt("showDescriptionsValue") == 20) {

                                                    // The order is dayOffset, then the filter values,
                                                    // then the task id, matching the select-list
                                                    // placeholder, the WhereStatements placeholders and
                                                    // j.taskId=?.
                                                    whereSelection = new String[] {
                                                            dayOffset,
                                                            String.valueOf(tId)
                                                    };

                                                    if (!WhereStatements.isEmpty()) {
                                                        // items.length + 2 slots: one before items for
                                                        // dayOffset and one after them for the task id.
                                                        whereSelection = new String[items.length + 2];
                                                        whereSelection[0] = dayOffset;
                                                        for (int q = 0; q < items.length; q++)
                                                            whereSelection[q + 1] = items[q];
                                                        whereSelection[whereSelection.length - 1] = String.valueOf(tId);
                                                    }


                                                    Cursor descriptions = App.openDatabase().rawQuery(queryDescriptions, whereSelection);
                                                    if (descriptions != null) {
                                                        if (descriptions.moveToFirst()) {
                                                            do {

                                                                String dName = AppUtils.CursorColumns.getStringColumn(descriptions, "description");

                                                                long dDuration = AppUtils.CursorColumns.getLongColumn(descriptions, "duration");
                                                                float dCost = AppUtils.CursorColumns.getFloatColumn(descriptions, "cost");

                                                                // Turns the local day number back into milliseconds at
                                                                // midnight UTC. For example, day 19000 becomes 19000
                                                                // × 86400000 = 1641600000000 ms. The multiplications
                                                                // stay in long. It is formatted in UTC to name that
                                                                // same day.
                                                                long startS = AppUtils.CursorColumns.getLongColumn(descriptions, "start_Date");
                                                                startS *= 24;
                                                                startS *= 60;
                                                                startS *= 60;
                                                                startS *= 1000; // milliseconds
                                                                java.text.DateFormat dayFormat = DateFormat.getMediumDateFormat(App.getAppContext());
                                                                // startS is midnight UTC, so formatting it in a zone
                                                                // west of UTC would show the previous day; in UTC−5,
                                                                // for example, it falls at 19:00 the evening before.
                                                                dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                                String startDateString = dayFormat.format(startS);

                                                                // The label is the day, then " - " and the note, or
                                                                // the day alone when the note is empty or only
                                                                // whitespace. Description rows reuse level 3 and the
                                                                // task's color, and pass true as the last argument.
                                                                rows.add(new JobRow(startDateString + (dName.trim().isEmpty() ? "" : " - ") + dName, dDuration, dCost, 3, tColor, true));

                                                            } while (descriptions.moveToNext());
                                                        }
                                                    }
                                                    if (descriptions != null) {
                                                        descriptions.close();
                                                    }
                                                }

                                            } while (tasks.moveToNext());
                                        }
                                    }
                                    // Closed once per project, after all of its task rows and
                                    // their descriptions have been read.
                                    if (tasks != null) {
                                        tasks.close();
                                    }

                                } while (projects.moveToNext());
                            }
                        }

                        if (projects != null) {
                            projects.close();
                        }

                    } while (jobs.moveToNext());
                }
            }
            if (jobs != null) {
                jobs.close();
            }
        }
        catch (Exception e) {
            // The exception is logged and swallowed; rows keeps whatever was added before the
            // failure.
            AppUtils.logError("ReportJobTable.getAllRecords", e);
        }
        // null when the client query matched nothing.
        return rows;
    }

    /**
     * Uses the same filter construction as getAllRecords, but the tree is rooted at start dates:
     * date, client, project, task, description. Grouping uses the raw j.startDate value, so one
     * heading row stands for all jobs with exactly that timestamp, and every child query is
     * limited to that timestamp.
     */
    public List<JobRow> getRecordsByDate(int status, long pos, Bundle extras) {
        List<JobRow> rows = null;

        SettingsBundle reportSettings = new SettingsBundle();
        reportSettings.setBundle(extras);

        int periodSettings = reportSettings.getInt("filter");
        int hoursSettings = reportSettings.getInt("hoursValue");

        String[] tokens = { "clientId", "projectId", "taskId" };
        String[] prefixed = { "j.clientId", "j.projectId", "j.taskId" };
        // period 8 applies no date range
        int columnOffset = periodSettings == 8 ? 0 : 2;

        // As in getAllRecords, when the offset is 2 the last two values of items are left for the
        // period start and end set below.
        WhereClause wc = new WhereClause(extras, tokens, prefixed, columnOffset);
        String WhereStatements = wc.getClause();

        String[] items = wc.getValues();

        if (periodSettings != 8) {

            if (WhereStatements.isEmpty())
                WhereStatements += " where (startDate >= ? AND startDate <= ?) ";
            else
                WhereStatements += " AND (startDate >= ? AND startDate <= ?) ";


            long start = AppUtils.getPeriodStart(periodSettings, extras);
            long end   = AppUtils.getPeriodEnd(periodSettings, extras);

            items[items.length - 2] = String.valueOf(start);
            items[items.length - 1] = String.valueOf(end);
        }

        // hoursValue 1: billable only, 2: non-billable only
        String hoursStatements = WhereStatements;
        if (hoursSettings == 1)
            hoursStatements += (WhereStatements.isEmpty() ? " where " : " AND ") + " (p.billable = 1 AND t.billable = 1) ";
        else if (hoursSettings == 2)
            hoursStatements += (WhereStatements.isEmpty() ? " where " : " AND ") + " (p.billable = 0 OR t.billable = 0) ";

        try {

            // start_Date is j.startDate itself, not a day number, so each distinct timestamp forms
            // its own group.
            String query = "select j.startDate as start_Date, SUM(duration) as duration, SUM(cost) as cost from jobs as j " +
                    " left join projects as p on p._id = j.projectId left join tasks as t on t._id = j.taskId "
                    + hoursStatements + " group by start_Date order by start_Date ";


            // start_Date=? follows the filter placeholders, so the date value is appended last;
            // grouping by j.clientId as well gives one row per client at that timestamp, ordered
            // by name.
            String queryClients = "select j.clientId as clientId, c.name as clientName, SUM(duration) as duration, " +
                    "SUM(cost) as cost, " +
                    " j.startDate as start_Date from jobs as j " +
                    " left join clients as c on c._id = j.clientId left join projects as p on p._id = j.projectId left join tasks as t on t._id = j.taskId "
                    + hoursStatements +
                    (hoursStatements.isEmpty() ? " where start_Date=? " : " AND start_Date=? ") +
                    " group by start_Date, j.clientId" + " order by start_Date, c.name ";

            // The placeholder order is clientId, then start_Date, matching the two values appended
            // below.
            String queryProjects = "select j.projectId as projectId, p.name as projectName, p.color as color, SUM(duration) as duration, " +
                    "SUM(cost) as cost,  j.startDate as start_Date from jobs as j " +
                    " left join projects as p on p._id = j.projectId left join tasks as t on t._id = j.taskId " + hoursStatements +
                    (hoursStatements.isEmpty() ? " where j.clientId=? AND start_Date=? " : " AND " + "(j.clientId=? AND start_Date=?) ") +
                    " group by j.projectId, p.color, start_Date"+ " order by p.sortId, start_Date ";


            // Tasks of one project at one timestamp, ordered by t.sortId.
            String queryTasks = "select j.taskId as taskId, t.name as taskName, t.color as color, SUM(duration) as duration, " +
                    "SUM(cost) as cost,  j.startDate as start_Date from jobs as j " +
                    " left join projects as p on p._id = j.projectId left join tasks as t on t._id = taskId" + hoursStatements +
                    (hoursStatements.isEmpty() ? " where t.projectId=? AND start_Date=? " : " AND (t.projectId=? AND start_Date=?)") +
                    " group by j.taskId, t.color, start_Date" + " order by t.sortId ";


            // Without the projects and tasks joins it uses WhereStatements, so the billable
            // condition does not apply; notes are grouped per exact start time.
            String queryDescriptions = "select j.startDate as start_Date, j.notes as description, SUM(duration) as duration, "
                + "SUM(cost) as cost " +
                    "from jobs as j " + WhereStatements
                    + (WhereStatements.isEmpty() ? " where j.taskId=? AND start_Date=? " : " AND (j.taskId=? AND start_Date=?) ")
                    + " group by j.notes, start_Date "
                    + " order by start_Date, description";

            // The top query's only placeholders are those in WhereStatements, so it binds a copy
            // of items, or nothing when there is no clause.
            String[] whereSelection;
            if (WhereStatements.isEmpty()) {
                whereSelection = null;
            } else {
                whereSelection = new String[items.length];
                for (int q = 0; q < items.length; q++) {
                    whereSelection[q] = items[q];
                }
            }

            Cursor jobs = App.openDatabase().rawQuery(query, whereSelection);
            if (jobs != null) {

                if (jobs.moveToFirst()) {
                    // Created on the first date row; with no rows the method returns null.
                    rows = new ArrayList<>();
                    do {

                        long startDate = AppUtils.CursorColumns.getLongColumn(jobs, "start_Date");

                        long duration = AppUtils.CursorColumns.getLongColumn(jobs, "duration");
                        float cost = AppUtils.CursorColumns.getFloatColumn(jobs, "cost");

                        // Formatted in the default time zone, unlike the UTC formatting in
                        // getAllRecords, because here the value is a real timestamp rather than
                        // midnight UTC of a day number.
                        String startDateString = DateFormat.getMediumDateFormat(App.getAppContext()).format(startDate);
                        rows.add(new JobRow(startDateString, duration, cost, 1, 0, false));


                        // With no clause, only start_Date=? needs a value.
                        whereSelection = new String[] {
                            String.valueOf(startDate),
                        };

                        if (!WhereStatements.isEmpty()) {
                            whereSelection = new String[items.length + 1];
                            for (int q = 0; q < items.length; q++)
                                whereSelection[q] = items[q];
                            whereSelection[whereSelection.length - 1] = String.valueOf(startDate);
                        }

                        Cursor clients = App.openDatabase().rawQuery(queryClients, whereSelection);
                        if (clients != null) {
                            if (clients.moveToFirst()) {
                                do {

                                    String clientName = AppUtils.CursorColumns.getStringColumn(clients, "clientName");

                                    long cDuration = AppUtils.CursorColumns.getLongColumn(clients, "duration");
                                    float cCost = AppUtils.CursorColumns.getFloatColumn(clients, "cost");

                                    long id = AppUtils.CursorColumns.getLongColumn(clients, "clientId");

                                    // Client rows are level 2 here and use the app's primary
                                    // color, because the date row above them is level 1.
                                    if (reportSettings.getLong("clientId") == 0L)
                                        rows.add(new JobRow(clientName, cDuration, cCost, 2, ContextCompat.getColor(App.getAppContext(), R.color.colorPrimary), false));

                                    // The order is id, then date, matching "j.clientId=? AND
                                    // start_Date=?".
                                    whereSelection = new String[]{
                                            String.valueOf(id),
                                            String.valueOf(startDate),
                                    };

                                    if (!WhereStatements.isEmpty()) {
                                        // Two slots after items: the id second to last and the
                                        // date last.
                                        whereSelection = new String[items.length + 2];
                                        for (int q = 0; q < items.length; q++)
                                            whereSelection[q] = items[q];
                                        whereSelection[whereSelection.length - 2] = String.valueOf(id);
                                        whereSelection[whereSelection.length - 1] = String.valueOf(startDate);
                                    }

                                    Cursor projects = App.openDatabase().rawQuery(queryProjects, whereSelection);
                                    if (projects != null) {
                                        if (projects.moveToFirst()) {
                                            do {

                                                long pId = AppUtils.CursorColumns.getLongColumn(projects, "projectId");
                                                String pName = AppUtils.CursorColumns.getStringColumn(projects, "projectName");

                                                long pDuration = AppUtils.CursorColumns.getLongColumn(projects, "duration");
                                                float pCost = AppUtils.CursorColumns.getFloatColumn(projects, "cost");
                                                int pColor = AppUtils.CursorColumns.getIntColumn(projects, "color");

                                                // In this tree, project rows are level 3, like the
                                                // task and description rows below them.
                                                if (reportSettings.getLong("projectId") == 0L)
                                                    rows.add(new JobRow(pName, pDuration, pCost, 3, pColor, false));

                                                whereSelection = new String[] {
                                                    String.valueOf(pId),
                                                    String.valueOf(startDate),
                                                };

                                                if (!WhereStatements.isEmpty()) {
                                                    whereSelection = new String[items.length + 2];
                                                    for (int q = 0; q < items.length; q++)
                                                        whereSelection[q] = items[q];
                                                    whereSelection[whereSelection.length - 2] = String.valueOf(pId);
                                                    whereSelection[whereSelection.length - 1] = String.valueOf(startDate);
                                                }

                                                Cursor tasks = App.openDatabase().rawQuery(queryTasks, whereSelection);
                                                if (tasks != null) {
                                                    if (tasks.moveToFirst()) {
                                                        do {

                                                            String tName = AppUtils.CursorColumns.getStringColumn(tasks, "taskName");
                                                            long tDuration = AppUtils.CursorColumns.getLongColumn(tasks, "duration");
                                                            float tCost = AppUtils.CursorColumns.getFloatColumn(tasks, "cost");
                                                            int tColor = AppUtils.CursorColumns.getIntColumn(tasks, "color");
                                                            long tId = AppUtils.CursorColumns.getLongColumn(tasks, "taskId");

                                                            // Here task rows are skipped when a nonzero taskId
                                                            // setting is present, whereas getAllRecords always
                                                            // adds them.
                                                            if (reportSettings.getLong("taskId") == 0L)
                                                                rows.add(new JobRow(tName, tDuration, tCost, 3, tColor, false));

                                                            // showDescriptionsValue 20 lists the job descriptions under each task
                                                            if (reportSettings.getInt("showDescriptionsValue") == 20) {

                                                                // The order is task id, then date, matching
                                                                // "j.taskId=? AND start_Date=?".
                                                                whereSelection = new String[] {
                                                                    String.valueOf(tId),
                                                                    String.valueOf(startDate),
                                                                };


                                                                if (!WhereStatements.isEmpty()) {
                                                                    whereSelection = new String[items.length + 2];
                                                                    for (int q = 0; q < items.length; q++)
                                                                        whereSelection[q] = items[q];
                                                                    whereSelection[whereSelection.length - 2] = String.valueOf(tId);
                                                                    whereSelection[whereSelection.length - 1] = String.valueOf(startDate);
                                                                }

                                                                Cursor descriptions = App.openDatabase().rawQuery(queryDescriptions, whereSelection);
                                                                if (descriptions != null) {
                                                                    if (descriptions.moveToFirst()) {
                                                                        do {

                                                                            String dName = AppUtils.CursorColumns.getStringColumn(descriptions, "description");
                                                                            long dDuration = AppUtils.CursorColumns.getLongColumn(descriptions, "duration");
                                                                            float dCost = AppUtils.CursorColumns.getFloatColumn(descriptions, "cost");

                                                                            // The label is the bare note with no date, since the
                                                                            // date heading row above already names it.
                                                                            rows.add(new JobRow(dName, dDuration, dCost,
                                                                                    3, tColor, true));

                                                                        } while (descriptions.moveToNext());
                                                                    }
                                                                }

                                                                if (descriptions != null) {
                                                                    descriptions.close();
                                                                }
                                                            }

                                                        } while (tasks.moveToNext());
                                                    }
                                                }
                                                if (tasks != null) {
                                                    tasks.close();
                                                }

                                            } while (projects.moveToNext());
                                        }
                                    }

                                    if (projects != null) {
                                        projects.close();
                                    }

                                } while (clients.moveToNext());
                            }
                        }

                        if (clients != null) {
                            clients.close();
                        }

                    } while (jobs.moveToNext());
                }
            }
            if (jobs != null) {
                jobs.close();
            }
        }
        catch (Exception e) {
            // The exception is logged and swallowed; the caller receives the rows built so far, or
            // null if none were built.
            AppUtils.logError("ReportJobTable.getAllRecords", e);
        }
        return rows;
    }

}
