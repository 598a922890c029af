/*
 * Builds the balance report by reading billed hours and cost from jobs and paid hours and cost
 * from payments, up to the end of a chosen day, and merging the two per id. getAllRecords walks
 * clients, then the projects of each client, then the tasks of each project, with one
 * jobs/payments query pair per step. It emits one flat list in that order with levels 1, 2 and 3.
 * getTotals sums billed and paid figures for everything up to today with one UNION query. Both
 * keep only billable projects that are not archived and billable tasks that are not completed.
 */
package com.nortaria.timetracker.reports.report_balances;

import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.WhereClause;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class ReportBalanceTable extends AsyncExecutor<BalanceRow> {

    /**
     * Runs the jobs query first and keys each row by id with zero paid figures. It then runs the
     * payments query with the same arguments: an id already present gets its paid figures filled
     * in, and a new id becomes a row with zero billed figures. LinkedHashMap keeps the jobs order,
     * with payment-only ids after it. Both queries must take exactly whereArgs as their bind
     * values.
     */
    private LinkedHashMap<Long,BalanceRow> queryBalances(String qJobs, String qPayments, String[] whereArgs, boolean hasColor) {
        LinkedHashMap<Long,BalanceRow> rows = new LinkedHashMap<>();
        Cursor cursor = App.openDatabase().rawQuery(qJobs, whereArgs);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = AppUtils.CursorColumns.getLongColumn(cursor, "id");
                String name = AppUtils.CursorColumns.getStringColumn(cursor, "name");
                long duration = AppUtils.CursorColumns.getLongColumn(cursor, "duration");
                float cost = AppUtils.CursorColumns.getFloatColumn(cursor, "cost");
                int color = 0;
                // Read only when asked, because the client queries select no color column.
                if (hasColor)
                    color = AppUtils.CursorColumns.getIntColumn(cursor, "color");
                rows.put(id, new BalanceRow(name,
                        duration, cost,
                        0, 0, 0, color, false));
            } while (cursor.moveToNext());
        }
        // Closed before the variable is reused for the payments cursor.
        if (cursor != null)
            cursor.close();
        cursor = App.openDatabase().rawQuery(qPayments, whereArgs);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = AppUtils.CursorColumns.getLongColumn(cursor, "id");
                String name = AppUtils.CursorColumns.getStringColumn(cursor, "name");
                long duration = AppUtils.CursorColumns.getLongColumn(cursor, "duration");
                float cost = AppUtils.CursorColumns.getFloatColumn(cursor, "cost");
                int color = 0;
                if (hasColor)
                    color = AppUtils.CursorColumns.getIntColumn(cursor, "color");
                if (rows.containsKey(id)) {
                    BalanceRow row = rows.get(id);
                    row.setPaidHours(duration);
                    row.setPaidAmount(cost);
                } else {
                    rows.put(id, new BalanceRow(name,
                            0, 0, duration, cost, 0, color, false));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return rows;
    }

    /**
     * Ignores any filters and uses the end of today as the cutoff. The break column tags each half
     * of the UNION as billed or paid, and each tag fills its own pair of keys. A side with no
     * matching rows yields no group, so its keys are left out of the Bundle. An exception leaves
     * the Bundle partial or empty.
     */
    public Bundle getTotals() {
        Bundle result = new Bundle();
        Calendar cal = Calendar.getInstance();
        final long until_date = AppUtils.endOfDayMillis(cal.getTimeInMillis());
        String where = " where (j.endDate <= ?) AND (p.billable = 1 AND t.billable = 1 AND p.archived = 0 AND t.completed = 0) ";
        String whereP = " where (pa.docDate <= ?) AND (p.billable = 1 AND t.billable = 1 AND p.archived = 0 AND t.completed = 0) ";
        // One value per half of the UNION, in the order the two placeholders appear.
        String[] whereArgs = new String[] {
                Long.toString(until_date),
                Long.toString(until_date) };
        try {
            String query = "select \"billed\" as break, SUM(j.duration) as duration, SUM(j.cost) as cost " +
                    "from jobs as j " +
                    " left join projects as p on p._id = j.projectId " +
                    "left join tasks as t on t._id = j.taskId " + where +
                    " group by break";
            query += " UNION ";
            query += "select \"paid\" as break, SUM(pa.duration) as duration, SUM(pa.cost) as cost " +
                    "from payments as pa " +
                    " left join projects as p on p._id = pa.projectId " +
                    "left join tasks as t on t._id = pa.taskId " + whereP +
                    " group by break";
            Cursor cursor = App.openDatabase().rawQuery(query, whereArgs);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String brk = AppUtils.CursorColumns.getStringColumn(cursor, "break");
                    if (brk.equals("billed")) {
                        result.putLong("hoursBilled", AppUtils.CursorColumns.getLongColumn(cursor, "duration"));
                        result.putFloat("amountBilled", AppUtils.CursorColumns.getFloatColumn(cursor, "cost"));
                    } else if (brk.equals("paid")) {
                        result.putLong("hoursPaid", AppUtils.CursorColumns.getLongColumn(cursor, "duration"));
                        result.putFloat("amountPaid", AppUtils.CursorColumns.getFloatColumn(cursor, "cost"));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    /**
     * Returns null when no client row comes back, or when an exception is thrown before the list
     * is created.
     */
    public List<BalanceRow> getAllRecords(int limit, long id, Bundle args) {
        ArrayList<BalanceRow> rows = null;
        SettingsBundle filters = new SettingsBundle();
        filters.setBundle(args);
        String[] filterColumns = new String[] { "clientId", "projectId", "taskId" };
        String[] filterColumnsJ = new String[] { "j.clientId", "j.projectId", "j.taskId" };
        String[] filterColumnsP = new String[] { "pa.clientId", "pa.projectId", "pa.taskId" };
        // Only the clause is taken from the payments WhereClause. Its bind values come from this
        // jobs one, so both must place their placeholders in the same order.
        WhereClause wc = new WhereClause(args, filterColumns, filterColumnsJ, 0);
        String where = wc.getClause();
        String[] whereArgs = wc.getValues();
        String whereP =
                new WhereClause(args, filterColumns, filterColumnsP, 0).getClause();
        Calendar cal = Calendar.getInstance();
        // A zero date means unset and falls back to now. The end of that day is used so that
        // entries made later on the chosen day still count.
        long dateClause = filters.getLong("mStartDate");
        if (dateClause == 0)
            dateClause = cal.getTimeInMillis();
        final long until_date = AppUtils.endOfDayMillis(dateClause);
        String whereJobs, wherePayments;
        // A non-empty filter clause must already carry its where keyword, because the date and
        // billable conditions are joined to it with AND.
        if (where.isEmpty())
            whereJobs = " where (j.endDate <= ?) AND (p.billable = 1 AND t.billable = 1 AND p.archived = 0 AND t.completed = 0) ";
        else
            whereJobs =  where + " AND (j.endDate <= ?) AND (p.billable = 1 AND t.billable = 1 AND p.archived = 0 AND t.completed = 0) ";
        if (whereP.isEmpty())
            wherePayments = " where (pa.docDate <= ?) AND (p.billable = 1 AND t.billable = 1 AND p.archived = 0 AND t.completed = 0) ";
        else
            wherePayments = whereP + " AND (pa.docDate <= ?) AND (p.billable = 1 AND t.billable = 1 AND p.archived = 0 AND t.completed = 0) ";
        // The filter values come first, then the cutoff, matching the placeholder order. With only
        // a client filter of 7, this gives ["7", cutoff].
        String[] datedArgs = new String[whereArgs.length + 1];
        for(int i=0; i < whereArgs.length; i++)
            datedArgs[i] = whereArgs[i];
        datedArgs[whereArgs.length] = Long.toString(until_date);
        try {

            // Aggregate totals by Client

            String qClients =
                    "select j.clientId as id, c.name as name, SUM(j.duration) as duration, SUM(j.cost) as cost " +
                    "from jobs as j " +
                    " left join clients as c on c._id = j.clientId " +
                    "left join projects as p on p._id = j.projectId " +
                    "left join tasks as t on t._id = j.taskId " + whereJobs +
                    " group by j.clientId order by c.name";

            // Neither client query selects a color, so queryBalances is called with hasColor false
            // for this pair.
            String qPaymentsByClients =
                    "select pa.clientId as id, c.name as name, SUM(pa.duration) as duration, SUM(pa.cost) as cost " +
                    "from payments as pa " +
                    " left join clients as c on c._id = pa.clientId " +
                    "left join projects as p on p._id = pa.projectId " +
                    "left join tasks as t on t._id = pa.taskId " + wherePayments +
                    " group by pa.clientId order by c.name";

            // construct queries for Projects and Tasks

            String qProjects =
                    "select j.projectId as id, p.name as name, p.color as color, " +
                            "SUM(j.duration) as duration, SUM(j.cost) as cost " +
                            " from jobs as j " +
                            " left join projects as p on p._id = j.projectId " +
                            "left join tasks as t on t._id = j.taskId "
                            + whereJobs + " AND j.clientId=?"
                            + " group by j.projectId, p.color order by p.sortId ";

            // Ends with a clientId placeholder, so its arguments are datedArgs plus the current
            // client id. Grouping also by p.color lets color be selected next to the sums.
            String qPaymentsByProjects =
                            "select pa.projectId as id, p.name as name, p.color as color, " +
                            "SUM(pa.duration) as duration, SUM(pa.cost) as cost " +
                            " from payments as pa " +
                            " left join projects as p on p._id = pa.projectId " +
                            "left join tasks as t on t._id = pa.taskId "
                            + wherePayments + " AND pa.clientId=?"
                            + " group by pa.projectId, p.color order by p.sortId ";

            // Filters on t.projectId, bound to the current project id. Tasks come through a left
            // join, and t.billable = 1 rejects rows whose task is missing.
            String qTasks =
                    "select j.taskId as id, t.name as name, t.color as color, " +
                            "SUM(j.duration) as duration, SUM(j.cost) as cost " +
                            " from jobs as j " +
                            " left join projects as p on p._id = j.projectId " +
                            "left join tasks as t on t._id = j.taskId"
                            + whereJobs + " AND t.projectId=?"
                            + " group by j.taskId, t.color order by t.sortId ";

            // Mirrors qTasks for payments, so paid figures merge by task id.
            String qPaymentsByTasks =
                            "select pa.taskId as id, t.name as name, t.color as color, " +
                            "SUM(pa.duration) as duration, SUM(pa.cost) as cost " +
                            " from payments as pa " +
                            " left join projects as p on p._id = pa.projectId " +
                            "left join tasks as t on t._id = pa.taskId"
                            + wherePayments + " AND t.projectId=?"
                            + " group by pa.taskId, t.color order by t.sortId ";

            // Execute queries and merge the result

            LinkedHashMap<Long,BalanceRow> clients = queryBalances(qClients, qPaymentsByClients, datedArgs, false);
            // Left null when there are no clients, so the loader receives null rather than an
            // empty list.
            if (clients.size() > 0)
                rows = new ArrayList<>();
            // client data
            for(long clientId: clients.keySet()) {
                BalanceRow bRow = clients.get(clientId);
                // With a client filter set, the client header row is dropped, but its projects and
                // tasks are still gathered.
                if (filters.getLong("clientId") == 0)
                    rows.add(new BalanceRow(
                        bRow.getName(),
                        bRow.getBilledHours(), bRow.getBilledAmount(),
                        bRow.getPaidHours(), bRow.getPaidAmount(),
                        1, 0, false));
                // project data
                String[] projectArgs = new String[datedArgs.length + 1];
                // Copies datedArgs and appends the client id. With no filters this gives [cutoff,
                // "12"] for client 12.
                for(int i=0; i < datedArgs.length; i++)
                    projectArgs[i] = datedArgs[i];
                projectArgs[datedArgs.length] = Long.toString(clientId);
                // The query count grows with the hierarchy: 2 for clients, 2 per client and 2 per
                // project. For 3 clients with 4 projects each, that is 2 + 6 + 24 = 32 queries.
                LinkedHashMap<Long,BalanceRow> projects = queryBalances(qProjects, qPaymentsByProjects, projectArgs, true);
                for(long projectId: projects.keySet()) {
                    bRow = projects.get(projectId);
                    // Same rule one level down: a project filter drops project header rows but
                    // keeps their tasks.
                    if (filters.getLong("projectId") == 0)
                        rows.add(new BalanceRow(
                                    bRow.getName(),
                                    bRow.getBilledHours(), bRow.getBilledAmount(),
                                    bRow.getPaidHours(), bRow.getPaidAmount(),
                                    2, bRow.getColor(), false));
                    // task data
                    String[] taskArgs = new String[datedArgs.length + 1];
                    for(int i=0; i < datedArgs.length; i++)
                        taskArgs[i] = datedArgs[i];
                    taskArgs[datedArgs.length] = Long.toString(projectId);
                    LinkedHashMap<Long,BalanceRow> tasks = queryBalances(qTasks, qPaymentsByTasks, taskArgs, true);
                    for(long taskId: tasks.keySet()) {
                        bRow = tasks.get(taskId);
                        // Task rows are always added, and they are the only rows the activity sums
                        // into its totals.
                        rows.add(new BalanceRow(
                                bRow.getName(),
                                bRow.getBilledHours(), bRow.getBilledAmount(),
                                bRow.getPaidHours(), bRow.getPaidAmount(),
                                3, bRow.getColor(), false));
                    }
                }
            }
        } catch (Exception e) {
            // Logs the error and returns whatever was built so far, which can be partial or null.
            AppUtils.logError("ReportBalanceTable.getAllRecords", e);
        }
        return rows;
    }
}
