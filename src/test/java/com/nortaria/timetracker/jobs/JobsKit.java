package com.nortaria.timetracker.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.DatabaseHelper;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps for the jobs and pricing tests: settle the app's loaders, seed data, follow screens. */
public final class JobsKit {
    /**
     * Each test gets an empty database (App keeps its helper in a static field, which would carry
     * the last test's file over) and a share target, as a device with a mail app has.
     */
    public static void fresh() throws Exception {
        Field f = App.class.getDeclaredField("database");
        f.setAccessible(true);
        DatabaseHelper old = (DatabaseHelper) f.get(null);
        if (old != null)
            old.close();
        f.set(null, null);
        App.initDatabase();
        for (String type : new String[]{"text/plain", "*/xls"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.mail";
            info.activityInfo.name = "com.example.mail.Compose";
            shadowOf(App.getAppContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
        }
        forgetFileProviderRoots();
    }

    /** FileProvider keeps its roots in a static map, while each test gets new folders: drop the last test's. */
    public static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper while the app's AsyncTasks and loaders finish on their threads. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static MainActivity open(int navId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        settle();
        return main;
    }

    public static Application app() {
        return (Application) App.getAppContext();
    }

    /** The table helpers run a write only when given a loader. */
    public static Loader loader() {
        return new Loader(App.getAppContext());
    }

    /**
     * Clients Acme (1) and Beta (2); projects Site (1, Acme, billable), Web (2, Beta, billable) and
     * Free (3, Acme, not billable); tasks Design (1, Site), Code (2, Web) and Chat (3, Site, not
     * billable).
     */
    public static void seed() {
        new ClientTable().addClient(new Client("Acme", null), loader());
        settle();
        new ClientTable().addClient(new Client("Beta", null), loader());
        settle();
        new ProjectTable().insert(new Project("Site", 1, "Acme", true, 0, false, 0, 0));
        new ProjectTable().insert(new Project("Web", 2, "Beta", true, 0, false, 0, 0));
        new ProjectTable().insert(new Project("Free", 1, "Acme", false, 0, false, 0, 0));
        new TaskTable().insertTask(new Task("Design", 1, true, 0xff00aa00, false, "", ""));
        new TaskTable().insertTask(new Task("Code", 2, true, 0xff0000aa, false, "", ""));
        new TaskTable().insertTask(new Task("Chat", 1, false, 0xffaa0000, false, "", ""));
    }

    /** Today (or daysAgo days back) at hour:minute, to the minute. */
    public static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static void addJob(long client, long project, long task, long start, long end, float cost, float rate, String notes) {
        new JobTable().insert(new Job(client, "", project, "", task, "", 0, start, end, (end - start) / 60000, cost, notes, 0, rate));
    }

    /** Every stored job, oldest first. */
    public static List<Job> storedJobs() {
        Bundle all = new Bundle();
        all.putInt("filter", 8);
        List<Job> jobs = new JobTable().getAllRecords(0, 0, all);
        return jobs == null ? new ArrayList<Job>() : jobs;
    }

    public static Menu toolbarMenu(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps an action of the screen's toolbar menu. */
    public static void menu(Activity a, int id) {
        assertNotNull(toolbarMenu(a).findItem(id));
        toolbarMenu(a).performIdentifierAction(id, 0);
        settle();
    }

    private static Intent next(Activity caller, Class<?> type) {
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    /** Builds the activity the caller started for a result, as Android would. */
    public static <T extends Activity> T follow(Activity caller, Class<T> type, Intent[] started) {
        started[0] = next(caller, type);
        T a = Robolectric.buildActivity(type, started[0]).setup().get();
        settle();
        return a;
    }

    /** Hands a finished activity's result back to its caller. */
    public static void back(Activity child, Activity caller, Intent started) {
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Returns to the form what the picker it started returns for a choice (id, name, ...). */
    public static void pick(Activity form, Class<?> picker, Intent result) {
        shadowOf(form).receiveResult(next(form, picker), Activity.RESULT_OK, result);
        settle();
    }

    public static Intent picked(long id, String name) {
        return new Intent().putExtra("id", id).putExtra("name", name);
    }

    /** Taps a time field and sets the time in the picker it opens. */
    public static void setTime(Activity form, int field, int hour, int minute) {
        form.findViewById(field).performClick();
        settle();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps a date field (of a screen or dialog) and sets the day in the picker it opens. */
    public static void setDate(View root, int field, long day) {
        root.findViewById(field).performClick();
        settle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    public static View root(Dialog d) {
        return d.getWindow().getDecorView();
    }

    public static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(root(a), id);
    }

    /** Lays the list out so its rows exist as views, and returns it. */
    public static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        layout(rv);
        return rv;
    }

    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    public static String rowText(RecyclerView rv, int position, int id) {
        return text(rv.findViewHolderForAdapterPosition(position).itemView, id);
    }

    /** Swipes a list row away the way its ItemTouchHelper reports it. */
    public static void swipe(RecyclerView rv, int position) throws Exception {
        swipeOnly(rv, position);
        settle();
    }

    /** The swipe alone: the delete and the list's reload have not run yet. */
    public static void swipeOnly(RecyclerView rv, int position) throws Exception {
        ItemTouchHelper helper = null;
        for (int i = 0; i < rv.getItemDecorationCount(); i++)
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper)
                helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(helper);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertTrue((callback.getMovementFlags(rv, holder) >> 8 & ItemTouchHelper.START) != 0);
        callback.onSwiped(holder, ItemTouchHelper.START);
    }

    public static void tapUndo(Activity a) {
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
    }
}
