package com.nortaria.timetracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.pricing.Price;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.nortaria.timetracker.nortaria.AppUtils;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Seeds two clients, two projects and three tasks through the app's tables; idles the app. */
final class AppFixture {
    // ids as the tables hand them out on a fresh database
    static final long ACME = 1, BETA = 2, WEB = 1, APP = 2, DESIGN = 1, CODE = 2, TEST = 3;

    private AppFixture() { }

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** AsyncTasks run inline; loaders keep their own threads, so idle() also waits a little. */
    static void runAsyncTasksInline() { ShadowPausedAsyncTask.overrideExecutor(Runnable::run); }

    static void idle() {
        for (int i = 0; i < 25; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (IllegalStateException e) {
                // Robolectric now and then finishes a receiver's PendingResult twice; the
                // broadcast itself was delivered, so the queue is simply run on.
                if (!"Broadcast already finished".equals(e.getMessage())) throw e;
            }
            try { Thread.sleep(8); } catch (InterruptedException ignored) { }
        }
    }

    /** A fresh database: App keeps its helper in a static field, which outlives each test. */
    static void seed() {
        try {
            java.lang.reflect.Field f = App.class.getDeclaredField("database");
            f.setAccessible(true);
            if (f.get(null) != null) ((com.nortaria.timetracker.database.DatabaseHelper) f.get(null)).close();
            f.set(null, null);
            App.initDatabase();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Loader<Object> loader = new Loader<>(ctx());
        ClientTable.addClientAsync(new Client("Acme", Uri.EMPTY), loader);
        ClientTable.addClientAsync(new Client("Beta", Uri.EMPTY), loader);
        idle();
        new ProjectTable().insert(new Project("Web", ACME, "Acme", true, 0xFF2196F3, false, 0, 0));
        new ProjectTable().insert(new Project("App", BETA, "Beta", true, 0xFF4CAF50, false, 0, 0));
        new TaskTable().insertTask(new Task("Design", WEB, true, 0xFFFF9800, false, "", ""));
        new TaskTable().insertTask(new Task("Code", WEB, true, 0xFF9C27B0, false, "", ""));
        new TaskTable().insertTask(new Task("Test", APP, true, 0xFF795548, false, "", ""));
        PriceTable.add(new Price(ACME, WEB, DESIGN, 30f, "Acme", "Web", "Design"), loader);
        idle();
    }

    static long startOfToday() {
        return AppUtils.truncateToDay(System.currentTimeMillis());
    }

    /** Taps a tracker row by its name, scrolling the list to it as a user would. */
    static void tapTask(MainActivity main, String name) {
        View row = trackerRow(main, name);
        row.findViewById(R.id.content).performClick();
        idle();
    }

    static View trackerRow(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.tracker_rv);
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            idle();
            View row = list.findViewHolderForAdapterPosition(pos).itemView;
            TextView label = row.findViewById(R.id.name);
            if (label != null && name.equals(label.getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + name);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The stored jobs as "task start end minutes cost notes". */
    static List<String> jobs() {
        List<String> rows = new ArrayList<>();
        Cursor c = App.openDatabase().rawQuery("select taskid, startDate, endDate, duration, cost, notes from jobs order by _id", null);
        while (c.moveToNext())
            rows.add(c.getLong(0) + " " + c.getLong(1) + " " + c.getLong(2) + " " + c.getLong(3) + " "
                    + c.getFloat(4) + " " + (c.isNull(5) ? "" : c.getString(5)));
        c.close();
        return rows;
    }

    static long nowMinute() { return System.currentTimeMillis() / 60000 * 60000; }

    /** Checks a stored job ending between two minutes (a stop reads the clock itself). */
    static void assertJob(String row, long task, long start, long endFrom, long endTo, float rate, String notes) {
        String[] f = row.split(" ", 6);
        long end = Long.parseLong(f[2]), minutes = (end - start) / 60000;
        assertTrue(row, end >= endFrom && end <= endTo);
        assertEquals(task + " " + start + " " + end + " " + minutes + " " + AppUtils.roundToPrecision(minutes / 60f * rate) + " " + notes, row);
    }

    static void addJob(long client, long project, long task, long start, long minutes, float cost, String notes) {
        new JobTable().insert(new Job(client, "", project, "", task, "", 0, start, start + minutes * 60000,
                minutes, cost, notes, 0, 30f));
    }

    static String trackerDescription(long task) {
        Cursor c = App.openDatabase().rawQuery("select description from trackers where ttype = 3 and tobject = ?",
                new String[]{Long.toString(task)});
        c.moveToFirst();
        String description = c.getString(0);
        c.close();
        return description;
    }

    static void setPref(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    /** A start time earlier today (at most 90 minutes back, never before midnight). */
    static long earlierToday() {
        return Math.max(startOfToday(), (System.currentTimeMillis() / 60000 - 90) * 60000);
    }
}
