/*
 * Drives the home-screen tracker widget. onUpdate binds each widget's list to
 * TrackerRemoteViewsService and installs a broadcast template that points back at this provider
 * with the TOUCH_ACTION action, and onReceive handles the resulting taps. A tap whose
 * EXTRA_ITEM_TASK equals 1 toggles the running state of the task in EXTRA_ITEM_ID: starting it
 * stamps the start time, clears its description, posts an ongoing notification and starts
 * NotifyService, while stopping it goes through stopTracking. That path ends with updateWidgets,
 * which rebroadcasts APPWIDGET_UPDATE to every instance so onUpdate redraws them; any other tap
 * only opens MainActivity.
 */
package com.nortaria.timetracker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.tracker.TrackerQueries;

import java.util.Calendar;

public class TrackerAppWidgetProvider extends AppWidgetProvider {

    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast carrying the ids of every placed instance of
     * this provider, so super.onReceive dispatches onUpdate for all of them; any exception is
     * ignored.
     */
    public static void updateWidgets() {
        try {
            Intent intent = new Intent(App.getAppContext(), TrackerAppWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager appManager = AppWidgetManager.getInstance(App.getAppContext());
            int[] ids = appManager.getAppWidgetIds(new ComponentName(App.getAppContext(), TrackerAppWidgetProvider.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            App.getAppContext().sendBroadcast(intent);
        }
        catch (Exception ignore) {}
    }
    public static void requestTrackerUpdate() {
        updateWidgets();
    }
    /**
     * Reverses showTrackingNotification: it cancels the notification posted under (int) taskId,
     * calls NotificationReceiver.loadJob(taskId, 0) and marks the task as not running.
     * NotifyService is stopped only once checkRunningTasks reports that no task is still running,
     * so other running tasks keep the service alive.
     */
    private void stopTracking(long taskId) {
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel((int) taskId);
        NotificationReceiver receiver = new NotificationReceiver();
        receiver.loadJob(taskId, 0);
        TrackerQueries trackerQueries = new TrackerQueries();
        trackerQueries.updateRunning(false, taskId);
        if (!trackerQueries.checkRunningTasks()) {
            App.getAppContext().stopService(new Intent(App.getAppContext(), NotifyService.class));
        }
    }
    /**
     * Posts an ongoing notification keyed by (int) taskId. Its body reopens MainActivity, and its
     * Stop action broadcasts a package-scoped "stop" action carrying the task id. The method then
     * starts NotifyService.
     */
    private void showTrackingNotification(long taskId, String taskName, String projectName, String clientName) {
        Intent i = new Intent(App.getAppContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(App.getAppContext(),
                0, i, 0);

        Intent stop = new Intent();
        stop.setAction("stop");
        stop.setPackage(App.getAppContext().getPackageName());
        stop.putExtra("taskId", taskId);
        // Using the task id as the request code keeps one stop intent per task, and
        // FLAG_CANCEL_CURRENT replaces any earlier one for the same task so its extras are fresh.
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(App.getAppContext(), (int)taskId, stop, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getAppContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(taskName)
                .setSubText(clientName)
                .setTicker(taskName)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_stop_white_24dp, AppUtils.getStringResource(R.string.stop), pendingStopIntent)
                .setContentText(projectName);

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) taskId, mBuilder.build());
        App.getAppContext().startService(new Intent(App.getAppContext(), NotifyService.class));
    }
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Only taps on widget rows carry this action; other broadcasts, including
        // APPWIDGET_UPDATE, skip straight to super.onReceive.
        if (intent.getAction().equals("com.nortaria.timetracker.TOUCH_ACTION")) {
            // A tap without this extra reads as 0 and takes the open-app branch below.
            final long clickedTask = intent.getLongExtra("com.nortaria.timetracker.EXTRA_ITEM_TASK", 0);
            // если была нажата кнопка
            if (clickedTask == 1) {
                Boolean isRunning = intent.getBooleanExtra("com.nortaria.timetracker.EXTRA_ITEM_RUNNING", false);
                // The extra carries the state shown when the row was rendered, so the new state is
                // its inverse; when the extra is missing the task counts as not running, so the
                // tap starts it.
                Boolean newState = !isRunning;
                final long itemId = intent.getLongExtra("com.nortaria.timetracker.EXTRA_ITEM_ID", 0);
                final String taskName = intent.getStringExtra("com.nortaria.timetracker.EXTRA_ITEM_NAME");
                final String projectName = intent.getStringExtra("com.nortaria.timetracker.EXTRA_ITEM_PROJECT_NAME");
                final String clientName = intent.getStringExtra("com.nortaria.timetracker.EXTRA_ITEM_CLIENT_NAME");
                // если задача загружена, изменим ей запущенность
                if (itemId > 0) {
                    // A tap whose item id is 0 or missing does nothing at all.
                    try {
                        if (newState) {
                            long currentTime = Calendar.getInstance().getTimeInMillis();
                            // записать текущее время как время запуска
                            TrackerQueries trackerQueries = new TrackerQueries();
                            trackerQueries.updateStartTime(currentTime, itemId);

                            // сбрасываем описание
                            TrackerQueries descriptionQueries = new TrackerQueries();
                            descriptionQueries.updateDescription("", itemId);

                            // запускаем задачу - покажем уведомление
                            showTrackingNotification(itemId, taskName, projectName, clientName);

                        } else {
                            // останавливаем задачу - уберем уведомление
                            stopTracking(itemId);
                        }
                        // Runs after either branch, so the stored running flag matches the
                        // notification state before the widgets are redrawn.
                        TrackerQueries trackerQueries = new TrackerQueries();
                        trackerQueries.updateRunning(newState, itemId);
                        updateWidgets();
                    }
                    catch (Exception e) {
                        // On failure the error is logged and the widgets are not refreshed.
                        AppUtils.logError("TrackerAppWidgetProvider.OnReceive", e);
                    }
                }
            }
            else {
                try {
                    Intent i = new Intent(App.getAppContext(), MainActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(i);
                }
                catch (Exception ignore) {}

            }
        }
        // Called for every action so the base class still dispatches update, delete and the other
        // widget broadcasts to their callbacks.
        super .onReceive(ctx, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own RemoteViews, list adapter intent and click template, and is
        // then pushed to the host.
        final int num = appWidgetIds.length;

        for (int i = 0; i < num; i++) {
            final int appWidgetId = appWidgetIds[i];
            final RemoteViews rv =
                    new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget);

            try {

                Intent serviceIntent = new Intent(context, TrackerRemoteViewsService.class);
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                rv.setRemoteAdapter(R.id.projects_list, serviceIntent);

                Intent touchIntent = new Intent(context, TrackerAppWidgetProvider.class);
                touchIntent.setAction("com.nortaria.timetracker.TOUCH_ACTION");
                touchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // All instances share request code 0, so FLAG_UPDATE_CURRENT leaves a single
                // template whose widget-id extra is the last one written; onReceive reads only the
                // extras that rows merge in.
                PendingIntent touchPI = PendingIntent.getBroadcast(context, 0, touchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setPendingIntentTemplate(R.id.projects_list, touchPI);
                // Makes the host query the list factory again, so the list contents refresh even
                // when the adapter binding is unchanged.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.projects_list);
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
            catch (Exception e) {
                // A failure for one widget is logged and the loop moves on to the next id.
                AppUtils.logError("TrackerAppWidgetProvider", e);
            }

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
