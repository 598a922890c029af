/*
 * Checks that the application creates each expected database table at start. It also checks that
 * billing, once MainActivity sets it up, reports none of the three products as owned and the full
 * seven-day trial remaining.
 */
package com.nortaria.timetracker;

import android.database.Cursor;
import android.os.Looper;

import com.nortaria.timetracker.nortaria.BillingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithEveryTableAndBillingAnswersUnpaid() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // loads end before the next tap
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        Set<String> tables = new HashSet<>();
        // The check only requires each named table to exist; any extra tables in sqlite_master are
        // ignored.
        Cursor c = App.openDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        for (String t : new String[]{"clients", "projects", "tasks", "attachments", "jobs", "trackers",
                "prices", "plans", "notifications", "payments"})
            assertTrue(t, tables.contains(t));

        // MainActivity sets billing up; the store answers with nothing owned.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The billing answers are posted to the main looper rather than given inside the setup
        // call, so the looper must run before ownership is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing adds to the owned SKUs in this test, so each product stays unowned.
        assertFalse(BillingHelper.isOwned("standard_version"));
        assertFalse(BillingHelper.isOwned("pro_version"));
        assertFalse(BillingHelper.isOwned("remove_ads"));

        // The trial runs from the install date: a fresh install has its whole week left.
        assertEquals(7, BillingHelper.getDaysRemaining());
        assertFalse(BillingHelper.isTrialExpired());
    }
}
