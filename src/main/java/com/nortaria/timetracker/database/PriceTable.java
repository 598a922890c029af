/*
 * Reads and writes rows of the prices table, which keys an hourly rate by client, project and task
 * ids, where an id of 0 means the rate applies more broadly. Reads such as getPrice and
 * getAllRecords query the database directly and return their result to the caller. Writes are
 * wrapped in small DbOperation classes and passed, together with the caller's Loader, to the
 * inherited execute method. Each static helper builds a new PriceTable and calls the matching
 * instance method, so no state is shared between calls.
 */
package com.nortaria.timetracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.pricing.Price;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.DbOperation;

import java.util.ArrayList;
import java.util.List;

public class PriceTable extends AsyncExecutor<Price>
{
    /**
     * Deletes every price row of the project through deleteByProjectAsync; the three static
     * helpers below do the same for delete, add and update.
     */
    public static void deleteByProject(long projectId, Loader loader)
    {
        new PriceTable().deleteByProjectAsync(projectId, loader);
    }

    public static void delete(Price p, Loader loader)
    {
        new PriceTable().deleteAsync(p, loader);
    }

    public static void add(Price p, Loader loader)
    {
        new PriceTable().addAsync(p, loader);
    }

    public static void update(Price p, Loader loader)
    {
        new PriceTable().updateAsync(p, loader);
    }

    /**
     * Resolves the rate from the optional keys clientId, projectId and taskId, where a missing key
     * counts as 0; null args, no matching row or an early failure give 0.
     */
    public float getPrice(Bundle args)
    {
        // Zero also serves as the not-found marker, so a stored rate of exactly 0 is treated as
        // missing and the next, broader level is tried.
        float retVal = 0;

        if(args != null)
        {
            long clientId = 0, projectId = 0, taskId = 0;

            if(args.containsKey("clientId"))
                clientId = args.getLong("clientId", 0);

            if(args.containsKey("projectId"))
                projectId = args.getLong("projectId", 0);

            if(args.containsKey("taskId"))
                taskId = args.getLong("taskId", 0);

            // Example: with clientId 3, projectId 7 and taskId 9, where only a project-wide row
            // with rate 40 exists, the task query finds nothing, the project query returns 40, and
            // the client query is skipped because retVal is no longer 0.
            try
            {
                Cursor pricesCursor = null;

                //check by task
                if(taskId != 0)
                {
                    // Descending _id order makes the most recently inserted matching row win when
                    // duplicates exist; with taskId set but projectId missing, this looks for rows
                    // stored with projectId 0.
                    pricesCursor = App.openDatabase().rawQuery("select rate from prices where clientId=? AND projectId=? AND taskId=? order by _id DESC ", new String[]{Long.toString(clientId), Long.toString(projectId), Long.toString(taskId)});
                    if(pricesCursor != null && pricesCursor.getCount() > 0)
                    {
                        pricesCursor.moveToFirst();
                        retVal = AppUtils.CursorColumns.getFloatColumn(pricesCursor, "rate");
                    }
                    if(pricesCursor != null)
                        pricesCursor.close();
                }
                //check price by project
                if(retVal == 0 && projectId != 0)
                {
                    // Only project-wide rows (taskId 0) count, so another task's rate is not used.
                    pricesCursor = App.openDatabase().rawQuery("select rate from prices where clientId=? AND projectId=? AND taskId=0 order by _id DESC ", new String[]{Long.toString(clientId), Long.toString(projectId)});
                    if(pricesCursor != null && pricesCursor.getCount() > 0)
                    {
                        pricesCursor.moveToFirst();
                        retVal = AppUtils.CursorColumns.getFloatColumn(pricesCursor, "rate");
                    }
                    if(pricesCursor != null)
                        pricesCursor.close();
                }
                //check price by client
                if(retVal == 0 && clientId != 0)
                {
                    // Only client-wide rows (no project, no task) count.
                    pricesCursor = App.openDatabase().rawQuery("select rate from prices where clientId=? AND projectId=0 AND taskId=0 order by _id DESC ", new String[]{Long.toString(clientId)});
                    if(pricesCursor != null && pricesCursor.getCount() > 0)
                    {
                        pricesCursor.moveToFirst();
                        retVal = AppUtils.CursorColumns.getFloatColumn(pricesCursor, "rate");
                    }
                    if(pricesCursor != null)
                        pricesCursor.close();
                }
            }
            catch (Exception e)
            {
                // A failure at a later level still returns any rate already found at an earlier
                // level.
                AppUtils.logError("PriceTable.getPrice", e);
            }
        }

        return retVal;
    }

    /**
     * Returns every price row, newest first, with client, project and task names and the project
     * and task billable flags joined in; a price whose client, project or task row does not exist
     * still appears, with those joined columns NULL. The result is null rather than an empty list
     * when the table is empty or the query fails.
     */
    public List<Price> getAllRecords(int filter, long parentId, Bundle args)
    {
        List<Price> list = null;
        try
        {
            String query = "select price._id, price.clientId, price.projectId, price.taskId, price.rate, c.name as clientName, p.name as projectName, t.name as taskName, p.billable as pBillable, t.billable as tBillable from prices as price left join clients as c on price.clientId = c._id left join projects as p on price.projectId = p._id left join tasks as t on price.taskId = t._id order by price._id DESC ";

            Cursor cur = App.openDatabase().rawQuery(query, null);

            if(cur != null)
            {
                if(cur.moveToFirst())
                {
                    list = new ArrayList<Price>();
                    do
                    {
                        // A row that fails to read is logged and skipped, so the rest of the list
                        // is still built.
                        try
                        {
                            long cid = AppUtils.CursorColumns.getLongColumn(cur, "price.clientId");
                            long pid = AppUtils.CursorColumns.getLongColumn(cur, "price.projectId");
                            long tid = AppUtils.CursorColumns.getLongColumn(cur, "price.taskId");
                            float rate = AppUtils.CursorColumns.getFloatColumn(cur, "price.rate");
                            String clientName = AppUtils.CursorColumns.getStringColumn(cur, "clientName");
                            String projectName = AppUtils.CursorColumns.getStringColumn(cur, "projectName");
                            String taskName = AppUtils.CursorColumns.getStringColumn(cur, "taskName");
                            long id = AppUtils.CursorColumns.getLongColumn(cur, "_id");
                            Boolean pBillable = AppUtils.CursorColumns.getBooleanColumn(cur, "pBillable");
                            Boolean tBillable = AppUtils.CursorColumns.getBooleanColumn(cur, "tBillable");

                            // The billable flags are set separately because the Price constructor
                            // used here does not take them.
                            Price p = new Price(cid, pid, tid, rate, clientName, projectName, taskName, id);
                            p.setProjectBillable(pBillable);
                            p.setTaskBillable(tBillable);

                            list.add(p);
                        }
                        catch (Exception e)
                        {
                            AppUtils.logError("PriceTable.getAllRecords", e);
                        }
                    } while (cur.moveToNext());
                }
            }
            if (cur != null)
                cur.close();
        }
        catch (Exception e)
        {
            AppUtils.logError("PriceTable.getAllRecords", e);
        }

        return list;
    }


    /**
     * Removes all price rows of the project, whatever their client or task, so task-level rates
     * under it go too.
     */
    public void deleteByProjectAsync(long projectId, Loader loader)
    {
        class DeleteByProjectTask implements DbOperation
        {
            /**
             * Copied into the task so execute, which runs later, uses the id given at call time.
             */
            private long projectId;

            public DeleteByProjectTask(long projectId)
            {
                this.projectId = projectId;
            }

            @Override
            public void execute()
            {
                try
                {
                    App.openDatabase().delete("prices", " projectid=? ", new String[]{Long.toString(projectId)});
                }
                catch (Exception e)
                {
                    AppUtils.logError("PriceTable.deleteForProject_async", e);
                }
            }
        }

        // This is the only write in this file that passes false to execute; the other three pass
        // true.
        execute(new DeleteByProjectTask(projectId), loader, false);
    }

    /**
     * Deletes by the row id of the Price only; rows with the same client, project and task but
     * another id stay.
     */
    public void deleteAsync(Price p, Loader loader)
    {
        class DeletePriceTask implements DbOperation
        {
            private Price price;

            public DeletePriceTask(Price p)
            {
                this.price = p;
            }

            @Override
            public void execute()
            {
                try
                {
                    App.openDatabase().delete("prices", " _id=? ", new String[]{Long.toString(price.getId())});
                }
                catch (Exception e)
                {
                    AppUtils.logError("PriceTable.delete_async", e);
                }
            }
        }

        execute(new DeletePriceTask(p), loader, true);
    }

    /**
     * Writes the four key and rate columns without an _id, so the database assigns the new row id
     * and any id held by the Price is ignored.
     */
    public void addAsync(Price p, Loader loader)
    {
        class AddPriceTask implements DbOperation
        {
            private Price price;

            public AddPriceTask(Price p)
            {
                this.price = p;
            }

            @Override
            public void execute()
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put("clientId", price.getClientId());
                contentValues.put("projectId", price.getProjectId());
                contentValues.put("taskId", price.getTaskId());
                contentValues.put("rate", price.getRate());

                try
                {
                    App.openDatabase().insert("prices", null, contentValues);
                }
                catch (Exception e)
                {
                    AppUtils.logError("PriceTable.add_async", e);
                }
            }
        }

        execute(new AddPriceTask(p), loader, true);
    }

    /**
     * Rewrites all four columns of the row whose _id equals the Price id; if no row has that id,
     * nothing changes.
     */
    public void updateAsync(Price p, Loader loader)
    {
        class UpdatePriceTask implements DbOperation
        {
            private Price price;

            public UpdatePriceTask(Price p)
            {
                this.price = p;
            }

            @Override
            public void execute()
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put("clientId", price.getClientId());
                contentValues.put("projectId", price.getProjectId());
                contentValues.put("taskId", price.getTaskId());
                contentValues.put("rate", price.getRate());

                try
                {
                    App.openDatabase().update("prices", contentValues, " _id=? ", new String[]{Long.toString(price.getId())});
                }
                catch (Exception e)
                {
                    AppUtils.logError("PriceTable.update_async", e);
                }
            }
        }

        execute(new UpdatePriceTask(p), loader, true);
    }
}
