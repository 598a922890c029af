/*
 * Feeds an app-widget collection view with balance rows. onDataSetChanged loads all balance
 * records and keeps only the level-1 rows, and getCount and getViewAt then render that cached list
 * into item layouts showing name, remaining hours and remaining amount. The list is the only
 * shared state; until the first successful load it is null and getCount reports zero. Each row
 * gets a fill-in intent whose extras the host merges into the collection's click template when the
 * row is tapped.
 */
package com.nortaria.timetracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.reports.report_balances.BalanceRow;
import com.nortaria.timetracker.reports.report_balances.ReportBalanceTable;

import java.util.ArrayList;
import java.util.List;

class OweViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;

    private List<BalanceRow> balances;

    @Override
    public int getCount() {
        // Both a null list and an empty list yield zero items.
        return ((balances == null) || (balances.size() == 0)) ?
                0: balances.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; hasStableIds returns false, so the host does not rely on
        // ids surviving reloads.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final RemoteViews rv =
                new RemoteViews(context.getPackageName(),
                        R.layout.tracker_appwidget_item);
        // Any exception while filling the row is swallowed and the bare item layout is returned,
        // so a single row cannot abort the whole list.
        try {
            if ((balances != null) && (balances.size() >= position)) {
                BalanceRow row = balances.get(position);

                rv.setTextViewText(R.id.name, row.getName());
                rv.setInt(R.id.back, "setBackgroundColor", Color.WHITE);

                rv.setTextViewText(R.id.duration, Formats.formatDuration(row.getHoursRemaining()));
                rv.setTextViewText(R.id.cost, AppUtils.formatCurrency(row.getAmountRemaining()));

                Bundle extras = new Bundle();
                extras.putLong("com.nortaria.timetracker.TOUCH_ACTION", 0);
                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.back, fillInIntent);
            }
        }
        catch (Exception ignore) {}
         return rv;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        Bundle settings = new Bundle();
        ReportBalanceTable reportBalanceTable = new ReportBalanceTable();
        List<BalanceRow> tempBalances = reportBalanceTable.getAllRecords(0 ,0, settings);
        // A fresh list is built on each load so rows from an earlier load never linger; when the
        // query returns null, the previous list stays in place.
        if (tempBalances != null) {
            balances = new ArrayList<>();
            for (BalanceRow balance: tempBalances) {
                if (balance.getLevel() == 1) {
                    balances.add(balance);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The intent is not used; only the context is kept, for the package name used to build item
     * views.
     */
    public OweViewsFactory(Context ctxt, Intent intent) {
        context = ctxt;
    }
}
