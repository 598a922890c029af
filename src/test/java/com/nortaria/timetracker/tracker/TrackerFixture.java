package com.nortaria.timetracker.tracker;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.database.Cursor;

import static org.robolectric.Shadows.shadowOf;

/** Seeds data through the app's tables and starts the app; shared by the tracker and dashboard tests. */
public class TrackerFixture {

    /** AsyncTasks run their background part at once; their results are posted to the main looper. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void settle() {
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    private static Loader<Object> loader() {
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

    public static long lastId(String table) {
        Cursor c = App.openDatabase().rawQuery("select max(_id) from " + table, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    public static RecyclerView list(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.tracker_rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** The shown texts of one row, joined with " | ". */
    public static String row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        StringBuilder out = new StringBuilder();
        texts(h.itemView, out);
        return out.toString().trim();
    }

    public static String rows(RecyclerView rv) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.append(i).append(": ").append(row(rv, i)).append('\n');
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
