/*
 * Reads plan-versus-fact durations from the app database with raw SQL. Each statement left-joins
 * the plans table to per-group sums of job durations, optionally limited to a start date window,
 * and excludes archived projects and completed tasks. getTotals returns today, week and month sums
 * in a Bundle. queryRecords runs three statements to build a flat client, project, task hierarchy.
 * One query lists clients, then for each client a query lists its projects, then for each project
 * a query lists its tasks, appending rows of types 1, 2 and 3 in that order.
 */
package com.nortaria.timetracker.reports.report_pfa;

import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.WhereClause;
import com.nortaria.timetracker.reports.report_jobs.JobRow;

import java.util.ArrayList;
import java.util.List;

public class ReportPFAQuery extends AsyncExecutor<JobRow> {
    /**
     * getTotals
     * Возвращает фактические и плановые итоги за сегодня, неделю и месяц.
     *
     * @return Bundle
     */
    public Bundle getTotals() {
        // Stays empty if the query fails, because any exception is swallowed; callers then find
        // none of the keys.
        Bundle totals = new Bundle();
        try {
            // Условие соединения левой таблицы планов и правой (данных о фактическом
            // выполнении): clientId, projectId, taskId и период выполнения.
            String sql = "select \"today\" as break, SUM(plan.plan) as planDuration," +
                    " SUM(j.duration) as jDuration" +
                    " from plans as plan " +
                    " left join clients as c on c._id = plan.clientId" +
                    " left join projects as p on p._id = plan.projectId" +
                    " left join tasks as t on t._id = plan.taskId " +
                    " left join (select clientId, projectId, taskId, SUM(duration) as duration" +
                    " from jobs" +
                    " where (startDate >= ? AND startDate <= ?)" +
                    " group by clientId, projectId, taskId) as j" +
                    " on j.clientId = plan.clientId AND j.projectId = plan.projectId AND j.taskId = plan.taskId" +
                    " where plan.period=?" +
                    " AND p.archived = 0 AND t.completed = 0 " +
                    " group by break" +
                    " UNION " +
                    "select \"week\" as break, SUM(plan.plan) as planDuration," +
                    " SUM(j.duration) as jDuration" +
                    " from plans as plan " +
                    " left join clients as c on c._id = plan.clientId" +
                    " left join projects as p on p._id = plan.projectId" +
                    " left join tasks as t on t._id = plan.taskId " +
                    " left join (select clientId, projectId, taskId, SUM(duration) as duration" +
                    " from jobs" +
                    " where (startDate >= ? AND startDate <= ?)" +
                    " group by clientId, projectId, taskId) as j" +
                    " on j.clientId = plan.clientId AND j.projectId = plan.projectId AND j.taskId = plan.taskId" +
                    " where plan.period=?" +
                    " AND p.archived = 0 AND t.completed = 0 " +
                    " group by break" +
                    " UNION " +
                    "select \"month\" as break, SUM(plan.plan) as planDuration," +
                    " SUM(j.duration) as jDuration" +
                    " from plans as plan " +
                    " left join clients as c on c._id = plan.clientId" +
                    " left join projects as p on p._id = plan.projectId" +
                    " left join tasks as t on t._id = plan.taskId " +
                    " left join (select clientId, projectId, taskId, SUM(duration) as duration" +
                    " from jobs" +
                    " where (startDate >= ? AND startDate <= ?)" +
                    " group by clientId, projectId, taskId) as j" +
                    " on j.clientId = plan.clientId AND j.projectId = plan.projectId AND j.taskId = plan.taskId" +
                    " where plan.period=?" +
                    " AND p.archived = 0 AND t.completed = 0 " +
                    " group by break";
            // The three UNION blocks differ only in their label and in their three arguments
            // (start, end, plan period); null settings make the period bounds come from AppUtils
            // alone.
            long todayStart = AppUtils.getPeriodStart(0, null);
            long todayEnd = AppUtils.getPeriodEnd(0, null);
            long weekStart = AppUtils.getPeriodStart(1, null);
            long weekEnd = AppUtils.getPeriodEnd(1, null);
            long monthStart = AppUtils.getPeriodStart(2, null);
            long monthEnd = AppUtils.getPeriodEnd(2, null);
            // Order must follow the placeholders in the SQL text: for each block the jobs start
            // and end come first, then plan.period, giving nine values.
            String[] values = new String[9];
            values[0] = Long.toString(todayStart);
            values[1] = Long.toString(todayEnd);
            // Formats.periodToType turns a report period into the value compared with
            // plans.period.
            values[2] = Integer.toString(Formats.periodToType(0));
            values[3] = Long.toString(weekStart);
            values[4] = Long.toString(weekEnd);
            values[5] = Integer.toString(Formats.periodToType(1));
            values[6] = Long.toString(monthStart);
            values[7] = Long.toString(monthEnd);
            values[8] = Integer.toString(Formats.periodToType(2));
            Cursor cursor = App.openDatabase().rawQuery(sql, values);
            // An empty result leaves the bundle without keys.
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    // The label column decides which pair of keys receives the row's actual and
                    // planned sums.
                    String period = AppUtils.CursorColumns.getStringColumn(cursor, "break");
                    if (period.equals("today")) {
                        totals.putLong("hoursFactToday", AppUtils.CursorColumns.getLongColumn(cursor, "jDuration"));
                        totals.putLong("hoursPlanToday", AppUtils.CursorColumns.getLongColumn(cursor, "planDuration"));
                    } else if (period.equals("week")) {
                        totals.putLong("hoursFactWeek", AppUtils.CursorColumns.getLongColumn(cursor, "jDuration"));
                        totals.putLong("hoursPlanWeek", AppUtils.CursorColumns.getLongColumn(cursor, "planDuration"));
                    } else if (period.equals("month")) {
                        totals.putLong("hoursFactMonth", AppUtils.CursorColumns.getLongColumn(cursor, "jDuration"));
                        totals.putLong("hoursPlanMonth", AppUtils.CursorColumns.getLongColumn(cursor, "planDuration"));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ignored) {
        }
        return totals;
    }

    /**
     * queryRecords: reads the plan-to-fact report rows from the database.
     *
     * @param tag      the tag for identifying calls
     * @param fromId   0L
     * @param settings the Bundle which contains conditions of query
     * @return list of report rows or null
     */
    public List<JobRow> queryRecords(int tag, long fromId, Bundle settings) {
        // Wrapping the bundle gives typed access to the filter keys without changing the caller's
        // bundle.
        SettingsBundle settingsBundle = new SettingsBundle();
        settingsBundle.setBundle(settings);
        // The report period selects the date window for jobs, and its converted value is matched
        // against plans.period.
        int period = settingsBundle.getInt("filter");
        int planPeriod = Formats.periodToType(period);
        // Прочитать из переменных
        List<JobRow> rows = null;
        // Maps each settings key to the plans column it filters, so clientId in the settings
        // becomes a condition on plan.clientId.
        String[] keys = {"clientId", "projectId", "taskId"};
        String[] values = {"plan.clientId", "plan.projectId", "plan.taskId"};
        // The index arithmetic below assumes the returned values array has that many slots beyond
        // the filter values: one for the plan period, plus two for start and end unless the period
        // is 8.
        WhereClause where = new WhereClause(settings, keys, values, (period == 8) ? 1 : 3);
        String filter = where.getClause();
        String[] wargs = where.getValues();
        // The last placeholder in every statement is plan.period=?, which the filter string below
        // adds at its end.
        wargs[wargs.length - 1] = Integer.toString(planPeriod);
        // Дополнительное условие только для таблицы Jobs
        String filterJobs = "";
        // For period 8 the jobs subquery has no date condition, so all recorded durations are
        // counted.
        if (period != 8) { // для всего периода не нужно
            long start = AppUtils.getPeriodStart(period, settings);
            long end = AppUtils.getPeriodEnd(period, settings);
            // The clone keeps the filter values, because slots 0 and 1 are about to be overwritten
            // with the period bounds.
            String[] tempArgs = wargs.clone();
            wargs[0] = Long.toString(start);
            wargs[1] = Long.toString(end);
            // на 2 больше (начало и конец периода)
            int filterCount = tempArgs.length - 3;
            if (filterCount > 0) {
                for (int i = 0; i < filterCount; i++) {
                    wargs[i + 2] = tempArgs[i];
                }
            }
            // This text goes into each jobs subquery, whose placeholders come before the filter's
            // in every statement.
            filterJobs = " where (startDate >= ? AND startDate <= ?)";
        }
        // дополнительные условия для левой таблицы
        if (filter.isEmpty())
            filter = " where plan.period=? ";
        else
            filter += " AND plan.period=? ";
        // All three statements share filterJobs and filter, so the same argument array fits each;
        // the project and task statements take one more trailing id.
        try {
            // sql для суммирования в пределах клиента
            String sqlProjects = "select plan.projectId, p.name as projectName," +
                    " p.color, SUM(plan.plan) as planDuration," +
                    " SUM(j.duration) as jDuration" +
                    " from plans as plan " +
                    " left join projects as p on p._id = plan.projectId" +
                    " left join tasks as t on t._id = plan.taskId " +
                    " left join (select projectId, taskId, SUM(duration) as duration" +
                    " from jobs" +
                    filterJobs +
                    " group by projectId, taskId) as j" +
                    " on j.projectId = plan.projectId AND j.taskId = plan.taskId" +
                    filter +
                    " AND p.archived = 0 AND t.completed = 0" +
                    " AND plan.clientId = ?" +
                    " group by projectName, plan.projectId, p.color order by p.sortId ASC ";
            // sql для суммирования в пределах проекта
            String sqlTasks = "select t.name as taskName, t.color, SUM(plan.plan) as planDuration," +
                    " SUM(j.duration) as jDuration" +
                    " from plans as plan " +
                    " left join projects as p on p._id = plan.projectId" +
                    " left join tasks as t on t._id = plan.taskId " +
                    " left join (select projectId, taskId, SUM(duration) as duration" +
                    " from jobs" +
                    filterJobs +
                    " group by projectId, taskId) as j" +
                    " on j.projectId = plan.projectId AND j.taskId = plan.taskId" +
                    filter +
                    " AND p.archived = 0 AND t.completed = 0" +
                    " AND plan.projectId = ?" +
                    " group by taskName, t.color order by t.sortId ASC ";
            // Плановые задания группируем по clientId, затем по projectId, затем по taskId
            // Условие соединения левой таблицы планов и правой (данных о фактическом
            // выполнении): clientId, projectId, taskId и период выполнения.
            String sql = "select plan.clientId, c.name as clientName, SUM(plan.plan) as planDuration," +
                    " SUM(j.duration) as jDuration" +
                    " from plans as plan " +
                    " left join clients as c on c._id = plan.clientId" +
                    " left join projects as p on p._id = plan.projectId" +
                    " left join tasks as t on t._id = plan.taskId " +
                    " left join (select clientId, projectId, taskId, SUM(duration) as duration" +
                    " from jobs" +
                    filterJobs +
                    " group by clientId, projectId, taskId) as j" +
                    " on j.clientId = plan.clientId AND j.projectId = plan.projectId AND j.taskId = plan.taskId" +
                    filter +
                    " AND p.archived = 0 AND t.completed = 0 " +
                    " group by clientName, plan.clientId order by clientName ";
            // The client query takes wargs exactly, because it has no trailing id condition.
            Cursor cursor = App.openDatabase().rawQuery(sql, wargs);
            // проход по списку клиентов
            if ((cursor != null) && (cursor.moveToFirst())) {
                // The list is created only once at least one client row exists.
                rows = new ArrayList<>();
                // добавить строки записи из Cursor
                do {
                    String cname = AppUtils.CursorColumns.getStringColumn(cursor, "clientName");
                    long cid = AppUtils.CursorColumns.getLongColumn(cursor, "plan.clientId");
                    long cplan = AppUtils.CursorColumns.getLongColumn(cursor, "planDuration");
                    long cjob = AppUtils.CursorColumns.getLongColumn(cursor, "jDuration");
                    // A client row is added only when no client filter is set; with a filter, the
                    // header row names the client instead.
                    if (settingsBundle.getLong("clientId") == 0) {
                        rows.add(new JobRow(cname, cjob, cplan, 1, 0, false));
                    }
                    // Добавить список проектов
                    String[] pargs = new String[wargs.length + 1];
                    for (int i = 0; i < wargs.length; i++) {
                        pargs[i] = wargs[i];
                    }
                    pargs[pargs.length - 1] = Long.toString(cid);
                    Cursor projectCursor = App.openDatabase().rawQuery(sqlProjects, pargs);
                    // проход по списку проектов
                    if ((projectCursor != null) && (projectCursor.moveToFirst())) {
                        do {
                            String pname = AppUtils.CursorColumns.getStringColumn(projectCursor, "projectName");
                            long pid = AppUtils.CursorColumns.getLongColumn(projectCursor, "plan.projectId");
                            long pplan = AppUtils.CursorColumns.getLongColumn(projectCursor, "planDuration");
                            long pjob = AppUtils.CursorColumns.getLongColumn(projectCursor, "jDuration");
                            int color = AppUtils.CursorColumns.getIntColumn(projectCursor, "p.color");
                            // Project rows are likewise left out when a project filter is set,
                            // while their tasks are still listed.
                            if (settingsBundle.getLong("projectId") == 0) {
                                rows.add(new JobRow(pname, pjob, pplan, 2, color, false));
                            }
                            // Добавить список заданий
                            pargs[pargs.length - 1] = Long.toString(pid);
                            Cursor taskCursor = App.openDatabase().rawQuery(sqlTasks, pargs);
                            // проход по списку заданий
                            if ((taskCursor != null) && (taskCursor.moveToFirst())) {
                                do {
                                    String tname = AppUtils.CursorColumns.getStringColumn(taskCursor, "taskName");
                                    long tplan = AppUtils.CursorColumns.getLongColumn(taskCursor, "planDuration");
                                    long tjob = AppUtils.CursorColumns.getLongColumn(taskCursor, "jDuration");
                                    int rgb = AppUtils.CursorColumns.getIntColumn(taskCursor, "t.color");
                                    // Task rows are always added and are the only type the
                                    // activity sums into the total row.
                                    rows.add(new JobRow(tname, tjob, tplan, 3, rgb, false));
                                } while (taskCursor.moveToNext());
                            }
                            if (taskCursor != null)
                                taskCursor.close();
                        } while (projectCursor.moveToNext());
                    }
                    if (projectCursor != null)
                        projectCursor.close();
                } while (cursor.moveToNext());
            } else {
                // No client rows means null rather than an empty list.
                rows = null;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            // After an exception, whatever rows were built so far are returned, which may be a
            // partial list or null.
            AppUtils.logError("ReportPFATable.getAllRecords", ex);
        }
        return rows;
    }

}
