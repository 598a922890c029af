/*
 * Reads and writes the projects table and builds Project objects with the client name joined in;
 * in lists, each project also gets job statistics and task counts. Reads run directly on the
 * caller's thread, while inserts, updates, deletes and reordering are wrapped in local DbOperation
 * classes and passed to the inherited execute with the caller's Loader. Once its database write
 * succeeds, each write path calls TrackerAppWidgetProvider.updateWidgets. Inserting also sets the
 * new project's sortid and adds a TrackerEntry of kind 2 for it; deleting removes that same entry.
 * The sortid column sets list order and is kept contiguous by updateSortId.
 */
package com.nortaria.timetracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.TrackerAppWidgetProvider;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.DbOperation;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tracker.TrackerEntry;
import com.nortaria.timetracker.tracker.TrackerQueries;

import java.util.ArrayList;
import java.util.List;

public class ProjectTable extends AsyncExecutor<Project>
{
    /**
     * oldSortId and newSortId are sortid positions, not row ids; see updateSortId.
     */
    public static void moveProject(long projectId, long oldSortId, long targetId, long newSortId, Loader loader)
    {
        // Reorders the project through updateSortId on a new instance.
        new ProjectTable().updateSortId(projectId, oldSortId, targetId, newSortId, loader);
    }

    public static void add(Project p, Loader loader)
    {
        new ProjectTable().addAsync(p, loader);
    }

    /**
     * Fills in a project's statistics with two independent queries; a failure in the first is
     * logged and the second still runs.
     */
    private void loadStats(Project p)
    {
        String prIdString = Long.toString(p.getId());
        try
        {
            // The endDate subquery drives the joins and has at most one row, so a project with no
            // jobs gives no row and setStats is not called. Otherwise it yields the latest end
            // date, the earliest start date, and the summed duration and cost of all the project's
            // jobs.
            String query = "select "
                    + "startDate.startDate as startDate, "
                    + "endDate.endDate as endDate, "
                    + "job.duration, "
                    + "job.cost "
                    + "from  "
                    + "(select projectId, endDate from jobs "
                    + "where projectId = ? order by endDate DESC limit 1) as endDate "
                    +
                    "left join (select projectId, startDate from jobs where projectId = ? order by startDate ASC limit 1) as startDate on endDate.projectId = startDate.projectId "
                    + "left join (select  projectId, SUM(duration) as duration, SUM(cost) as cost from jobs where projectId = ? group by projectId) as job on endDate.projectId = job.projectId";

            Cursor cur = App.openDatabase()
                    .rawQuery(query, new String[]{prIdString, prIdString, prIdString});

            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    // setStats takes the end date before the start date, the reverse of the column
                    // order in the query.
                    p.setStats(AppUtils.CursorColumns.getLongColumn(cur, "endDate"),
                            AppUtils.CursorColumns.getLongColumn(cur, "startDate"),
                            AppUtils.CursorColumns.getLongColumn(cur, "job.duration"),
                            AppUtils.CursorColumns.getFloatColumn(cur, "job.cost"));
                }
            }
            if (cur != null)
                cur.close();
        }
        catch (Exception e)
        {
            AppUtils.logError("ProjectTable.setStat 1", e);
        }

        try
        {
            // The total-count subquery drives the join, so a project with no tasks returns no row
            // and setTaskCounts is not called. When a project has tasks but none active, or none
            // completed, that joined count is NULL.
            String query = "select "
                    + "taskNumber.projectId, "
                    + "taskNumber.taskNumber as taskNumber, "
                    + "active.taskNumber as active, "
                    + "completed.taskNumber as completed from  (select projectId, COUNT(_id) as taskNumber from tasks where projectId = ? group by projectId) as taskNumber "
                    + "left join (select projectId, COUNT(_id) as taskNumber from tasks where projectId = ? AND completed = 0 "
                    + "group by projectId) as active on taskNumber.projectId = active.projectId "
                    + "left join (select projectId, COUNT(_id) as taskNumber from tasks where projectId = ? AND completed = 1 "
                    + "group by projectId) as completed on taskNumber.projectId = completed.projectId";

            Cursor cur = App.openDatabase()
                    .rawQuery(query, new String[]{prIdString, prIdString, prIdString});

            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    p.setTaskCounts(AppUtils.CursorColumns.getLongColumn(cur, "taskNumber"),
                            AppUtils.CursorColumns.getLongColumn(cur, "active"),
                            AppUtils.CursorColumns.getLongColumn(cur, "completed"));
                }
            }
            if (cur != null)
                cur.close();
        }
        catch (Exception e)
        {
            AppUtils.logError("ProjectTable.setStat 2", e);
        }
    }

    public static void delete(Project p, Loader loader)
    {
        new ProjectTable().deleteAsync(p, loader);
    }

    public static void update(Project p, Loader loader)
    {
        new ProjectTable().updateAsync(p, loader);
    }

    public int getActiveCount()
    {
        int retVal = 0;
        try
        {
            // COUNT always returns exactly one row, so an empty projects table gives 0.
            String query = "select COUNT(_id) as num from projects where archived = 0";
            Cursor cur = App.openDatabase().rawQuery(query, null);

            if (cur != null && cur.getCount() > 0)
            {
                cur.moveToFirst();
                retVal = AppUtils.CursorColumns.getIntColumn(cur, "num");
            }
            if (cur != null)
                cur.close();
        }
        catch (Exception e)
        {
            AppUtils.logError("ProjectTable.getActiveProjects", e);
        }

        return retVal;
    }

    /**
     * Returns the project with this row id together with its client name, or null when no row
     * matches or the query fails; no statistics are loaded here.
     */
    public Project getRecord(long id)
    {
        Project p = null;
        try
        {
            String query = "select p._id,p.name,p.clientid,p.sortid, p.billable,p.color,p.archived,c.name as clientName from projects as p "
                    + "left join clients as c on  p.clientid = c._id "
                    + "where p._id = ?";

            Cursor cur = App.openDatabase().rawQuery(query, new String[]{Long.toString(id)});

            if (cur != null && cur.getCount() > 0)
            {
                cur.moveToFirst();

                String name = AppUtils.CursorColumns.getStringColumn(cur, "name");
                long cid = AppUtils.CursorColumns.getLongColumn(cur, "clientid");
                String clientName = AppUtils.CursorColumns.getStringColumn(cur, "clientName");
                boolean billable = AppUtils.CursorColumns.getBooleanColumn(cur, "billable");
                int color = AppUtils.CursorColumns.getIntColumn(cur, "color");
                boolean archived = AppUtils.CursorColumns.getBooleanColumn(cur, "archived");
                long pId = AppUtils.CursorColumns.getLongColumn(cur, "_id");
                long sortId = AppUtils.CursorColumns.getLongColumn(cur, "sortid");

                p = new Project(name, cid, clientName, billable, color, archived, pId, sortId);
            }
            if (cur != null)
                cur.close();
        }
        catch (Exception e)
        {
            AppUtils.logError("ProjectTable.getRecord", e);
        }
        return p;
    }

    /**
     * Lists projects ordered by sortid; args is not read. With no filter and no parentId, every
     * project is returned. A null result, not an empty list, means no rows or a failed query.
     */
    public List<Project> getAllRecords(int filter, long parentId, Bundle args)
    {
        List<Project> list = null;
        try
        {
            String query = "select p._id,p.name,p.sortid, p.clientid,p.billable,p.color,p.archived,c.name as clientName from projects as p "
                    + "left join clients as c on  p.clientid = c._id ";

            String[] params = null;
            // filter 1 selects projects that are not archived, other positive values archived ones
            if (filter > 0)
            {
                query += " where p.archived = ? ";

                // Because the client id is tested on the left-joined clients row, projects whose
                // client row does not exist are excluded whenever parentId is set.
                if (parentId > 0)
                {
                    query += " AND c._id = ? ";
                    // Example: filter 2 and parentId 5 give "where p.archived = ? AND c._id = ?"
                    // with the arguments "1" and "5", that is, archived projects of client 5.
                    params = filter == 1 ? new String[]{"0", Long.toString(parentId)} : new String[]{"1", Long.toString(parentId)};
                }
                else
                    params = filter == 1 ? new String[]{"0"} : new String[]{"1"};
            }
            else if (parentId > 0)
            {
                query += " where c._id = ? ";
                params = new String[]{Long.toString(parentId)};
            }

            query += " order by p.sortid ";

            Cursor cur = App.openDatabase().rawQuery(query, params);

            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    list = new ArrayList<Project>();
                    do
                    {
                        try
                        {
                            String name = AppUtils.CursorColumns.getStringColumn(cur, "name");
                            long id = AppUtils.CursorColumns.getLongColumn(cur, "_id");
                            long cid = AppUtils.CursorColumns.getLongColumn(cur, "clientid");
                            boolean billable = AppUtils.CursorColumns.getBooleanColumn(cur, "billable");
                            int color = AppUtils.CursorColumns.getIntColumn(cur, "color");
                            boolean archived = AppUtils.CursorColumns.getBooleanColumn(cur, "archived");
                            String clientName = AppUtils.CursorColumns.getStringColumn(cur, "clientName");
                            long sortId = AppUtils.CursorColumns.getLongColumn(cur, "sortid");

                            Project p = new Project(name, cid, clientName, billable, color, archived, id, sortId);

                            // Runs two extra queries for every project in the list.
                            loadStats(p);

                            list.add(p);
                        }
                        catch (Exception e)
                        {
                            AppUtils.logError("ProjectTable.getAllRecords", e);
                        }
                    } while (cur.moveToNext());
                }
            }
            if (cur != null)
                cur.close();
        }
        catch (Exception e)
        {
            AppUtils.logError("ProjectTable.getAllRecords", e);
        }

        return list;
    }

    /**
     * Inserts a new project, always as not archived, on the calling thread; addAsync runs it
     * through execute instead.
     */
    public void insert(Project p)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", p.getName());
        contentValues.put("clientid", p.getClientId());
        contentValues.put("billable", p.isBillable());
        contentValues.put("color", p.getColor());
        contentValues.put("archived", false);

        try
        {
            long id = App.openDatabase().insert("projects", null, contentValues);
            //set sort value
            String query = "update projects set sortid = ? where _id = ?";
            // Sets sortid to the new row id, so row 12 gets sortid 12 and the new project sorts
            // after projects whose sortid is lower.
            App.openDatabase().execSQL(query, new String[]{Long.toString(id), Long.toString(id)});

            TrackerQueries tq = new TrackerQueries();
            // Registers the new project with the tracker under kind 2 and its row id; deleteAsync
            // removes the entry built from the same kind and id.
            TrackerEntry e = new TrackerEntry(2, id, true, false, 0L, "");
            tq.add(e);
            TrackerAppWidgetProvider.updateWidgets();
        }
        catch (Exception e)
        {
            AppUtils.logError("ProjectTable.add_async", e);
        }
    }

    /**
     * Moves a project from sort position oldSortId to newSortId and shifts the ones between by one.
     * Example with sortids 1..5: moving 4 to 2 turns 2,3 into 3,4 and then sets the project to 2.
     * Moving 2 to 4 turns 3,4 into 2,3 and then sets the project to 4. When oldSortId equals newSortId,
     * nothing shifts.
     */
    public void updateSortId(long id, long oldSortId, long targetId, long newSortId, Loader loader)
    {
        // Uses the enclosing method's parameters directly, so they are captured when the task is
        // built.
        class MoveProjectTask implements DbOperation
        {

            @Override
            public void execute()
            {
                try
                {
                    // Both shift ranges exclude oldSortId itself, so the moved row is untouched by the
                    // shift and is then set by _id.
                    if (oldSortId > newSortId)
                    {
                        // These shifts touch every project in the range, whatever its client or
                        // archive state, which keeps sortid contiguous across the whole table.
                        String query = "update projects set sortid = sortid + 1 where sortid >= ? and sortid < ?";

                        App.openDatabase().execSQL(query, new String[]{Long.toString(newSortId), Long.toString(oldSortId)});
                    }
                    else
                    {
                        String query = "update projects set sortid = sortid - 1 where sortid > ? and sortid <= ?";

                        App.openDatabase().execSQL(query, new String[]{Long.toString(oldSortId), Long.toString(newSortId)});
                    }

                    // The moved row must be set after the shift: newSortId is inside both shift
                    // ranges, so setting it first would shift the moved row by one again.
                    String query = "update projects set sortid = ? where _id=?";

                    App.openDatabase().execSQL(query, new String[]{Long.toString(newSortId), Long.toString(id)});
                    TrackerAppWidgetProvider.updateWidgets();
                }
                catch (Exception e)
                {
                    AppUtils.logError("ProjectTable.updateSortId_async", e);
                }
            }
        }

        execute(new MoveProjectTask(), loader, false);
    }

    public void addAsync(Project p, Loader loader)
    {
        class AddProjectTask implements DbOperation
        {
            private Project project;

            public AddProjectTask(Project p)
            {
                this.project = p;
            }

            @Override
            public void execute()
            {
                insert(project);
            }
        }

        execute(new AddProjectTask(p), loader, true);
    }

    /**
     * Deletes only the project row and its tracker entry; the project's jobs, tasks and prices are
     * not touched here.
     */
    public void deleteAsync(Project p, Loader loader)
    {
        class DeleteProjectTask implements DbOperation
        {
            private Project project;

            public DeleteProjectTask(Project p)
            {
                this.project = p;
            }

            @Override
            public void execute()
            {
                try
                {
                    App.openDatabase().delete("projects", " _id=? ", new String[]{Long.toString(project.getId())});

                    TrackerQueries tq = new TrackerQueries();
                    TrackerEntry e = new TrackerEntry(2, project.getId(), true, false, 0L, "");
                    tq.delete(e);
                    TrackerAppWidgetProvider.updateWidgets();
                }
                catch (Exception e)
                {
                    AppUtils.logError("ProjectTable.delete_async", e);
                }
            }
        }

        execute(new DeleteProjectTask(p), loader, true);
    }

    public void updateAsync(Project p, Loader loader)
    {
        class UpdateProjectTask implements DbOperation
        {
            private Project project;

            public UpdateProjectTask(Project p)
            {
                this.project = p;
            }

            @Override
            public void execute()
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", project.getName());
                contentValues.put("clientid", project.getClientId());
                contentValues.put("billable", project.isBillable());
                contentValues.put("color", project.getColor());
                // Unlike insert, archived comes from the project; sortid is not written, so the
                // project keeps its position in the list.
                contentValues.put("archived", project.isArchived());

                try
                {
                    App.openDatabase()
                            .update("projects", contentValues, " _id=? ",
                                    new String[]{Long.toString(project.getId())});
                    TrackerAppWidgetProvider.updateWidgets();
                }
                catch (Exception e)
                {
                    AppUtils.logError("ProjectTable.update_async", e);
                }
            }
        }

        execute(new UpdateProjectTask(p), loader, true);
    }
}
