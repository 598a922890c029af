/*
 * Stores payments in the payments table and works out how much of a task's logged job duration and
 * cost has not yet been paid. The filtered list and the per-task balance are both queried on the
 * calling thread. Inserts, updates and deletes are wrapped in DbOperation classes and passed, with
 * a Loader, to the inherited execute. After an insert, update or single-row delete, only the owe
 * widget is asked to refresh. getBalance also reads the jobs table, so jobs written through
 * JobTable change its result as well.
 */
package com.nortaria.timetracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.OweAppWidgetProvider;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.payments.PaymentItem;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.DbOperation;
import com.nortaria.timetracker.nortaria.loaders.WhereClause;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields; each static helper below makes a new instance just to schedule one write.
 */
public class PaymentTable extends AsyncExecutor<PaymentItem> {

  public PaymentTable() {
  }

  public static void deleteForProject(long projectId, android.support.v4.content.Loader loader) {
    PaymentTable da = new PaymentTable();
    da.scheduleDeleteForProject(projectId, loader);
  }

  public static void update(PaymentItem item, android.support.v4.content.Loader loader) {
    PaymentTable da = new PaymentTable();
    da.scheduleUpdate(item, loader);
  }

  public static void delete(PaymentItem item, android.support.v4.content.Loader loader) {
    PaymentTable da = new PaymentTable();
    da.scheduleDelete(item, loader);
  }

  public static void add(PaymentItem item, android.support.v4.content.Loader loader) {
    PaymentTable da = new PaymentTable();
    da.scheduleAdd(item, loader);
  }

  /**
   * Subtracts the summed duration and cost of a task's payments from the summed duration and cost
   * of its jobs. For example, jobs with durations 3600 and 1800 against a single payment of 3600
   * give durationBalance 1800. When the task has no jobs, the grouped query returns no row and the
   * bundle comes back empty with neither key set; an exception also leaves it empty.
   */
  public Bundle getBalance(long taskId) {
    Bundle bundle = new Bundle();
    try {
      // Payments are summed per task in a subquery before the join, so each job row is paired with
      // one totals row; summing the joined rows would otherwise count each payment once per job.
      String q = "select SUM(j.duration) as billed, SUM(j.cost) as billedAmount, " +
          "  pa.paid as paid, pa.paidAmount as paidAmount from jobs as j left join " +
          " (select taskId, SUM(duration) as paid, SUM(cost) as paidAmount from payments " +
          " where taskId = ? group by taskId ) as pa on pa.taskId = j.taskId " +
          " where j.taskId = ? " +
          " group by j.taskId ";
      // Both placeholders take the same taskId: one for the payments subquery and one for the
      // outer jobs filter.
      Cursor cs = App.openDatabase().rawQuery(q, new String[]{Long.toString(taskId), Long.toString(taskId)});
      if (cs != null && cs.moveToFirst()) {
        long billed = AppUtils.CursorColumns.getLongColumn(cs, "billed");
        float billedAmount = AppUtils.CursorColumns.getFloatColumn(cs, "billedAmount");
        long paid = AppUtils.CursorColumns.getLongColumn(cs, "paid");
        float paidAmount = AppUtils.CursorColumns.getFloatColumn(cs, "paidAmount");

        bundle.putLong("durationBalance", billed - paid);
        bundle.putFloat("costBalance", billedAmount - paidAmount);
      }
      if (cs != null)
        cs.close();
    } catch (Exception e) {
      AppUtils.logError("PaymentTable.getBalance", e);
    }

    return bundle;
  }

  /**
   * Filters on docDate instead of startDate, with the same client, project and task id handling as
   * the job list. The result is null rather than empty when no row matches or the query throws.
   */
  public List<PaymentItem> getAllRecords(int unusedFilter, long parentId, Bundle settings) {
    ArrayList<PaymentItem> list = null;

    SettingsBundle bundle = new SettingsBundle();
    bundle.setBundle(settings);

    int filter = bundle.getInt("filter");
    // filter 8 applies no date range; otherwise two trailing arguments are reserved for it
    WhereClause where = new WhereClause(settings, new String[]{"clientId", "projectId", "taskId"}, new String[]{"pa.clientId", "pa.projectId", "pa.taskId"},
        filter == 8 ? 0 : 2);
    String whereClause = where.getClause();
    String[] whereArgs = where.getValues();

    // The two reserved trailing arguments receive the period start and end, in the order of the
    // two placeholders appended here; both bounds are inclusive.
    if (filter != 8) {
      long start = 0, end = 0;
      if (whereClause.isEmpty()) {
        whereClause = " where (docDate>= ? AND docDate <= ?) ";
      } else {
        whereClause = whereClause + " AND (docDate >= ? AND docDate <= ?) ";
      }
      start = AppUtils.getPeriodStart(filter, settings);
      end = AppUtils.getPeriodEnd(filter, settings);
      whereArgs[whereArgs.length - 2] = Long.toString(start);
      whereArgs[whereArgs.length - 1] = Long.toString(end);
    }

    try {
      // Payments have no orderValue setting; the order is always newest docDate first.
      Cursor cs = App.openDatabase().rawQuery("select pa._id as paId, pa.clientId, pa.projectId, pa.taskid, pa.docDate as docDate, pa.duration, pa.cost, pa.notes,  c._id, c.name as clientName, p._id, p.name as projectName, t._id, t.color as color, t.name as taskName from payments as pa left join projects as p on  pa.projectid = p._id left join clients as c on pa.clientId = c._id left join tasks as t on pa.taskId = t._id "
          + whereClause + " order by" + " pa.docDate" + " DESC ", whereArgs);
      if (cs != null && cs.moveToFirst()) {
        do {
          long id = AppUtils.CursorColumns.getLongColumn(cs, "paId");
          long cId = AppUtils.CursorColumns.getLongColumn(cs, "clientid");
          String cName = AppUtils.CursorColumns.getStringColumn(cs, "clientName");
          long pId = AppUtils.CursorColumns.getLongColumn(cs, "projectid");
          String pName = AppUtils.CursorColumns.getStringColumn(cs, "projectName");
          long taskId = AppUtils.CursorColumns.getLongColumn(cs, "taskid");
          String taskName = AppUtils.CursorColumns.getStringColumn(cs, "taskName");
          long docDate = AppUtils.CursorColumns.getLongColumn(cs, "docDate");
          long duration = AppUtils.CursorColumns.getLongColumn(cs, "duration");
          float cost = AppUtils.CursorColumns.getFloatColumn(cs, "cost");
          String notes = AppUtils.CursorColumns.getStringColumn(cs, "notes");
          int color = AppUtils.CursorColumns.getIntColumn(cs, "color");

          if (list == null) list = new ArrayList<>();
          // PaymentItem takes its own id first and duration and cost last, an order different from
          // the Job constructor's.
          PaymentItem it = new PaymentItem(id, cId, cName, pId, pName, taskId, taskName, docDate, notes, color, duration, cost);
          list.add(it);
        } while (cs.moveToNext());
      }

      if (cs != null)
        cs.close();
    } catch (Exception e) {
      AppUtils.logError("PaymentTable.getAllRecords", e);
    }
    return list;
  }

  /**
   * Writes at once on the calling thread; AddTask calls it from the scheduled operation. Payments
   * have no price column. If the insert throws, the owe refresh is skipped and the error is only
   * logged.
   */
  public void insert(PaymentItem payment) {
    ContentValues values = new ContentValues();
    values.put("clientid", payment.getClientId());
    values.put("projectid", payment.getProjectId());
    values.put("taskid", payment.getTaskId());
    values.put("docDate", payment.getDocDate());
    values.put("duration", payment.getDuration());
    values.put("cost", payment.getCost());
    values.put("notes", payment.getNotes());
    try {
      App.openDatabase().insert("payments", null, values);
      OweAppWidgetProvider.requestOweUpdate();
    } catch (Exception e) {
      AppUtils.logError("PaymentTable.add_async", e);
    }
  }

  /**
   * Removes every payment of one project without any widget refresh, and passes false as the last
   * execute argument where the single-row writes pass true.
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
          App.openDatabase().delete("payments", " projectid=? ", new String[]{Long.toString(project_id)});
        } catch (Exception e) {
          AppUtils.logError("PaymentTable.deleteForProject_async", e);
        }
      }
    }
    execute(new DeleteForProjectTask(project_id), loader, false);
  }

  /**
   * Rewrites all seven stored columns of the row whose _id equals the payment's id, so the item
   * must carry every current value.
   */
  public void scheduleUpdate(final PaymentItem item, android.support.v4.content.Loader loader) {
    class UpdateTask implements DbOperation {
      private PaymentItem payment;

      public UpdateTask(PaymentItem item) {
        this.payment = item;
      }

      @Override
      public void execute() {
        ContentValues values = new ContentValues();
        values.put("clientid", payment.getClientId());
        values.put("projectid", payment.getProjectId());
        values.put("taskid", payment.getTaskId());
        values.put("docDate", payment.getDocDate());
        values.put("duration", payment.getDuration());
        values.put("cost", payment.getCost());
        values.put("notes", payment.getNotes());
        try {
          App.openDatabase().update("payments", values, " _id=? ", new String[]{Long.toString(payment.getId())});
          OweAppWidgetProvider.requestOweUpdate();
        } catch (Exception e) {
          AppUtils.logError("PaymentTable.update_async", e);
        }
      }
    }
    execute(new UpdateTask(item), loader, true);
  }

  public void scheduleAdd(final PaymentItem item, android.support.v4.content.Loader loader) {
    class AddTask implements DbOperation {
      private PaymentItem payment;

      public AddTask(PaymentItem item) {
        this.payment = item;
      }

      @Override
      public void execute() {
        insert(payment);
      }
    }
    execute(new AddTask(item), loader, true);
  }

  /**
   * Deletes only the row with the payment's id; a missing row deletes nothing but still triggers
   * the owe refresh.
   */
  public void scheduleDelete(final PaymentItem item, android.support.v4.content.Loader loader) {
    class DeleteTask implements DbOperation {
      private PaymentItem payment;

      public DeleteTask(PaymentItem item) {
        this.payment = item;
      }

      @Override
      public void execute() {
        try {
          App.openDatabase().delete("payments", " _id=? ", new String[]{Long.toString(payment.getId())});
          OweAppWidgetProvider.requestOweUpdate();
        } catch (Exception e) {
          AppUtils.logError("PaymentTable.delete_async", e);
        }
      }
    }
    execute(new DeleteTask(item), loader, true);
  }
}
