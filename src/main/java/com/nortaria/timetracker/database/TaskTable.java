/*
 * Reads and writes the tasks table. Reads join each task to its project and client names, and the
 * order follows sortid. Each static helper creates a new TaskTable. Most helpers call an instance
 * method ending in Async, which wraps one write in a local DbOperation class and hands it to the
 * inherited execute along with the caller's loader. Every write except updateCompleted ends with
 * TrackerAppWidgetProvider.updateWidgets. Inserting a task also adds a type 3 tracker entry for
 * its id, and both delete paths remove those entries. checkForDelete and getTask run at once
 * instead of going through execute, and getTasks also runs at once unless appendTasksAsync calls
 * it.
 */
package com.nortaria.timetracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.TrackerAppWidgetProvider;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.DbOperation;
import com.nortaria.timetracker.tasks.Task;
import com.nortaria.timetracker.tracker.TrackerEntry;
import com.nortaria.timetracker.tracker.TrackerQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * Each static helper below builds a fresh TaskTable and hands the work to it; the instance methods
 * with an Async suffix queue a DbOperation through execute.
 */
public class TaskTable extends AsyncExecutor<Task> {
    public TaskTable() {
    }

    /**
     * Only queues the reorder, so the new order is not in the table when this returns.
     */
    static public void updateSortId(long taskId, long oldSortId, long targetId, long newSortId, android.support.v4.content.Loader loader) {
        TaskTable tt = new TaskTable();
        tt.updateSortIdAsync(taskId, oldSortId, targetId, newSortId, loader);
    }

    static public void appendTasks(long oldProjectId, long newProjectId, android.support.v4.content.Loader loader) {
        TaskTable tt = new TaskTable();
        tt.appendTasksAsync(oldProjectId, newProjectId, loader);
    }

    static public void deleteForProject(long projectId, android.support.v4.content.Loader loader) {
        TaskTable tt = new TaskTable();
        tt.deleteForProjectAsync(projectId, loader);
    }

    public static void deleteTask(Task task, android.support.v4.content.Loader loader) {
        TaskTable tt = new TaskTable();
       tt.deleteTaskAsync(task, loader);
    }

    /**
     * Unlike the other static helpers, this runs the query at once on the calling thread and
     * returns its result.
     */
    public static String checkForDelete(long task_id) {
        TaskTable tt = new TaskTable();
        return tt.buildDeleteMessage(task_id);
    }

    /**
     * Lists the records that still refer to the task, or returns null if there are none.
     */
    private String buildDeleteMessage(long task_id) {
        Cursor cur = null;
        String message = null;
        try {
            // Each UNION branch yields its constant label only when the task has matching rows
            // there, and UNION folds duplicates. So each label appears at most once, however many
            // jobs, prices or plans exist. A tracker counts only if it is type 3, points at this
            // task and is running. All five placeholders take the same task id.
            String query = " select \"jobs\" as name from jobs where taskId = ? UNION "
                    + " select \"pricing\" as name from prices where taskId = ? UNION "
                    + " select \"planning\" as name from plans where taskId = ? UNION "
                    + " select \"runningtask\" as name from trackers where ttype = 3 AND tobject = ? AND running = 1 "
                    + " UNION "
                    + " select \"payments\" as name from payments where taskId = ? group by name "
                    ;


            // The array needs exactly five entries, one for each placeholder in the query.
            cur = App.openDatabase().rawQuery(query, new String[]{
                    Long.toString(task_id),
                    Long.toString(task_id),
                    Long.toString(task_id),
                    Long.toString(task_id),
                    Long.toString(task_id)});

            // A non-null result starts with a line separator. For example, a task with jobs and
            // payments yields a separator, a separator and the jobs string, then a separator and
            // the payments string. A task with no such records yields null.
            if (cur != null && cur.moveToFirst()) {
                message = System.getProperty("line.separator");
                do {

                    // A label that matches none of the five branches adds nothing.
                    String table = AppUtils.CursorColumns.getStringColumn(cur, "name");
                    if (table.equals("jobs")) {
                        message = message + System.getProperty("line.separator") + AppUtils.getStringResource(R.string.jobs);
                    } else if (table.equals("pricing")) {
                        message = message + System.getProperty("line.separator") + AppUtils.getStringResource(R.string.pricing);
                    } else if (table.equals("planning")) {
                        message = message + System.getProperty("line.separator") + AppUtils.getStringResource(R.string.planning);
                    } else if (table.equals("runningtask")) {
                        message = message + System.getProperty("line.separator") + AppUtils.getStringResource(R.string.running);
                    } else if (table.equals("payments")) {
                        message = message + System.getProperty("line.separator") + AppUtils.getStringResource(R.string.payments);
                    }
                } while (cur.moveToNext());

            }
            if (cur != null)
                cur.close();
        } catch (Exception ex) {
            // If the query or a lookup fails, the message built up to that point is returned,
            // which may be null.
            AppUtils.logError("TaskTable.checkForDelete", ex);
        }

        return message;

    }

    public static void addTask(Task task, android.support.v4.content.Loader loader) {
        TaskTable tt = new TaskTable();
        tt.addTaskAsync(task, loader);
    }

    public static void updateTask(Task task, android.support.v4.content.Loader loader) {
        TaskTable tt = new TaskTable();
        tt.updateTaskAsync(task, loader);
    }

    static public void setCompleted(Task task, android.support.v4.content.Loader loader) {
        TaskTable tt = new TaskTable();
        tt.setCompletedAsync(task, loader);
    }

    /**
     * Returns null when no row has this id or the query fails. Because of the left joins, a task
     * whose project or client row is missing is still returned, with null projectName or
     * clientName.
     */
    public Task getTask(long taskId) {

        Cursor cur = null;
        Task row = null;
        try {
            String query = "select t._id,t.name,t.projectid,t.billable,t.color,t.completed,t.sortid,p.name as projectName,c.name as clientName from tasks as t left join projects as p on  t.projectid = p._id" +
                    " left join clients as c on p.clientId = c._id" +
                    " where t._id = ?";

            cur = App.openDatabase().rawQuery(query, new String[]{Long.toString(taskId)});

            // Only the first row is read.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                String name = AppUtils.CursorColumns.getStringColumn(cur, "name");
                long tId = AppUtils.CursorColumns.getLongColumn(cur, "_id");
                long projectId = AppUtils.CursorColumns.getLongColumn(cur, "projectid");
                boolean billable = AppUtils.CursorColumns.getBooleanColumn(cur, "billable");
                int color = AppUtils.CursorColumns.getIntColumn(cur, "color");
                boolean completed = AppUtils.CursorColumns.getBooleanColumn(cur, "completed");
                String projectName = AppUtils.CursorColumns.getStringColumn(cur, "projectName");
                String clientName = AppUtils.CursorColumns.getStringColumn(cur, "clientName");
                long sortId = AppUtils.CursorColumns.getLongColumn(cur, "sortid");
                row = new Task(name, projectId, billable, color, completed, projectName, clientName, tId, sortId);
            }
            if (cur != null)
                cur.close();
        } catch (Exception ex) {
            AppUtils.logError("TaskTable.getRecord", ex);
        }

        return row;

    }

    /**
     * The filter value chooses the rows. 0 or below returns every task of the project. 1 returns
     * open tasks (completed = 0), and 2 returns completed ones (completed = 1). The args bundle is
     * not read here.
     */
    public List<Task> getTasks(int filter, long projectId, Bundle args) {

        Cursor cur = null;
        List<Task> list = null;
        try {
            String[] whereClause = new String[]{
                    Long.toString(projectId)
            };
            String where = "";
            // The completed value is filter - 1, so filter 2 binds "1", and the array grows to two
            // entries in the order of the placeholders.
            if (filter > 0) {
                where = " AND t.completed = ?";
                whereClause = new String[]{
                        Long.toString(projectId),
                        Integer.toString(filter - 1)
                };
            }


            // The where clause tests p._id rather than t.projectid. So a task whose project row is
            // missing gets a null p._id and is left out, even with the left join.
            String query = "select t._id,t.name,t.projectid,t.billable,t.color,t.completed,t.sortid,p.name as projectName,c.name as clientName from tasks as t left join projects as p on  t.projectid = p._id" +
                    " left join clients as c on p.clientId = c._id" +
                    " where p._id = ? " + where +
                    " order by t.sortid ";

            cur = App.openDatabase().rawQuery(query, whereClause);

            // With no matching rows the result stays null, not an empty list, so callers must
            // check for null.
            if (cur != null && cur.moveToFirst()) {
                list = new ArrayList<Task>();
                do {
                    String name = AppUtils.CursorColumns.getStringColumn(cur, "name");
                    long taskId = AppUtils.CursorColumns.getLongColumn(cur, "_id");
                    long pId = AppUtils.CursorColumns.getLongColumn(cur, "projectid");
                    boolean billable = AppUtils.CursorColumns.getBooleanColumn(cur, "billable");
                    int color = AppUtils.CursorColumns.getIntColumn(cur, "color");
                    boolean completed = AppUtils.CursorColumns.getBooleanColumn(cur, "completed");
                    String projectName = AppUtils.CursorColumns.getStringColumn(cur, "projectName");
                    String clientName = AppUtils.CursorColumns.getStringColumn(cur, "clientName");
                    long sortId = AppUtils.CursorColumns.getLongColumn(cur, "sortid");

                    list.add(new Task(name, pId, billable, color, completed, projectName, clientName, taskId, sortId));

                } while (cur.moveToNext());
            }
            if (cur != null)
                cur.close();

        } catch (Exception ex) {
            AppUtils.logError("TaskTable.getAllRecords", ex);
        }
        return list;

    }


    /**
     * Runs on the calling thread, unlike addTaskAsync, which wraps it in an operation.
     */
    public void insertTask(Task task) {
        ContentValues values = new ContentValues();
        values.put("name", task.getName());
        values.put("projectid", task.getProjectId());
        values.put("billable", task.isBillable());
        values.put("color", task.getColor());
        // A new row always starts as not completed, whatever the task says. So tasks copied by
        // appendTasksAsync lose their completed state.
        values.put("completed", false);

        try {
            long new_id = App.openDatabase().insert("tasks", null, values);
            // The sortid is set to the new row id in a second statement, so row 42 gets sortid 42.
            // Callers never pass a sortid.
            App.openDatabase().execSQL("update tasks set sortid = ? where _id = ?", new String[]{Long.toString(new_id), Long.toString(new_id)});
            // Type 3 with the task id as object is the same key that deleteTaskAsync and
            // deleteForProjectAsync use to remove the entry.
            new TrackerQueries().add(new TrackerEntry(3, new_id, false, false, 0L, ""));
            TrackerAppWidgetProvider.updateWidgets();

        } catch (Exception ex) {
            AppUtils.logError("TaskTable.add_async", ex);
        }
    }

    /**
     * Moves a task to a new sort position, shifting the tasks in between.
     */
    public void updateSortIdAsync(final long taskId, final long oldSortId, final long targetId, final long sortOrder, android.support.v4.content.Loader loader) {
        class SortUpdate implements DbOperation {

            @Override
            public void execute() {
                try {
                    // A task moved from sortid 5 to 2 shifts rows 2, 3 and 4 up to 3, 4 and 5. A
                    // move from 2 to 5 shifts 3, 4 and 5 down to 2, 3 and 4. Neither range
                    // includes the old position, so the moved task itself is not shifted. The
                    // shift covers every row in the tasks table, not only one project.
                    if (oldSortId > sortOrder)
                        App.openDatabase().execSQL("update tasks set sortid = sortid + 1 where sortid >= ? and sortid < ?", new String[]{Long.toString(sortOrder), Long.toString(oldSortId)});
                    else
                        App.openDatabase().execSQL("update tasks set sortid = sortid - 1 where sortid > ? and sortid <= ?", new String[]{Long.toString(oldSortId), Long.toString(sortOrder)});
                    // This has to run after the shift. Set first, the task's new sortid would fall
                    // inside the shift range and be moved by one. When the old and new ids are
                    // equal, the else range is empty and only this statement has an effect.
                    App.openDatabase().execSQL("update tasks set sortid = ? where _id=?", new String[]{Long.toString(sortOrder), Long.toString(taskId)});
                    TrackerAppWidgetProvider.updateWidgets();

                } catch (Exception ex) {
                    AppUtils.logError("TaskTable.updateSortId_async", ex);
                }
            }

        }
        execute(new SortUpdate(), loader, false);
    }


    /**
     * Copies all tasks of one project into another project.
     */
    public void appendTasksAsync(final long oldProjectId, final long newProjectId, android.support.v4.content.Loader loader) {
        class AppendTasks implements DbOperation {

            @Override
            public void execute() {
                try {
                    // Filter 0 copies every task of the old project, both open and completed. A
                    // null list means the old project has no tasks.
                    List<Task> list = getTasks(0, oldProjectId, null);
                    if (list != null) {
                        for (Task item : list) {
                            item.setProjectId(newProjectId);
                            // Each copy goes through insertTask. So it gets a new id, a sortid
                            // equal to that id and its own tracker entry, and the widgets are
                            // refreshed once per task. The source tasks are left in place.
                            insertTask(item);
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.logError("TaskTable.appendTasks_async", ex);
                }
            }

        }
        execute(new AppendTasks(), loader, true);
    }

    /**
     * Deletes all tasks of a project.
     */
    public void deleteForProjectAsync(final long projectId, android.support.v4.content.Loader loader) {
        class DeleteForProject implements DbOperation {
            /**
             * Holds its own copy of the project id, which the constructor sets from the captured
             * parameter.
             */
            long projectId;

            public DeleteForProject(long projectId) {
                this.projectId = projectId;
            }

            @Override
            public void execute() {
                try {

                    // As in deleteTask, the tasks' type 3 tracker entries go too (before the tasks
                    // that name them), and the widgets are refreshed.
                    App.openDatabase().delete("trackers",
                            " ttype=3 AND tobject IN (select _id from tasks where projectid=?) ",
                            new String[]{Long.toString(projectId)});
                    // Removes every task whose projectid matches, whether completed or not.
                    App.openDatabase().delete("tasks",
                            " projectid=? ",
                            new String[]{Long.toString(projectId)});
                    TrackerAppWidgetProvider.updateWidgets();


                } catch (Exception ex) {
                    AppUtils.logError("TaskTable.deleteForProject_async", ex);
                }
            }

        }
        execute(new DeleteForProject(projectId), loader, false);
    }

    /**
     * Writes only the completed flag, as "1" or "0", and does not refresh the widgets.
     */
    public void updateCompleted(Task task) {
        try {
            String completed = task.isCompleted() ? "1" : "0";
            App.openDatabase().execSQL("update tasks set completed = ? where _id = ?", new String[]{completed, Long.toString(task.getId())});
        } catch (Exception ex) {
            AppUtils.logError("TaskTable.updateCompleted_async", ex);
        }
    }

    /**
     * Deletes without checking for dependent records. checkForDelete is the separate call that
     * reports them.
     */
    public void deleteTaskAsync(Task task, android.support.v4.content.Loader loader) {
        class DeleteTask implements DbOperation {
            Task task;

            public DeleteTask(Task task) {
                this.task = task;
            }

            @Override
            public void execute() {
                try {

                    // The task row goes first, then its type 3 tracker entry.
                    App.openDatabase().delete("tasks",
                            " _id=? ",
                            new String[]{Long.toString(task.getId())});

                    new TrackerQueries().delete(new TrackerEntry(3, task.getId(), false, false, 0L, ""));
                    TrackerAppWidgetProvider.updateWidgets();
                } catch (Exception ex) {
                    AppUtils.logError("TaskTable.delete_async", ex);
                }
            }

        }
        execute(new DeleteTask(task), loader, true);
    }

    /**
     * All the insert work, including the sortid and the tracker entry, is done by insertTask when
     * the operation runs.
     */
    public void addTaskAsync(Task task, android.support.v4.content.Loader loader) {
        class AddTask implements DbOperation {
            Task task;

            public AddTask(Task task) {
                this.task = task;
            }

            @Override
            public void execute() {
                insertTask(task);
            }

        }
        execute(new AddTask(task), loader, true);
    }

    /**
     * Updates all fields of a task
     *
     * @param task
     */
    public void updateTaskAsync(Task task, android.support.v4.content.Loader loader) {
        // The task is kept in a field so the operation writes the values it holds when it runs.
        class UpdateTask implements DbOperation {
            Task task;

            public UpdateTask(Task task) {
                this.task = task;
            }

            @Override
            public void execute() {
                // The sortid column is not written, so an edit keeps the task's place in the
                // order.
                ContentValues values = new ContentValues();
                values.put("name", task.getName());
                values.put("projectid", task.getProjectId());
                values.put("billable", task.isBillable());
                values.put("color", task.getColor());
                values.put("completed", task.isCompleted());

                try {
                    // A task id that matches no row updates nothing, but the widgets are still
                    // refreshed.
                    App.openDatabase().update("tasks",
                            values,
                            " _id=? ",
                            new String[]{Long.toString(task.getId())});
                    TrackerAppWidgetProvider.updateWidgets();
                } catch (Exception ex) {
                    AppUtils.logError("TaskTable.update_async", ex);
                }
            }

        }
        execute(new UpdateTask(task), loader, true);
    }

    /**
     * Generalized method to set the completed flag on a task
     *
     * @param task
     */
    public void setCompletedAsync(Task task, android.support.v4.content.Loader loader) {
        class UpdateCompleted implements DbOperation {
            Task task;

            public UpdateCompleted(Task task) {
                this.task = task;
            }

            @Override
            public void execute() {
                // Errors are logged inside updateCompleted, and no widget refresh follows.
                updateCompleted(task);
            }

        }
        execute(new UpdateCompleted(task), loader, true);
    }

}
