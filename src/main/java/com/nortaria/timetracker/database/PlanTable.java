/*
 * Keeps planned values for combinations of client, project, task and period in the plans table.
 * getAllRecords lists the plans with names joined in, and checkRecord reports whether a plan
 * already exists for one exact combination; both run their queries on the calling thread. Inserts,
 * updates and deletes are wrapped in DbOperation classes and passed, with a Loader, to the
 * inherited execute. After an insert, update or single-row delete, the summary widget is asked to
 * refresh; the per-project delete asks for none.
 */
package com.nortaria.timetracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.SummaryAppWidget;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.DbOperation;
import com.nortaria.timetracker.nortaria.loaders.WhereClause;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields; the static helpers create one instance per scheduled write.
 */
public class PlanTable extends AsyncExecutor<PlanningInfo> {

  public PlanTable() {
  }

  public static void deleteForProject(long projectId, android.support.v4.content.Loader loader) {
    PlanTable da = new PlanTable();
    da.scheduleDeleteForProject(projectId, loader);
  }

  public static void delete(PlanningInfo info, android.support.v4.content.Loader loader) {
    PlanTable da = new PlanTable();
    da.scheduleDelete(info, loader);
  }

  public static void add(PlanningInfo info, android.support.v4.content.Loader loader) {
    PlanTable da = new PlanTable();
    da.scheduleAdd(info, loader);
  }

  public static void update(PlanningInfo info, android.support.v4.content.Loader loader) {
    PlanTable da = new PlanTable();
    da.scheduleUpdate(info, loader);
  }

  /**
   * Filters only by the client, project and task ids in settings, never by a date range, because
   * WhereClause is given no extra argument slots. Rows come back highest plan id first. The list
   * is null rather than empty when nothing matches or the query throws.
   */
  public List<PlanningInfo> getAllRecords(int filter, long parentId, Bundle settings) {
    ArrayList<PlanningInfo> list = null;

    SettingsBundle bundle = new SettingsBundle();
    bundle.setBundle(settings);

    WhereClause where = new WhereClause(settings, new String[]{"clientId", "projectId", "taskId"}, new String[]{"plan.clientId", "plan.projectId", "plan.taskId"},
        0);
    String whereClause = where.getClause();
    String[] whereArgs = where.getValues();
    try {
      // Left joins keep a plan whose client, project or task row is gone; its names then come back
      // as NULL.
      Cursor cs = App.openDatabase().rawQuery("select plan._id, plan.clientId, plan.projectId, plan.taskId, plan.plan, plan.period, c.name as clientName, p.name as projectName, t.name as taskName from plans as plan left join clients as c on plan.clientId = c._id left join projects as p on plan.projectId = p._id left join tasks as t on plan.taskId = t._id "
          + whereClause + " order by " + " plan._id" + " DESC ", whereArgs);
      if (cs != null && cs.moveToFirst()) {
        do {
          long cId = AppUtils.CursorColumns.getLongColumn(cs, "plan.clientId");
          long pId = AppUtils.CursorColumns.getLongColumn(cs, "plan.projectId");
          long taskId = AppUtils.CursorColumns.getLongColumn(cs, "plan.taskId");
          long value = AppUtils.CursorColumns.getLongColumn(cs, "plan.plan");
          int period = AppUtils.CursorColumns.getIntColumn(cs, "plan.period");
          String cName = AppUtils.CursorColumns.getStringColumn(cs, "clientName");
          String pName = AppUtils.CursorColumns.getStringColumn(cs, "projectName");
          String taskName = AppUtils.CursorColumns.getStringColumn(cs, "taskName");
          // Only plan._id is selected among the ids, so the plain name _id here can refer to the
          // plan's own id and nothing else.
          long planId = AppUtils.CursorColumns.getLongColumn(cs, "_id");

          if (list == null) list = new ArrayList<>();
          // The plan's own id goes last in the PlanningInfo constructor.
          PlanningInfo it = new PlanningInfo(cId, pId, taskId, value, period, cName, pName, taskName, planId);
          list.add(it);
        } while (cs.moveToNext());
      }
      if (cs != null)
        cs.close();
    } catch (Exception e) {
      AppUtils.logError("PlanTable.getAllRecords", e);
    }
    return list;
  }


  /**
   * Writes at once on the calling thread and stores the same five columns that UpdateTask writes.
   * If the insert throws, the summary refresh is skipped and the error is only logged.
   */
  public void insert(PlanningInfo info) {
    ContentValues values = new ContentValues();
    values.put("clientId", info.getClientId());
    values.put("projectId", info.getProjectId());
    values.put("taskId", info.getTaskId());
    values.put("period", info.getPeriod());
    values.put("plan", info.getPlan());
    try {
      App.openDatabase().insert("plans", null, values);
      SummaryAppWidget.requestSummaryUpdate();
    } catch (Exception e) {
      AppUtils.logError("PlanTable.add_async", e);
    }
  }

  /**
   * Returns true when at least one plan matches all four values exactly. Keys missing from the
   * bundle read as 0, so a bundle without taskId matches only plans stored with taskId 0. A null
   * bundle or a failed query gives false.
   */
  public boolean checkRecord(Bundle bundle) {
    boolean result = false;
    if (bundle != null) {
      try {
        String query = "select * from plans where clientId = ? AND projectId = ? AND taskId = ? AND period = ?";
        Cursor cs = App.openDatabase().rawQuery(query, new String[]{Long.toString(bundle.getLong("clientId")), Long.toString(bundle.getLong("projectId")),
            Long.toString(bundle.getLong("taskId")), Integer.toString(bundle.getInt("period"))});
        if (cs != null && cs.getCount() > 0) {
          result = true;
        }
        if (cs != null) {
          cs.close();
        }
      } catch (Exception e) {
        AppUtils.logError("PlanTable.checkRecord", e);
      }
    }

    return result;
  }

  /**
   * Removes every plan of one project without refreshing the summary widget, and passes false as
   * the last execute argument where the single-row writes pass true.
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
          App.openDatabase().delete("plans", " projectid=? ", new String[]{Long.toString(project_id)});
        } catch (Exception e) {
          AppUtils.logError("PlanTable.deleteForProject_async", e);
        }
      }
    }
    execute(new DeleteForProjectTask(project_id), loader, false);
  }

  /**
   * Overwrites all five stored columns of the row whose _id equals the plan's id, so the
   * PlanningInfo must carry every current value.
   */
  public void scheduleUpdate(final PlanningInfo item, android.support.v4.content.Loader loader) {
    class UpdateTask implements DbOperation {
      private PlanningInfo plan;

      public UpdateTask(PlanningInfo item) {
        this.plan = item;
      }

      @Override
      public void execute() {
        ContentValues values = new ContentValues();
        values.put("clientId", plan.getClientId());
        values.put("projectId", plan.getProjectId());
        values.put("taskId", plan.getTaskId());
        values.put("period", plan.getPeriod());
        values.put("plan", plan.getPlan());
        try {
          App.openDatabase().update("plans", values,
              " _id=? ", new String[]{Long.toString(plan.getId())});
          SummaryAppWidget.requestSummaryUpdate();
        } catch (Exception e) {
          AppUtils.logError("PlanTable.update_async", e);
        }
      }
    }
    execute(new UpdateTask(item), loader, true);
  }

  /**
   * Deletes only the row with the plan's id; if none matches, nothing is removed but the summary
   * still refreshes.
   */
  public void scheduleDelete(final PlanningInfo item, android.support.v4.content.Loader loader) {
    class DeleteTask implements DbOperation {
      private PlanningInfo plan;

      public DeleteTask(PlanningInfo item) {
        this.plan = item;
      }

      @Override
      public void execute() {
        try {
          App.openDatabase().delete("plans", " _id=? ", new String[]{Long.toString(plan.getId())});
          SummaryAppWidget.requestSummaryUpdate();
        } catch (Exception e) {
          AppUtils.logError("PlanTable.delete_async", e);
        }
      }
    }
    execute(new DeleteTask(item), loader, true);
  }

  /**
   * Calls the same insert used for direct writes, so an added plan and a directly inserted one
   * store identical columns.
   */
  public void scheduleAdd(final PlanningInfo item, android.support.v4.content.Loader loader) {
    class AddTask implements DbOperation {
      private PlanningInfo plan;

      public AddTask(PlanningInfo item) {
        this.plan = item;
      }

      @Override
      public void execute() {
        insert(plan);
      }
    }
    execute(new AddTask(item), loader, true);
  }

}
