package com.nortaria.timetracker.tracker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;
import com.nortaria.timetracker.pricing.Price;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Seeds data through the app's tables, starts the app and reads the tracker; shared by the tracker and dashboard tests. */
public class TrackerFixture {

    // ids of the standard seed: Acme / Website (billable) / Design, Code; Beta / Audit (not billable) / Review
    public long acme, beta, website, audit, design, code, review;

    /**
     * Every test begins here: AsyncTasks run their background part at once (results are posted to
     * the main looper), and the app's database is this test's own. App keeps its open database in a
     * static field, which outlives Robolectric's per-test application, so it is opened anew.
     */
    public static void begin() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            java.lang.reflect.Field db = App.class.getDeclaredField("database");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        App.initDatabase();
    }

    public static void settle() {
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    public static Loader<Object> loader() {
        return new Loader<>(App.getAppContext());
    }

    public static long client(String name) {
        ClientTable.addClientAsync(new Client(name, Uri.EMPTY), loader());
        settle();
        return lastId("clients");
    }

    public static long project(String name, long clientId, boolean billable) {
        new ProjectTable().insert(new Project(name, clientId, "", billable, 0xff3f51b5, false, 0, 0));
        return lastId("projects");
    }

    public static long task(String name, long projectId, boolean billable) {
        new TaskTable().insertTask(new Task(name, projectId, billable, 0xff4caf50, false, "", ""));
        return lastId("tasks");
    }

    public static void price(long clientId, long projectId, long taskId, float rate) {
        PriceTable.add(new Price(clientId, projectId, taskId, rate, "", "", ""), loader());
        settle();
    }

    public static void job(long clientId, long projectId, long taskId, long start, long minutes, float cost, String notes) {
        new JobTable().insert(new Job(clientId, "", projectId, "", taskId, "", 0, start,
                start + minutes * 60000L, minutes, cost, notes, 0, 0f));
    }

    /** Two clients, three tasks, a client rate of 60 an hour for Acme, and no jobs. */
    public static TrackerFixture seed() {
        begin();
        TrackerFixture f = new TrackerFixture();
        f.acme = client("Acme");
        f.beta = client("Beta");
        f.website = project("Website", f.acme, true);
        f.audit = project("Audit", f.beta, false);
        f.design = task("Design", f.website, true);
        f.code = task("Code", f.website, true);
        f.review = task("Review", f.audit, true);
        price(f.acme, 0, 0, 60f);
        return f;
    }

    /** Today at the given hour, so the time is inside "today" whenever the test runs. */
    public static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String d(long minutes) { return Formats.formatDuration(minutes); }
    public static String m(float amount) { return AppUtils.formatCurrency(amount); }

    public static void prefs(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit().putBoolean(key, value).commit();
    }

    public static long lastId(String table) {
        return Long.parseLong(value("select max(_id) from " + table));
    }

    /** First column of the first row of a query, as text (null when there is no row). */
    public static String value(String sql, String... args) {
        Cursor c = App.openDatabase().rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /** A column of the task's tracker row. */
    public static String tracker(String column, long taskId) {
        return value("select " + column + " from trackers where ttype = 3 and tobject = ?", "" + taskId);
    }

    /** A column of the task's job row(s), summed. */
    public static float jobs(String column, long taskId) {
        return Float.parseFloat(value("select sum(" + column + ") from jobs where taskId = ?", "" + taskId));
    }

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Tells the tracker that data changed, as the app's screens do. */
    public static void update() {
        App.getAppContext().sendBroadcast(new Intent("update"));
        settle();
    }

    public static SpinnerPlus periodSpinner(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SpinnerPlus) toolbar.getMenu().findItem(R.id.nortaria_filter).getActionView();
    }

    /** The tracker list, laid out tall enough to hold every row. */
    public static RecyclerView list(Activity activity) {
        settle();
        RecyclerView rv = activity.findViewById(R.id.tracker_rv);
        int width = Math.max(rv.getWidth(), 400);
        rv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, width, 5000);
        return rv;
    }

    /** The shown texts of one row, joined with " | ". */
    public static String row(RecyclerView rv, int position) {
        StringBuilder out = new StringBuilder();
        texts(rv.findViewHolderForAdapterPosition(position).itemView, out);
        return out.toString().trim();
    }

    /** The position of the row whose name is the given text, or -1. */
    public static int find(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView n = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            if (n != null && name.equals(n.getText().toString())) return i;
        }
        return -1;
    }

    public static View view(RecyclerView rv, String name, int id) {
        return rv.findViewHolderForAdapterPosition(find(rv, name)).itemView.findViewById(id);
    }

    public static String text(RecyclerView rv, String name, int id) {
        return ((TextView) view(rv, name, id)).getText().toString();
    }

    /** Taps a row as the user does (its content area). */
    public static void tap(Activity activity, String name) {
        view(list(activity), name, R.id.content).performClick();
        settle();
    }

    /** Builds the screen the caller started, checking it is the expected one. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    /** Sends the screen's result back to the one that asked for it, as Android does. */
    public static void answer(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        settle();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText().toString().replace('\n', ' ')).append(" | ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
