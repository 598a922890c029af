/*
 * Drives a home-screen widget whose list rows come from OweRemoteViewsService, and opens the
 * balances report when a row is tapped. requestOweUpdate broadcasts an update for every placed
 * instance, which the base onReceive turns into an onUpdate call. onUpdate attaches the list
 * adapter and a click template that broadcasts TOUCH_ACTION back to this provider, where onReceive
 * starts the report activity.
 */
package com.nortaria.timetracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.reports.report_balances.ReportBalancesActivity;

public class OweAppWidgetProvider extends AppWidgetProvider {

    // заказать обновление виджета
    public static void requestOweUpdate()
    {
        try
        {
            // Sending ACTION_APPWIDGET_UPDATE with the ids of all placed instances lets the base
            // class route it to onUpdate. Errors are ignored, so callers such as the settings
            // screen carry on regardless.
            Intent areIntent = new Intent(App.getAppContext(), OweAppWidgetProvider.class);
            areIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] areIds = AppWidgetManager.getInstance(App.getAppContext()).getAppWidgetIds(new ComponentName(App.getAppContext(), OweAppWidgetProvider.class));
            areIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, areIds);
            App.getAppContext().sendBroadcast(areIntent);
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // нажатие на элемент виджета
        if (intent.getAction().equals("com.nortaria.timetracker.TOUCH_ACTION"))
        {
            try
            {
                Intent i = new Intent(App.getAppContext(), ReportBalancesActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getAppContext().startActivity(i);
            }
            catch (Exception ex)
            {
            }
        }

        // вызов обработчика по умолчанию
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int i = 0; i < appWidgetIds.length; ++i)
        {
            int appWidgetId = appWidgetIds[i];
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget);

            try
            {
                // локальный сервис
                Intent intent = new Intent(context, OweRemoteViewsService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The widget id extra goes to OweRemoteViewsService, which passes the whole intent
                // to OweViewsFactory.
                widget.setRemoteAdapter(R.id.projects_list, intent);

                // обработчик нажатий
                Intent touchIntent = new Intent(context, OweAppWidgetProvider.class);
                touchIntent.setAction("com.nortaria.timetracker.TOUCH_ACTION");
                touchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // One broadcast template serves every list row; onReceive checks only its action,
                // not the widget id extra.
                PendingIntent touchPendingIntent = PendingIntent.getBroadcast(context, 0, touchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setPendingIntentTemplate(R.id.projects_list, touchPendingIntent);

                // обновить данные и инфу по виджету
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.projects_list);
                // The notifyAppWidgetViewDataChanged call above makes the list reload its data.
                // After that, the views holding the adapter and template are pushed to this
                // instance.
                appWidgetManager.updateAppWidget(appWidgetId, widget);
            }
            catch (Exception ex)
            {
                AppUtils.logError("OweAppWidgetProvider", ex);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
