/*
 * Holds process-wide state: on creation it stores the application context, opens a shared database
 * helper, and runs startup setup for the billing install date, utility context and currencies.
 * Other code reaches the context and database through static members.
 */
package com.nortaria.timetracker;

import android.app.Application;
import android.content.Context;

import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.nortaria.timetracker.database.DatabaseHelper;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;

public final class App extends Application {

    public static int dbVersion = 2;
    public static int syncIntervalMinutes = 5;

    private static DatabaseHelper database;
    private static Context appContext;

    public static Context getAppContext() { return appContext; }

    /**
     * Reuses the cached helper and reopens it, or builds a new one from appContext, which must
     * already be set. Nothing is cached here; initDatabase stores the result.
     */
    public static DatabaseHelper openDatabase() {
        DatabaseHelper database;
        if (App.database != null) {
            App.database.open();
            database = App.database;
        } else {
            database = new DatabaseHelper(appContext);
            database.open();
        }
        return database;
    }

    public static void initDatabase() {
        database = openDatabase();
    }

    @Override
    public void onCreate() {
        setApplicationContextSDK();
        super.onCreate();

        // Must precede initDatabase, because openDatabase builds the helper from appContext.
        appContext = getApplicationContext();
        initDatabase();
        BillingHelper.loadInstallDate();
        AppUtils.attachContext(getApplicationContext());
        CurrencyInfo.initCurrencies();
    }

    @Override
    public void onTerminate() {
        database.close();
        super.onTerminate();
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(this.getApplicationContext());
    }
}
