package com.nortaria.timetracker.tasks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.jobs.JobsKit;
import com.nortaria.timetracker.projects.Project;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Seeds rows through the app's tables, starts the app and acts on lists as a user would. */
public class TaskFixture {

    /**
     * Every test begins here: AsyncTasks run their background part at once (results are posted to
     * the main looper), and the database is this test's own (App keeps it in a static field that
     * outlives Robolectric's per-test application).
     */
    public static void begin() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            Field db = App.class.getDeclaredField("database");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        App.initDatabase();
        JobsKit.forgetFileProviderRoots();
    }

    /**
     * Idles the main looper (with its delayed posts) until the support loaders' own background
     * threads (ModernAsyncTask's pool) have been idle for a few rounds.
     */
    public static void settle() {
        ThreadPoolExecutor pool;
        try {
            Field f = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            f.setAccessible(true);
            pool = (ThreadPoolExecutor) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    public static long task(String name, long projectId, boolean billable, boolean completed) {
        TaskTable table = new TaskTable();
        table.insertTask(new Task(name, projectId, billable, 0xff4caf50, false, "", ""));
        long id = lastId("tasks");
        if (completed) table.updateCompleted(new Task("", 0, false, 0, true, "", "", id, 0));
        return id;
    }

    public static void job(long clientId, long projectId, long taskId) {
        long start = System.currentTimeMillis() - 3600000L;
        new JobTable().insert(new Job(clientId, "", projectId, "", taskId, "", 0, start,
                start + 3600000L, 60, 0f, "", 0, 0f));
    }

    public static long lastId(String table) {
        Cursor c = App.openDatabase().rawQuery("select max(_id) from " + table, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** One column of a query, as strings. */
    public static List<String> column(String sql, String... args) {
        List<String> out = new ArrayList<>();
        Cursor c = App.openDatabase().rawQuery(sql, args);
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    /** Starts the app, opens Projects from the drawer and lays out the project cards. */
    public static RecyclerView openProjects(MainActivity main) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_projects));
        settle();
        return layout(main.findViewById(R.id.projects_rv));
    }

    public static MainActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    public static RecyclerView layout(View v) {
        RecyclerView rv = (RecyclerView) v;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    public static View row(RecyclerView rv, int position) {
        layout(rv);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger tap on a row of the list (down and up over its centre). */
    public static void tap(RecyclerView rv, int position) {
        View row = row(rv, position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        rv.dispatchTouchEvent(down);
        rv.dispatchTouchEvent(up);
        settle();
    }

    public static Intent lastRequest;

    /** The activity started for result by caller, built and shown. */
    public static <T extends Activity> T follow(Activity caller, Class<T> type) {
        Intent intent = lastRequest = shadowOf(caller).getNextStartedActivityForResult().intent;
        if (!type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    /** Hands the finished activity's result back to its caller, as Android does. */
    public static void giveBack(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(lastRequest, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    /** The ItemTouchHelper callback attached to the list, or null when none is. */
    public static ItemTouchHelper.Callback touchCallback(RecyclerView rv) throws Exception {
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(i));
            }
        }
        return null;
    }

    /** A finished swipe of a row in one direction, as ItemTouchHelper reports it. */
    public static void swipe(RecyclerView rv, int position, int direction) throws Exception {
        ItemTouchHelper.Callback cb = touchCallback(rv);
        RecyclerView.ViewHolder vh = layout(rv).findViewHolderForAdapterPosition(position);
        int flags = cb.getMovementFlags(rv, vh);
        if (!cb.isItemViewSwipeEnabled() || (flags & (direction << 8)) == 0)
            throw new AssertionError("row cannot be swiped that way");
        cb.onSwiped(vh, direction);
        settle();
    }

    /** Long-press drag of a row along these positions, one row at a time, then drop. */
    public static void drag(RecyclerView rv, int... path) throws Exception {
        ItemTouchHelper.Callback cb = touchCallback(rv);
        if (!cb.isLongPressDragEnabled()) throw new AssertionError("drag is off");
        cb.onSelectedChanged(layout(rv).findViewHolderForAdapterPosition(path[0]), ItemTouchHelper.ACTION_STATE_DRAG);
        for (int i = 1; i < path.length; i++) {
            layout(rv);
            cb.onMove(rv, rv.findViewHolderForAdapterPosition(path[i - 1]), rv.findViewHolderForAdapterPosition(path[i]));
            settle();
        }
        cb.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        settle();
    }
}
