/*
 * Runs one SQLite aggregate query that sums job durations for the chart and returns one Job per
 * group holding its id, name and total duration. Grouping follows the filter bundle: by client
 * with no filter, by task when projectId is set, and by project when only clientId is set. The
 * WHERE text and its argument array are built side by side so that each ? matches its value in
 * order: WhereClause conditions first, then the period bounds, then the project or client id.
 */
package com.nortaria.timetracker.reports.chart;

import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.WhereClause;

import java.util.ArrayList;
import java.util.List;

public class ChartJobsQuery extends AsyncExecutor<Job> {

    public List<Job> queryJobs(int jobsReportType, long jobId, Bundle savedState) {
        SettingsBundle settings = new SettingsBundle();
        settings.setBundle(savedState);
        // filter is the period index. hoursValue 1 keeps only billable hours, 2 keeps only
        // non-billable hours, and any other value adds no condition.
        int period = settings.getInt("filter");
        int billable = settings.getInt("hoursValue");
        String[] parametersColumns = {"clientId", "projectId", "taskId"};
        String[] tableColumns = {"j.clientId","j.projectId","j.taskId"};
        // Period 8 adds no date condition, so no argument slots are reserved for it.
        WhereClause whereClause = new WhereClause(savedState, parametersColumns, tableColumns,
            (period == 8) ? 0 : 2); // Reserve slots for the period bounds

        String whereStatement = whereClause.getClause();
        String[] args = whereClause.getValues();
        // The date condition is appended after the WhereClause text, and the two reserved slots at
        // the end of args take its two ? values.
        if(period != 8) {
            whereStatement += (whereStatement.isEmpty()) ?
                    " where (startDate >= ? AND startDate <= ?) " :
                    " AND (startDate >= ? AND startDate <= ?) ";
            long since = AppUtils.getPeriodStart(period, savedState);
            long till = AppUtils.getPeriodEnd(period, savedState);
            // If args has three entries, since and till go to indexes 1 and 2, behind whatever
            // WhereClause filled in.
            args[args.length - 2] = Long.toString(since);
            args[args.length - 1] = Long.toString(till);
        }
        // The billable conditions use no ? placeholders, so args needs no change.
        if(billable == 1) { // Billable
            whereStatement += (whereStatement.isEmpty()) ? " where " : " AND " ;
            whereStatement += " (p.billable = 1 AND t.billable = 1) ";
        }
        else if(billable == 2) { // Not-Billable
            whereStatement += (whereStatement.isEmpty()) ? " where " : " AND " ;
            whereStatement += " (p.billable = 0 OR t.billable = 0) ";
        }

        List<Job> jobs = null;
        try {
            String queryString = "select j.clientId as id, c.name as name, SUM(duration) as duration "
                + "from jobs as j " +
                " left join clients as c on c._id = j.clientId "
                + " left join projects as p on p._id = j.projectId "
                + " left join tasks as t on t._id = j.taskId "
                + whereStatement +
                " group by j.clientId " +
                " order by c.name ";

            // The project filter's extra ? comes last in the SQL, so its value is appended as the
            // last argument.
            if(settings.getLong("projectId") != 0) { // Need to show all job's tasks for the specific project:
                queryString = "select j.taskId as id, t.name as name, SUM(duration) as duration " +
                " from jobs as j " +
                    " left join projects as p on p._id = j.projectId "
                    + " left join tasks as t on t._id = j.taskId "
                    + whereStatement +
                    " AND j.projectId = ? " +
                    " group by j.taskId " +
                    " order by t.name ";

                String[] newArgs = new String[args.length + 1];
                for(int i = 0; i < args.length; i++) {
                    newArgs[i] = args[i];
                }
                newArgs[args.length] = Long.toString(settings.getLong("projectId"));
                args = newArgs;
            }
            else if(settings.getLong("clientId") != 0) { // Need to show all job's projects for the specific client:
                queryString = "select j.projectId as id, p.name as name, SUM(duration) as duration " +
                    " from jobs as j " +
                    " left join projects as p on p._id = j.projectId "
                    + " left join tasks as t on t._id = j.taskId "
                    + whereStatement +
                    " AND j.clientId = ? " +
                    " group by j.projectId " +
                    " order by p.name ";

                String[] newArgs = new String[args.length + 1];
                for(int i = 0; i < args.length; i++) {
                    newArgs[i] = args[i];
                }
                newArgs[args.length] = Long.toString(settings.getLong("clientId"));
                args = newArgs;
            }


            Cursor cursor = App.openDatabase().rawQuery(queryString, args);
            // jobs stays null when the query returns no rows, so callers see null rather than an
            // empty list.
            if (cursor != null && cursor.moveToFirst()) {
                jobs = new ArrayList<>();
                do {
                    String name = AppUtils.CursorColumns.getStringColumn(cursor, "name");
                    long duration = AppUtils.CursorColumns.getLongColumn(cursor, "duration");
                    long ident = AppUtils.CursorColumns.getLongColumn(cursor, "id");
                    // Only id, name and duration are filled; every other Job field is zero or an
                    // empty string.
                    jobs.add(new Job(ident, name, 0, "", 0, "", 0, 0, 0, duration, 0, "", 0, 0));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        catch(Exception ex) {
            AppUtils.logError("ChartTable.getAllRecords", ex);
        }
        return jobs;
    }
}
