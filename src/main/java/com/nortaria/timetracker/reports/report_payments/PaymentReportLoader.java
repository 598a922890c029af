/*
 * Builds the flat, ordered row list for the payments report from the payments table, in one of two
 * nestings. loadRecordsByClient nests clients, projects, tasks and optional day-and-note groups,
 * while loadRecordsByDate nests local days, clients, projects, tasks and optional note groups.
 * Both turn the bundle into a filter clause plus a date range, run one top query, and for each row
 * it returns run a child query with the filter values and that row's keys bound. Each level's row
 * is appended before its children. The type number given to each PaymentItem picks the layout and
 * colouring the report adapter uses for it.
 */
package com.nortaria.timetracker.reports.report_payments;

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
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PaymentReportLoader extends AsyncExecutor<PaymentItem> {
    /**
     * Returns rows depth-first: a type 1 client row, then its type 2 project rows. Each project
     * row is followed by its type 3 task rows and, when showNotesValue is 20, marked type 3 rows
     * for each day and note of that task. Returns null when no client rows match. On an exception
     * it logs and returns what was built so far, or null.
     */
    public List<PaymentItem> loadRecordsByClient(int id, long jobId, Bundle args) {
        SettingsBundle settings = new SettingsBundle();
        settings.setBundle(args);
        int filter = settings.getInt("filter");

        String[] parametrNames = new String[] { "clientId", "projectId", "taskId" };
        String[] where_columns = new String[] { "pa.clientId", "pa.projectId", "pa.taskId" };

        // filter 8 has no date range, other filters reserve two arguments for it
        WhereClause wc = new WhereClause(args, parametrNames, where_columns, (filter == 8) ? 0 : 2);
        // The clause is built by WhereClause from args for the three id keys; when a date range
        // follows, its values array carries two spare trailing slots.
        String where = wc.getClause();
        String[] arguments = wc.getValues();
        // With a date range the clause is never empty afterwards. An empty where later therefore
        // means filter 8 with no id clause, and the child queries then bind only their own keys.
        if(filter != 8) {
            if(where.isEmpty()) {
                where += " where (docDate >= ? AND docDate <= ?) ";
            }
            else {
                where += " AND (docDate >= ? AND docDate <= ?) ";
            }

            long start = AppUtils.getPeriodStart(filter, args);
            long end = AppUtils.getPeriodEnd(filter, args);
            // Start and end fill the two reserved trailing slots, in the order of the two docDate
            // placeholders appended last to the clause.
            arguments[arguments.length - 2] = Long.toString(start);
            arguments[arguments.length - 1] = Long.toString(end);
        }
        // else no filter by date

        // get records by client
        List<PaymentItem> records = null;
        try {
            // One row per pa.clientId with matching payments, durations and costs summed, ordered
            // by client name; the left join keeps payments whose client row is absent, with a null
            // name.
            Cursor cursorClients = App.openDatabase().rawQuery(
                "select pa.clientId as clientId, c.name as clientName," +
                " SUM(duration) as duration, SUM(cost) as cost" +
                " from payments as pa " +
                " left join clients as c on c._id = pa.clientId" +
                " left join projects as p on p._id = pa.projectId" +
                " left join tasks as t on t._id = pa.taskId " +
                ((!where.isEmpty())? where : "") +
                " group by pa.clientId" +
                " order by c.name ", arguments);

            // query projects
            String sqlProjects =
                    "select pa.projectId as projectId, p.name as projectName, p.color as color," +
                    " SUM(duration) as duration, SUM(cost) as cost" +
                    " from payments as pa " +
                    " left join projects as p on p._id = pa.projectId" +
                    " left join tasks as t on t._id = pa.taskId " +
                    ((!where.isEmpty())? where : "") +
                    ((!where.isEmpty())? " AND pa.clientId=?" : " where pa.clientId=? ") +
                    " group by pa.projectId, p.color" +
                    " order by p.sortId ";
            // Like the project query above, this one binds one placeholder after the filter's. The
            // project query matches pa.clientId, while this one matches the project link in the
            // tasks table rather than pa.projectId, grouping by task and colour in task sort
            // order.
            String sqlTasks =
                    "select pa.taskId as taskId, t.name as taskName, t.color as color," +
                    " SUM(duration) as duration, SUM(cost) as cost" +
                    " from payments as pa " +
                    " left join projects as p on p._id = pa.projectId" +
                    " left join tasks as t on t._id = pa.taskId" +
                    ((!where.isEmpty())? where : "") +
                    ((!where.isEmpty())? " AND t.projectId=?" : " where t.projectId=? ") +
                    " group by pa.taskId, t.color" +
                    " order by t.sortId ";

            // Groups by local day and note text. docDate moved by the UTC offset now in force (the
            // first placeholder), / 86,400,000, gives a whole day number, e.g. 172,800,000 becomes
            // 2, so payments on the same local day with equal notes merge into one row. No tables
            // are joined here; the filter clause names only pa columns and docDate.
            String dayOffset = Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
            // Placeholder order is the offset in the select list first, then the filter values,
            // then the task id, which is how notesArgs is filled below. The offset is read once
            // per call, so every payment shifts by the same amount whatever its own date.
            String sqlGroups =
                    "select cast(((pa.docDate + ?)/(1000*60*60*24)) as INTEGER) as doc_Date," +
                    " pa.notes as notes," +
                    " SUM(duration) as duration, SUM(cost) as cost" +
                    " from payments as pa " +
                    ((!where.isEmpty())? where : "") +
                    ((!where.isEmpty())? " AND pa.taskId=? " : " where pa.taskId=? ")         +
                    " group by doc_Date, pa.notes " +

                    " order by doc_Date, notes";

            // records stays null unless at least one client row exists.
            if (cursorClients != null && cursorClients.moveToFirst()) {
                records = new ArrayList<PaymentItem>();
                do {
                    String client_name = AppUtils.CursorColumns.getStringColumn(cursorClients, "clientName");
                    long client_duration = AppUtils.CursorColumns.getLongColumn(cursorClients, "duration");
                    float client_sum = AppUtils.CursorColumns.getFloatColumn(cursorClients, "cost");
                    long client_id = AppUtils.CursorColumns.getLongColumn(cursorClients, "clientId");
                    // A client row is added only when the clientId setting is 0; otherwise the
                    // selected client's projects appear without a header row.
                    if(settings.getLong("clientId") == 0) {
                        records.add(new PaymentItem(client_name,
                                        client_duration,
                                        client_sum,
                                        1,
                                        0, false));
                    }

                    // Child arguments are the filter values followed by the parent id, matching
                    // the clause placeholders before the appended pa.clientId=?. For example,
                    // values [a, start, end] and client 7 give [a, start, end, "7"]; with an empty
                    // where only the id is bound.
                    String[] projectArgs = new String[]{Long.toString(client_id)};

                    if (!where.isEmpty()) {
                        projectArgs = new String[arguments.length + 1];
                        for (int j = 0; j < arguments.length; j++) {
                            projectArgs[j] = arguments[j];
                        }
                        projectArgs[projectArgs.length - 1] = Long.toString(client_id);
                    }


                    // One query per client row; its cursor is closed once its rows and their
                    // children are read.
                    Cursor cursorProjects = App.openDatabase().rawQuery(sqlProjects, projectArgs);

                    if (cursorProjects != null && cursorProjects.moveToFirst()) {
                        do {
                            long project_id = AppUtils.CursorColumns.getLongColumn(cursorProjects, "projectId");
                            String project_name = AppUtils.CursorColumns.getStringColumn(cursorProjects, "projectName");
                            long project_duration = AppUtils.CursorColumns.getLongColumn(cursorProjects, "duration");
                            float project_sum = AppUtils.CursorColumns.getFloatColumn(cursorProjects, "cost");
                            int project_color = AppUtils.CursorColumns.getIntColumn(cursorProjects, "color");

                            // Same rule as for clients: no project row when the projectId setting
                            // is non-zero, yet its tasks still follow.
                            if(settings.getLong("projectId") == 0) {
                                records.add(new PaymentItem ( project_name,
                                        project_duration,
                                        project_sum,

                                        2,
                                        project_color, false));
                            }
                            // Same layout as projectArgs, ending with the project id for
                            // t.projectId=?.
                            String[] taskArgs = new String[]{Long.toString(project_id)};
                            if (!where.isEmpty()) {
                                taskArgs = new String[arguments.length + 1];
                                for (int j = 0; j < arguments.length; j++) {
                                    taskArgs[j] = arguments[j];
                                }
                                taskArgs[taskArgs.length - 1] = Long.toString(project_id);
                            }

                            Cursor cursorTasks = App.openDatabase().rawQuery(sqlTasks, taskArgs);

                            if (cursorTasks != null && cursorTasks.moveToFirst()) {
                                do {
                                    String task_name = AppUtils.CursorColumns.getStringColumn(cursorTasks, "taskName");
                                    long task_duration = AppUtils.CursorColumns.getLongColumn(cursorTasks, "duration");
                                    float task_sum = AppUtils.CursorColumns.getFloatColumn(cursorTasks, "cost");
                                    int task_color = AppUtils.CursorColumns.getIntColumn(cursorTasks, "color");
                                    long task_id = AppUtils.CursorColumns.getLongColumn(cursorTasks, "taskId");

                                    // Task rows are always added here; kind carries the task
                                    // colour for the adapter's strip.
                                    records.add(new PaymentItem(task_name,
                                            task_duration,
                                            task_sum,
                                            3,
                                            task_color, false));

                                    // Only a showNotesValue of 20 adds the day-and-note rows.
                                    if(settings.getInt("showNotesValue") == 20) {
                                        // The offset comes first because its placeholder sits in
                                        // the select list, ahead of the where clause. For example,
                                        // offset "7200000", values [a, start, end] and task 9 give
                                        // ["7200000", a, start, end, "9"].
                                        String[] notesArgs = new String[]{dayOffset, Long.toString(task_id)};
                                        if (!where.isEmpty()) {
                                            notesArgs = new String[arguments.length + 2];
                                            notesArgs[0] = dayOffset;
                                            for (int j = 0; j < arguments.length; j++) {
                                                notesArgs[j + 1] = arguments[j];
                                            }
                                            notesArgs[notesArgs.length - 1] = Long.toString(task_id);
                                        }

                                        Cursor cursorGroups = App.openDatabase().rawQuery(sqlGroups, notesArgs);
                                        if (cursorGroups != null && cursorGroups.moveToFirst()) {
                                            do {
                                                String group_name = AppUtils.CursorColumns.getStringColumn(cursorGroups, "notes");
                                                long group_duration = AppUtils.CursorColumns.getLongColumn(cursorGroups, "duration");
                                                float group_money = AppUtils.CursorColumns.getFloatColumn(cursorGroups, "cost");
                                                // Converts the local day number back to milliseconds at
                                                // 86,400,000 per day. Day 2 becomes 172,800,000,
                                                // which is midnight UTC of that day, and it is then
                                                // shown in the device's medium date format, read in
                                                // UTC so it names that same day.
                                                long dayMillis =  24 * 60 * 60 * 1000;
                                                long long_date = dayMillis * AppUtils.CursorColumns.getLongColumn(cursorGroups, "doc_Date");

                                                Date date = new Date(long_date);
                                                java.text.DateFormat dayFormat = DateFormat.getMediumDateFormat(App.getAppContext());
                                                dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                String datestr = dayFormat.format(date);
                                                // The separator is left out when the notes are
                                                // blank: notes "Fix" give "date - Fix", while blank
                                                // notes leave just the date followed by that blank
                                                // text.
                                                String name_with_date = datestr + ((group_name.trim().isEmpty()) ? "" : " - ") + group_name;

                                                // Marked rows, which the adapter tints, carry the
                                                // task colour so the tint matches their task.
                                                records.add(new PaymentItem ( name_with_date,
                                                        group_duration,
                                                        group_money,
                                                        3,
                                                        task_color, true));
                                            } while (cursorGroups.moveToNext());
                                        }
                                        // Closed per task before the next task row is read, so
                                        // only one notes cursor is open at a time.
                                        if (cursorGroups != null) {
                                            cursorGroups.close();
                                        }
                                    }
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
                } while (cursorClients.moveToNext());
            }
            if (cursorClients != null) {
                cursorClients.close();
            }

        } catch(Exception ex) {
            // Any exception ends the whole walk and is only logged.
            AppUtils.logError("ReportPaymentsTable.getAllRecords", ex);
        }

        return records;
    }

    /**
     * Returns rows depth-first: a type 1 row per local day, then that day's type 2 client rows in
     * the primary colour, then type 3 project rows and type 3 task rows. When showNotesValue is
     * 20, marked type 3 rows per note follow each task. Client, project and task rows are skipped
     * when the matching id setting is non-zero, but their children still follow. Every child query
     * is limited to its parent's day number, so each level totals that day only. Returns null when
     * no day rows match.
     */
    public List<PaymentItem> loadRecordsByDate(int id, long taskId, Bundle args) {
        SettingsBundle settings = new SettingsBundle();
        settings.setBundle(args);
        int filter = settings.getInt("filter");
        String[] parametrNames = new String[] { "clientId", "projectId", "taskId" };
        String[] where_columns = new String[] { "pa.clientId", "pa.projectId", "pa.taskId" };
        // Two trailing value slots are reserved for the date range unless filter is 8, as in
        // loadRecordsByClient.
        int position = (filter == 8) ? 0 : 2;
        WhereClause wc = new WhereClause(args, parametrNames, where_columns, position);
        String where = wc.getClause();
        String[] arguments = wc.getValues();

        if(filter != 8) {
            if(where.isEmpty()) {
                where += " where (docDate >= ? AND docDate <= ?) ";
            }
            else {
                where += " AND (docDate >= ? AND docDate <= ?) ";
            }

            long start = AppUtils.getPeriodStart(filter, args);
            long end = AppUtils.getPeriodEnd(filter, args);
            arguments[arguments.length - 2] = Long.toString(start);
            arguments[arguments.length - 1] = Long.toString(end);
        }
        // else no filter by date

        List<PaymentItem> records = null;
        try {

            // One row per local day bucket, docDate moved by the UTC offset now in force (the
            // first placeholder of every query here) / 86,400,000, ordered oldest first.
            String dayOffset = Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
            // Each query below selects and filters on the same shifted day expression, so a child
            // matches exactly the payments of its parent's day.
            String sqlDates =
                "select ((pa.docDate + ?)/(1000*60*60*24)) as doc_Date," +
                " SUM(duration) as duration, SUM(cost) as cost" +
                " from payments as pa " +
                " left join projects as p on p._id = pa.projectId" +
                " left join tasks as t on t._id = pa.taskId " +
                ((!where.isEmpty())? where : "")

                + " group by doc_Date order by doc_Date ";
            // Per-day clients. The where adds doc_Date=? last, so its arguments are the offset,
            // the filter values and then the day number.
            String sqlClients =
                "select pa.clientId as clientId, c.name as clientName," +
                " SUM(duration) as duration, SUM(cost) as cost, " +
                " cast(((pa.docDate + ?)/(1000*60*60*24)) as INTEGER) as doc_Date" +

                " from payments as pa " +
                " left join clients as c on c._id = pa.clientId" +
                " left join projects as p on p._id = pa.projectId" +
                " left join tasks as t on t._id = pa.taskId " +
                ((!where.isEmpty())? where : "") +
                ((!where.isEmpty())? " AND doc_Date=? " : " where doc_Date=? ")
                + " group by doc_Date, pa.clientId"                 +
                " order by doc_Date, c.name ";
            // Binds the client id before the day number, in the order of pa.clientId=? AND
            // doc_Date=?, and groups by project and colour within that day.
            String sqlProjects =
                "select pa.projectId as projectId, p.name as projectName, p.color as color," +
                " SUM(duration) as duration, SUM(cost) as cost, " +
                " cast(((pa.docDate + ?)/(1000*60*60*24)) as INTEGER) as doc_Date" +
                " from payments as pa " +

                " left join projects as p on p._id = pa.projectId" +
                " left join tasks as t on t._id = pa.taskId " +
                ((!where.isEmpty())? where : "") +
                ((!where.isEmpty())? " AND (pa.clientId=? AND doc_Date=?) " : " where pa.clientId=? AND doc_Date=? ")

                + " group by pa.projectId, p.color, doc_Date"                 +
                " order by p.sortId, doc_Date ";
            // Tasks are matched through the tasks table's projectId, as in the by-client report,
            // and limited to the day.
            String sqlTasks =
                "select pa.taskId as taskId, t.name as taskName, t.color as color," +
                " SUM(duration) as duration, SUM(cost) as cost, " +
                " cast(((pa.docDate + ?)/(1000*60*60*24)) as INTEGER) as doc_Date" +
                " from payments as pa " +
                " left join projects as p on p._id = pa.projectId" +
                " left join tasks as t on t._id = taskId" +
                ((!where.isEmpty())? where : "") +
                ((!where.isEmpty())? " AND (t.projectId=? AND doc_Date=?)" : " where t.projectId=? AND doc_Date=? " )
                + " group by pa.taskId, t.color, doc_Date"                 +
                " order by t.sortId ";
                // Note rows for one task and day. Unlike the by-client groups, their names carry
                // no date, since the day row already sits above them.
                String sqlGroups =
                        "select cast(((pa.docDate + ?)/(1000*60*60*24)) as INTEGER) as doc_Date," +
                        " pa.notes as notes," +
                        " SUM(duration) as duration, SUM(cost) as cost" +
                        " from payments as pa " +
                        ((!where.isEmpty())? where : "") +
                        ((!where.isEmpty())? " AND (pa.taskId=? AND doc_Date=?) " : " where pa.taskId=? AND doc_Date=? ")         +
                        " group by pa.notes, doc_Date " +

                        " order by doc_Date, notes";
            // The top query binds the offset and then the filter values, if any.
            String[] dateArgs = new String[]{dayOffset};
            // Every query here starts with the offset; with an empty where, this one binds the
            // offset alone.
            if (!where.isEmpty()) {
                dateArgs = new String[arguments.length + 1];
                dateArgs[0] = dayOffset;
                for (int j = 0; j < arguments.length; j++) {
                    dateArgs[j + 1] = arguments[j] ;
                }
            }
            Cursor cursorDates = App.openDatabase().rawQuery(sqlDates, dateArgs);


            if (cursorDates != null && cursorDates.moveToFirst()) {
                records = new ArrayList<PaymentItem>();
                do {
                    long doc_Date = AppUtils.CursorColumns.getLongColumn(cursorDates, "doc_Date");
                    long date_duration = AppUtils.CursorColumns.getLongColumn(cursorDates, "duration");
                    float date_sum = AppUtils.CursorColumns.getFloatColumn(cursorDates, "cost");
                    // Local day number to milliseconds, e.g. day 2 gives 2 × 86,400,000 = 172,800,000,
                    // midnight UTC, so it is formatted in UTC to name that same day.
                    long date_in_ms = doc_Date  * 24 * 60 * 60 * 1000;
                    Date date = new Date( date_in_ms);
                    java.text.DateFormat dayFormat = DateFormat.getMediumDateFormat(App.getAppContext());
                    dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String datestr = dayFormat.format(date);

                    // Day rows are always added with kind 0; the adapter paints kind only for
                    // types 2 and 3.
                    records.add(new PaymentItem(
                        datestr,
                        date_duration,
                        date_sum,
                        1,
                        0, false));

                    // Offset, filter values, then the day number, e.g. ["7200000", a, start, end,
                    // "19000"] for day 19000.
                    String[] clientArgs = new String[]{dayOffset, Long.toString(doc_Date)};
                    if (!where.isEmpty()) {
                        clientArgs = new String[arguments.length + 2];
                        clientArgs[0] = dayOffset;
                        for (int j = 0; j < arguments.length; j++) {
                            clientArgs[j + 1] = arguments[j];
                        }
                        clientArgs[clientArgs.length - 1] = Long.toString(doc_Date);
                    }

                    Cursor cursorClients = App.openDatabase().rawQuery(sqlClients, clientArgs);

                    if (cursorClients != null && cursorClients.moveToFirst()) {
                        do {
                            String client_name = AppUtils.CursorColumns.getStringColumn(cursorClients, "clientName");
                            long client_duration = AppUtils.CursorColumns.getLongColumn(cursorClients, "duration");
                            float client_sum = AppUtils.CursorColumns.getFloatColumn(cursorClients, "cost");
                            long client_id = AppUtils.CursorColumns.getLongColumn(cursorClients, "clientId");
                            if(settings.getLong("clientId") == 0) {
                                // Client rows have no colour column, so the type 2 strip uses the
                                // app's primary colour.
                                int color = ContextCompat.getColor(App.getAppContext(), R.color.colorPrimary);
                                records.add(new PaymentItem(client_name,
                                        client_duration,
                                        client_sum,
                                        2,
                                        color,
                                        false));
                            }

                            // The offset comes first, then the filter values, with the client id
                            // and day number last in the order of the where's two placeholders.
                            String[] projectArgs = new String[] {dayOffset, Long.toString(client_id ), Long.toString(doc_Date) };
                            if (!where.isEmpty()) {
                                projectArgs = new String[arguments.length + 3];
                                projectArgs[0] = dayOffset;
                                for (int j = 0; j < arguments.length; j++) {
                                    projectArgs[j + 1] = arguments[j];
                                }
                                projectArgs[projectArgs.length - 2] = Long.toString(client_id);
                                projectArgs[projectArgs.length - 1] = Long.toString(doc_Date);
                            }

                            Cursor cursorProjects = App.openDatabase().rawQuery(sqlProjects, projectArgs);

                            if (cursorProjects != null && cursorProjects.moveToFirst()) {
                                do {
                                    long project_id = AppUtils.CursorColumns.getLongColumn(cursorProjects, "projectId");
                                    String project_name = AppUtils.CursorColumns.getStringColumn(cursorProjects, "projectName");
                                    long project_duration = AppUtils.CursorColumns.getLongColumn(cursorProjects, "duration");
                                    float project_sum = AppUtils.CursorColumns.getFloatColumn(cursorProjects, "cost");
                                    int project_color = AppUtils.CursorColumns.getIntColumn(cursorProjects, "color");

                                    // In this report project rows use type 3, the task layout, and
                                    // are skipped when the projectId setting is non-zero.
                                    if(settings.getLong("projectId") == 0) {
                                        records.add(new PaymentItem(
                                                project_name,
                                                project_duration,
                                                project_sum,
                                                3,
                                                project_color, false));
                                    }

                                        // Built even when the project row was skipped, so tasks
                                        // still appear under their day and client.
                                        String[] taskArgs = new String[]{dayOffset, Long.toString(project_id), Long.toString(doc_Date)};
                                        if (!where.isEmpty()) {
                                            taskArgs = new String[arguments.length + 3];
                                            taskArgs[0] = dayOffset;
                                            for (int j = 0; j < arguments.length; j++) {
                                                taskArgs[j + 1] = arguments[j];
                                            }
                                            taskArgs[taskArgs.length - 2] = Long.toString(project_id);
                                            taskArgs[taskArgs.length - 1] = Long.toString(doc_Date);
                                        }

                                        Cursor cursorTasks = App.openDatabase().rawQuery(sqlTasks, taskArgs);
                                        if (cursorTasks != null && cursorTasks.moveToFirst()) {
                                            do {
                                                String task_name = AppUtils.CursorColumns.getStringColumn(cursorTasks, "taskName");
                                                long task_duration = AppUtils.CursorColumns.getLongColumn(cursorTasks, "duration");
                                                float task_sum = AppUtils.CursorColumns.getFloatColumn(cursorTasks, "cost");
                                                int task_color = AppUtils.CursorColumns.getIntColumn(cursorTasks, "color");
                                                long task_id = AppUtils.CursorColumns.getLongColumn(cursorTasks, "taskId");

                                                // Unlike the by-client report, task rows here are
                                                // skipped when the taskId setting is non-zero,
                                                // leaving only their note rows if those are enabled.
                                                if (settings.getLong("taskId") == 0) {
                                                    records.add(new PaymentItem(
                                                            task_name,
                                                            task_duration,
                                                            task_sum,
                                                            3,
                                                            task_color, false));

                                                }

                                                // Same showNotesValue 20 switch as in the by-client
                                                // report.
                                                if(settings.getInt("showNotesValue") == 20) {
                                                    String[] notesArgs = new String[]{dayOffset, Long.toString(task_id), Long.toString(doc_Date)};
                                                    if (!where.isEmpty()) {
                                                        notesArgs = new String[arguments.length + 3];
                                                        notesArgs[0] = dayOffset;
                                                        for (int j = 0; j < arguments.length; j++) {
                                                            notesArgs[j + 1] = arguments[j];
                                                        }
                                                        notesArgs[notesArgs.length - 2] = Long.toString(task_id);
                                                        notesArgs[notesArgs.length - 1] = Long.toString(doc_Date);
                                                    }

                                                    Cursor cursorGroups = App.openDatabase().rawQuery(sqlGroups, notesArgs);

                                                    if (cursorGroups != null && cursorGroups.moveToFirst()) {
                                                        do {
                                                            String group_name = AppUtils.CursorColumns.getStringColumn(cursorGroups, "notes");
                                                            long group_duration = AppUtils.CursorColumns.getLongColumn(cursorGroups, "duration");
                                                            float group_money = AppUtils.CursorColumns.getFloatColumn(cursorGroups, "cost");


                                                            // The name is the note text alone, possibly empty,
                                                            // and the row is marked so the adapter tints it.
                                                            records.add( new PaymentItem(
                                                                    group_name,
                                                                    group_duration,
                                                                    group_money,
                                                                    3,
                                                                    task_color, true));
                                                        } while (cursorGroups.moveToNext());
                                                    }
                                                    if (cursorGroups != null) {
                                                        cursorGroups.close();
                                                    }
                                                }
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

                        } while (cursorClients.moveToNext());
                    }
                    // Each cursor is closed once its rows and their children are read, so at most
                    // one cursor per level is open.
                    if (cursorClients != null) {
                        cursorClients.close();
                    }

                } while (cursorDates.moveToNext());
            }
            if (cursorDates != null) {
                cursorDates.close();
            }

        } catch(Exception ex) {
            // Logged and not rethrown; the caller gets the partial list or null.
            AppUtils.logError("ReportPaymentTable.getAllRecords", ex);
        }

        return records;
    }

}
