/*
 * Draws a home-screen widget that compares planned and recorded time for today, this week and this
 * month, and opens ReportPFAActivity when tapped. requestSummaryUpdate broadcasts an update for
 * every placed instance, and onUpdate calls updateWidget for each id. updateWidget reads totals
 * from ReportPFAQuery.getTotals and writes fact, plan, remaining and percentage into newly built
 * RemoteViews.
 */
package com.nortaria.timetracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.reports.report_pfa.ReportPFAActivity;
import com.nortaria.timetracker.reports.report_pfa.ReportPFAQuery;

public class SummaryAppWidget extends AppWidgetProvider {

    public static void requestSummaryUpdate() {
        try {
            // Uses the same broadcast pattern as the other widgets: ACTION_APPWIDGET_UPDATE with
            // every placed id, with errors ignored.
            Intent areIntent = new Intent(App.getAppContext(), SummaryAppWidget.class);
            areIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] areIds = AppWidgetManager.getInstance(App.getAppContext()).getAppWidgetIds(new ComponentName(App.getAppContext(), SummaryAppWidget.class));
            areIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, areIds);
            App.getAppContext().sendBroadcast(areIntent);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // в цикле все обновленные нами
        for (int appWidgetId : appWidgetIds) {
            // Each id gets its own newly built views through updateWidget.
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    // обновление виджета
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // оповещение, которое сработает на нажатие, пока в БД не смотрим
        Intent intent = new Intent(context, ReportPFAActivity.class);
        // Request code 0 with no flags and no extras, so every instance opens the same report.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.summary_app_widget);

        // установка обработчика нажатия
        views.setOnClickPendingIntent(R.id.appWidgetLayout, pendingIntent);

        // Anything thrown while loading or formatting is logged, and the views are still pushed
        // below with at least the click handler set.
        try {
            // загрузка сведений
            ReportPFAQuery query = new ReportPFAQuery();
            Bundle bundle = query.getTotals();

            // получить суммы факта по периодам и вывести в виджете
            long hoursFactToday = bundle.getLong("hoursFactToday");
            long hoursFactWeek = bundle.getLong("hoursFactWeek");
            long hoursFactMonth =  bundle.getLong("hoursFactMonth");

            // получить суммы плана по периодам
            long hoursPlanToday = bundle.getLong("hoursPlanToday");
            long hoursPlanWeek = bundle.getLong("hoursPlanWeek");
            long hoursPlanMonth = bundle.getLong("hoursPlanMonth");

            // установка в виджет факта
            if (hoursFactToday != 0)
                views.setTextViewText(R.id.factDay, Formats.formatDuration(hoursFactToday));
            // Fact fields are written only when nonzero, which leaves the layout's own text for an
            // empty period.
            if (hoursFactWeek != 0)
                views.setTextViewText(R.id.factWeek, Formats.formatDuration(hoursFactWeek));
            if (hoursFactMonth != 0)
                views.setTextViewText(R.id.factMonth, Formats.formatDuration(hoursFactMonth));

            // установка в виджет плана
            views.setTextViewText(R.id.planDay, Formats.formatDuration(hoursPlanToday));
            // Plan fields are always written, zero included.
            views.setTextViewText(R.id.planWeek, Formats.formatDuration(hoursPlanWeek));
            views.setTextViewText(R.id.planMonth, Formats.formatDuration(hoursPlanMonth));

            // отрицательный окрашиваем красным
            long underTimeDay = hoursPlanToday - hoursFactToday;
            long underTimeWeek =  hoursPlanWeek - hoursFactWeek;
            long underTimeMonth = hoursPlanMonth - hoursFactMonth;
            // Remaining is plan minus fact: plan 480 with fact 540 gives -60, which is shown in
            // red as overtime. An exact match gives 0 and is left unwritten.
            if (underTimeDay != 0) {
                // окрашивание в красное
                if (underTimeDay < 0)
                    views.setTextColor(R.id.remainDay, Color.RED);
                views.setTextViewText(R.id.remainDay, Formats.formatDuration(underTimeDay));
            }
            if (underTimeWeek != 0) {
                // окрашивание в красное
                if (underTimeWeek < 0)
                    views.setTextColor(R.id.remainWeek, Color.RED);
                views.setTextViewText(R.id.remainWeek, Formats.formatDuration(underTimeWeek));
            }
            if (underTimeMonth != 0) {
                // окрашивание в красное
                if (underTimeMonth < 0)
                    views.setTextColor(R.id.remainMonth, Color.RED);
                views.setTextViewText(R.id.remainMonth, Formats.formatDuration(underTimeMonth));
            }

            // процентики
            if (hoursPlanToday > 0) {
                // Fact is turned into a percent of plan and rounded to a whole number: 540 of 480
                // gives 112.5, which rounds to 113 and turns red. The plan > 0 guard avoids
                // division by zero and skips negative plans.
                int pr = Math.round((float) hoursFactToday / (float) hoursPlanToday * 100);
                if (pr > 100)
                    views.setTextColor(R.id.progressDay, Color.RED);
                views.setTextViewText(R.id.progressDay, Integer.toString(pr) + "%");
            }
            if (hoursPlanWeek > 0) {
                int pr = Math.round((float) hoursFactWeek / (float) hoursPlanWeek * 100);
                if (pr > 100)
                    views.setTextColor(R.id.progressWeek, Color.RED);
                views.setTextViewText(R.id.progressWeek, Integer.toString(pr) + "%");
            }
            if (hoursPlanMonth > 0) {
                int pr = Math.round((float) hoursFactMonth / (float) hoursPlanMonth * 100);
                if (pr > 100)
                    views.setTextColor(R.id.progressMonth, Color.RED);
                views.setTextViewText(R.id.progressMonth, Integer.toString(pr) + "%");
            }
        }
        catch (Exception ex)
        {
            AppUtils.logError("SummaryAppWidget.updateAppWidget", ex);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
