/*
 * Reads and writes rows of the jobs table as Job objects, joining in client, project and task
 * names and the task color on every read. getAllRecords queries on the calling thread and builds
 * its filter from a settings bundle. Each write is wrapped in a small DbOperation class and
 * handed, with a Loader, to the inherited execute, so it runs through AsyncExecutor rather than
 * inside the calling method. The static helpers each make a new JobTable and schedule one such
 * operation. After an insert, update or single-row delete, the tracker, summary and owe widgets
 * are asked to refresh; the per-project delete asks for no refresh.
 */
package com.nortaria.timetracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.OweAppWidgetProvider;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.SummaryAppWidget;
import com.nortaria.timetracker.TrackerAppWidgetProvider;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.DbOperation;
import com.nortaria.timetracker.nortaria.loaders.WhereClause;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields, so the static helpers below can make a fresh instance for each write they
 * schedule.
 */
public class JobTable extends AsyncExecutor<Job> {

  public JobTable() {
  }

  /**
   * Each static helper passes the item and Loader to the matching schedule method on a new
   * instance; when the row actually changes depends on the inherited execute.
   */
  public static void deleteForProject(long projectId, android.support.v4.content.Loader loader) {
    JobTable da = new JobTable();
    da.scheduleDeleteForProject(projectId, loader);
  }

  public static void update(Job item, android.support.v4.content.Loader loader) {
    JobTable da = new JobTable();
    da.scheduleUpdate(item, loader);
  }

  public static void add(Job item, android.support.v4.content.Loader loader) {
    JobTable da = new JobTable();
    da.scheduleAdd(item, loader);
  }

  public static void delete(Job item, android.support.v4.content.Loader loader) {
    JobTable da = new JobTable();
    da.scheduleDelete(item, loader);
  }

  /**
   * Returns jobs matching the client, project and task ids found in settings, sorted by startDate.
   * The list is created only when the first row arrives, so the result is null, not empty, when
   * nothing matches or the query throws; callers must check for null.
   */
  public List<Job> getAllRecords(int unusedFilter, long parentId, Bundle settings) {
    ArrayList<Job> jobs_list = null;

    SettingsBundle bundle = new SettingsBundle();
    bundle.setBundle(settings);

    int filter = bundle.getInt("filter");

    // filter 8 applies no date range; otherwise two trailing arguments are reserved for it
    WhereClause where = new WhereClause(settings, new String[]{"clientId", "projectId", "taskId"}, new String[]{"j.clientId", "j.projectId", "j.taskId"},
        filter == 8 ? 0 : 2);
    String whereClause = where.getClause();
    String[] whereArgs = where.getValues();

    // The range clause adds its own where when WhereClause produced nothing and is joined with AND
    // otherwise, so a non-empty clause from WhereClause must already begin with where.
    if (filter != 8) {
      long start = 0, end = 0;
      if (whereClause.isEmpty()) {
        whereClause = " where (startDate >= ? AND startDate <= ?) ";
      } else {
        whereClause = whereClause + " AND (startDate >= ? AND startDate <= ?) ";
      }
      start = AppUtils.getPeriodStart(filter, settings);
      end = AppUtils.getPeriodEnd(filter, settings);
      // start and end fill the two reserved trailing slots in the same order as the two
      // placeholders just appended, and both bounds are inclusive.
      whereArgs[whereArgs.length - 2] = Long.toString(start);
      whereArgs[whereArgs.length - 1] = Long.toString(end);
    }

    // orderValue 1 lists the newest startDate first; any other value, including a missing key
    // (read by Bundle as 0), lists the oldest first.
    String order = settings.getInt("orderValue") == 1 ? " DESC " : " ASC ";
    try {
      // Left joins keep a job whose client, project or task row no longer exists; its names and
      // color then come back as NULL.
      Cursor cs = App.openDatabase().rawQuery("select j._id as jobId, j.clientId, j.projectId, j.taskid, j.startDate as startDate, j.endDate, j.duration, j.cost, j.notes, j.price,  c._id, c.name as clientName, p._id, p.name as projectName, t._id, t.color as color, t.name as taskName from jobs as j left join projects as p on  j.projectid = p._id left join clients as c on j.clientId = c._id left join tasks as t on j.taskId = t._id "
          + whereClause + " order by j.startDate " + order, whereArgs);
      if (cs != null && cs.moveToFirst()) {
        do {
          long id = AppUtils.CursorColumns.getLongColumn(cs, "jobId");
          long cId = AppUtils.CursorColumns.getLongColumn(cs, "clientid");
          String cName = AppUtils.CursorColumns.getStringColumn(cs, "clientName");
          long pId = AppUtils.CursorColumns.getLongColumn(cs, "projectid");
          String pName = AppUtils.CursorColumns.getStringColumn(cs, "projectName");
          long taskId = AppUtils.CursorColumns.getLongColumn(cs, "taskid");
          String taskName = AppUtils.CursorColumns.getStringColumn(cs, "taskName");
          long date = AppUtils.CursorColumns.getLongColumn(cs, "startDate");
          long endDate = AppUtils.CursorColumns.getLongColumn(cs, "endDate");
          long duration = AppUtils.CursorColumns.getLongColumn(cs, "duration");
          float rate = AppUtils.CursorColumns.getFloatColumn(cs, "cost");
          String notes = AppUtils.CursorColumns.getStringColumn(cs, "notes");
          int color = AppUtils.CursorColumns.getIntColumn(cs, "color");
          float price = AppUtils.CursorColumns.getFloatColumn(cs, "price");

          if (jobs_list == null) jobs_list = new ArrayList<>();

          // Job takes the client, project and task fields first and its own id seventh, so moving
          // arguments here would silently swap values of the same type.
          Job job = new Job(cId, cName, pId, pName, taskId, taskName, id, date, endDate, duration, rate, notes, color, price);
          jobs_list.add(job);
        } while (cs.moveToNext());
      }

      if (cs != null)
        cs.close();
    } catch (Exception e) {
      AppUtils.logError("JobTable.getAllRecords", e);
    }
    return jobs_list;
  }

  /**
   * Writes the job at once on the calling thread; AddTask calls it from inside the scheduled
   * operation. The job's rate goes into the cost column, which getAllRecords reads back as the
   * rate. If the insert throws, the widget refreshes are skipped and the error is only logged.
   */
  public void insert(Job item) {
    ContentValues values = new ContentValues();
    values.put("clientid", item.getClientId());
    values.put("projectid", item.getProjectId());
    values.put("taskid", item.getTaskId());
    values.put("startDate", item.getStartDate());
    values.put("endDate", item.getEndDate());
    values.put("duration", item.getDuration());
    values.put("cost", item.getRate());
    values.put("notes", item.getNotes());
    values.put("price", item.getPrice());
    try {
      App.openDatabase().insert("jobs", null, values);
      TrackerAppWidgetProvider.requestTrackerUpdate();
      SummaryAppWidget.requestSummaryUpdate();
      OweAppWidgetProvider.requestOweUpdate();
    } catch (Exception e) {
      AppUtils.logError("JobTable.add_async", e);
    }
  }

  /**
   * Removes every job of one project and passes false as the last execute argument, where the
   * single-row writes pass true.
   */
  public void scheduleDeleteForProject(long project_id, android.support.v4.content.Loader loader) {
    class DeleteForProjectTask implements DbOperation {
      private long project_id;

      public DeleteForProjectTask(long pj_id) {
        project_id = pj_id;
      }

      @Override
      public void execute() {
        try {
          App.openDatabase().delete("jobs", " projectid=? ", new String[]{Long.toString(project_id)});
        } catch (Exception e) {
          AppUtils.logError("JobTable.deleteForProject_async", e);
        }
      }
    }
    execute(new DeleteForProjectTask(project_id), loader, false);
  }

  /**
   * Rewrites all nine stored columns of the row whose _id equals the job's id, so the Job must
   * carry every current value and not only the changed ones.
   */
  public void scheduleUpdate(final Job item, android.support.v4.content.Loader loader) {
    class UpdateTask implements DbOperation {
      private Job job;

      public UpdateTask(Job item) {
        this.job = item;
      }

      @Override
      public void execute() {
        ContentValues values = new ContentValues();
        values.put("clientid", job.getClientId());
        values.put("projectid", job.getProjectId());
        values.put("taskid", job.getTaskId());
        values.put("startDate", job.getStartDate());
        values.put("endDate", job.getEndDate());
        values.put("duration", job.getDuration());
        values.put("cost", job.getRate());
        values.put("notes", job.getNotes());
        values.put("price", job.getPrice());
        try {
          App.openDatabase().update("jobs", values, " _id=? ", new String[]{Long.toString(job.getId())});
          TrackerAppWidgetProvider.requestTrackerUpdate();
          SummaryAppWidget.requestSummaryUpdate();
          OweAppWidgetProvider.requestOweUpdate();
        } catch (Exception e) {
          AppUtils.logError("JobTable.update_async", e);
        }
      }
    }
    execute(new UpdateTask(item), loader, true);
  }

  public void scheduleAdd(final Job item, android.support.v4.content.Loader loader) {
    class AddTask implements DbOperation {
      private Job job;

      public AddTask(Job item) {
        this.job = item;
      }

      @Override
      public void execute() {
        insert(job);
      }
    }
    execute(new AddTask(item), loader, true);
  }

  /**
   * Deletes only the row whose _id equals the job's id; if no row matches, nothing is deleted and
   * the widgets still refresh.
   */
  public void scheduleDelete(final Job item, android.support.v4.content.Loader loader) {
    class DeleteTask implements DbOperation {
      private Job job;

      public DeleteTask(Job item) {
        this.job = item;
      }

      @Override
      public void execute() {
        try {
          App.openDatabase().delete("jobs", " _id=? ", new String[]{Long.toString(job.getId())});
          TrackerAppWidgetProvider.requestTrackerUpdate();
          SummaryAppWidget.requestSummaryUpdate();
          OweAppWidgetProvider.requestOweUpdate();
        } catch (Exception e) {
          AppUtils.logError("JobTable.delete_async", e);
        }
      }
    }
    execute(new DeleteTask(item), loader, true);
  }
}
