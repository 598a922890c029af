/*
 * Writes NotificationRecord values into the "notifications" table: add inserts a new row, and
 * update rewrites the rows matching the record's taskId and period. Database errors are logged and
 * not rethrown, so callers cannot tell whether a write succeeded.
 */
package com.nortaria.timetracker.notifications;

import android.content.ContentValues;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.nortaria.AppUtils;

public class NotificationQueries
{

    public void add(NotificationRecord n)
    {
        ContentValues values = new ContentValues();
        values.put("taskId", n.getTaskId());
        values.put("period", n.getPeriod());
        values.put("lasttime", n.getLastTime());
        try
        {
            App.openDatabase().insert("notifications", null, values);
        }
        catch (Exception ex)
        {
            AppUtils.logError("NotifQueries.add", ex);
        }
    }

    /**
     * taskId and period act as the match key and are written back unchanged, so in effect only
     * lasttime changes. For a record with taskId 7 and period 3, every row with both values gets
     * the new lasttime.
     */
    public void  update(NotificationRecord n)
    {
        ContentValues values = new ContentValues();
        values.put("taskId", n.getTaskId());
        values.put("period", n.getPeriod());
        values.put("lasttime", n.getLastTime());
        try
        {
            App.openDatabase().update("notifications", values, " taskId=? AND period = ? ",
                    new String[]{Long.toString(n.getTaskId()), Integer.toString(n.getPeriod())});
        }
        catch (Exception ex)
        {
            AppUtils.logError("NotifQueries.update", ex);
        }
    }
}
