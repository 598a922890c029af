package com.nortaria.timetracker.reports;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.DatabaseHelper;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.jobs.JobsKit;
import com.nortaria.timetracker.payments.PaymentItem;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Seeds the data every report test reads (through the app's own tables) and drives the app from
 * MainActivity to a report. Times are UTC in March 2024: the week of Monday 4 March holds a job
 * spanning midnight; Sunday 3 March and Sunday 10 March hold a job each, so a Monday week and a
 * Sunday week differ. Client Beta has jobs but no payments; client Gamma has a payment but no jobs.
 * Task Build is the only one not billable.
 */
public class ReportsFixture {
    public static long acme, beta, gamma, web, mobile, site, audit, design, code, build, copy, review;

    private static TimeZone zone;

    /** UTC, AsyncTasks run inline, and an empty database (App keeps its helper in a static field). */
    public static void fresh() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Field f = App.class.getDeclaredField("database");
        f.setAccessible(true);
        if (f.get(null) != null) ((DatabaseHelper) f.get(null)).close();
        f.set(null, null);
        App.initDatabase();
        JobsKit.forgetFileProviderRoots();
    }

    public static void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Milliseconds of a UTC date and time in March 2024. */
    public static long march(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    public static void seed() {
        acme = client("Acme");
        beta = client("Beta");
        gamma = client("Gamma");
        web = project("Web", acme, true);
        mobile = project("Mobile", acme, true);
        site = project("Site", beta, true);
        audit = project("Audit", gamma, true);
        design = task("Design", web, true);
        code = task("Code", web, true);
        build = task("Build", mobile, false);
        copy = task("Copy", site, true);
        review = task("Review", audit, true);

        job(acme, web, design, march(4, 9, 0), 120, 100f, "mockups");
        job(acme, web, code, march(4, 23, 0), 150, 125f, "deploy");     // Mon 23:00 to Tue 01:30
        job(acme, mobile, build, march(6, 10, 0), 60, 0f, "");
        job(beta, site, copy, march(10, 14, 0), 90, 60f, "texts");       // Sunday after the week
        job(beta, site, copy, march(3, 16, 0), 30, 20f, "texts");        // Sunday before the week

        payment(acme, web, design, march(7, 12, 0), 120, 100f, "invoice 1");
        payment(acme, web, code, march(8, 12, 0), 60, 40f, "invoice 2");
        payment(gamma, audit, review, march(8, 15, 0), 30, 25f, "advance"); // no jobs for Gamma
    }

    public static void settle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while loaders work on their own threads, until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
        }
    }

    public static long client(String name) {
        ClientTable.addClientAsync(new Client(name, Uri.EMPTY), new Loader<>(App.getAppContext()));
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

    /** JobActivity's insert: the cost goes in the rate slot, the duration is in minutes. */
    public static void job(long clientId, long projectId, long taskId, long start, long minutes, float cost, String notes) {
        new JobTable().insert(new Job(clientId, "", projectId, "", taskId, "", 0, start,
                start + minutes * 60000L, minutes, cost, notes, 0, 0f));
    }

    /** The argument order DashboardController and PaymentsFragment use. */
    public static void payment(long clientId, long projectId, long taskId, long date, long minutes, float cost, String notes) {
        new PaymentTable().insert(new PaymentItem(0L, clientId, "", projectId, "", taskId, "", date, notes, 0, minutes, cost));
    }

    public static void plan(long clientId, long projectId, long taskId, long minutes, int period) {
        new PlanTable().insert(new PlanningInfo(clientId, projectId, taskId, minutes, period, "", "", "", 0));
    }

    static long lastId(String table) {
        Cursor c = App.openDatabase().rawQuery("select max(_id) from " + table, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** Starts the app and opens Reports from the drawer; tap(main, i) then taps row i. */
    public static MainActivity startReports() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).getNextStartedActivity(); // launch-time prompts, if any
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_reports));
        settle();
        return main;
    }

    public static void tap(MainActivity main, int index) {
        RecyclerView rv = layout(main.findViewById(R.id.reports_rv));
        rv.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.swipable_content).performClick();
        settle();
    }

    /** Opens report index from the app's start and returns the started report screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openReport(int index) throws Exception {
        MainActivity main = startReports();
        tap(main, index);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T report = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return report;
    }

    /** Forgets the screens the activity has started so far. */
    public static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    /** Picks a period in the toolbar spinner as the user does (8 = all). */
    public static void pickPeriod(Activity a, int position) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        ((SpinnerPlus) toolbar.getMenu().findItem(R.id.nortaria_filter).getActionView()).setSelection(position);
    }

    /** Opens the report's tuning screen, lets edit act on it, saves and hands the result back. */
    public static void tune(Activity report, Consumer<TuningActivity> edit) {
        shadowOf(report).clickMenuItem(R.id.action_tune);
        Intent tuneIntent = shadowOf(report).getNextStartedActivityForResult().intent;
        drain(report);
        TuningActivity tuning = Robolectric.buildActivity(TuningActivity.class, tuneIntent).setup().get();
        edit.accept(tuning);
        shadowOf(tuning).clickMenuItem(R.id.action_save);
        shadowOf(report).receiveResult(tuneIntent, shadowOf(tuning).getResultCode(), shadowOf(tuning).getResultIntent());
        settle();
    }

    /** Taps the tuning field, and the picker it opens answers with picked. */
    static void pick(TuningActivity tuning, int fieldId, Intent picked) {
        tuning.findViewById(fieldId).performClick();
        shadowOf(tuning).receiveResult(shadowOf(tuning).getNextStartedActivity(), Activity.RESULT_OK, picked);
    }

    /** Ticks the tuning check boxes and picks the hours (0 all, 1 billable, 2 not billable). */
    public static void tuneOptions(Activity report, boolean descriptions, int hours, boolean notes) {
        tune(report, t -> {
            ((CheckBox) t.findViewById(R.id.showDescriptions)).setChecked(descriptions);
            ((CheckBox) t.findViewById(R.id.showNotes)).setChecked(notes);
            ((Spinner) t.findViewById(R.id.hoursValues)).setSelection(hours);
        });
    }

    public static void tuneClient(Activity report, long clientId, String name) {
        tune(report, t -> pick(t, R.id.client_edit, new Intent().putExtra("id", clientId).putExtra("name", name)));
    }

    public static void tuneProject(Activity report, long projectId, String name) {
        tune(report, t -> pick(t, R.id.project_edit, new Intent().putExtra("id", projectId).putExtra("name", name)));
    }

    /** Makes an installed app answer action for the MIME type, as a phone with such an app has. */
    public static void installApp(String action, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(App.getAppContext().getPackageManager());
        ComponentName c = new ComponentName("com.example.sheets", "com.example.sheets." + action.replace('.', '_'));
        pm.addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        pm.addIntentFilterForActivity(c, filter);
    }

    /** The message of the simple dialog the activity shows. */
    public static String dialogMessage(Activity a) {
        settle();
        android.app.DialogFragment f = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("simpleDialog");
        return ((TextView) f.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks a day in the date picker the activity shows (an android.app.DialogFragment). */
    public static void pickDate(Activity a, String tag, int year, int month, int day) {
        settle();
        android.app.DialogFragment picker = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static String str(int id) {
        return App.getAppContext().getString(id);
    }

    public static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    /** The shown texts of every row of the list, one row a line, cells joined with " | ". */
    public static String rows(Activity a) {
        RecyclerView rv = layout(a.findViewById(R.id.rv));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(rv.findViewHolderForAdapterPosition(i).itemView, row);
            out.append(row.toString().trim()).append('\n');
        }
        return out.toString();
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
