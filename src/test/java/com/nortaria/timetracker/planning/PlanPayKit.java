/*
 * Shared Robolectric steps for the planning and payments tests. fresh() runs first in each test:
 * it routes the app's AsyncTasks through one counted background thread and rebuilds the database.
 * settle() then waits on that count, the main looper and the support loaders' pool, so each step
 * that follows sees finished work. The seeding methods write through the app's own tables and
 * return the new row's id. open(), follow(), giveBack() and pick() chain activities the way
 * start-for-result does, while tapText(), tapRow(), find(), swipe() and rows() act on views and
 * read them by their shown text.
 */
package com.nortaria.timetracker.planning;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.DatabaseHelper;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.jobs.JobsKit;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the planning and payments tests: seeding, settling, following screens, tapping. */
public final class PlanPayKit {
    private PlanPayKit() {
    }

    /**
     * Reads private and static fields by reflection; callers wrap any failure as an
     * AssertionError.
     */
    private static Field field(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * App AsyncTasks handed to serial and not yet finished; settle() treats any count above zero
     * as busy.
     */
    private static final AtomicInteger running = new AtomicInteger();
    /**
     * A single thread, so the app's AsyncTasks run one after another in the order they were
     * submitted.
     */
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();

    /** Idles the main looper until it, the AsyncTasks and the loaders' threads are all quiet. */
    public static void settle() {
        try {
            ThreadPoolExecutor loaders = (ThreadPoolExecutor)
                    field(Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR").get(null);
            // At most 3000 passes of about 3 ms each. The loop stops once four passes in a row
            // find nothing busy, or quietly when the passes run out, without failing.
            for (int i = 0, quiet = 0; i < 3000 && quiet < 4; i++) {
                // Runs whatever the main looper has queued now; work it hands to background
                // threads is caught by the checks that follow.
                shadowOf(Looper.getMainLooper()).idle();
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || running.get() > 0
                        || loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty();
                // A worker just started with its first task is neither active nor queued yet.
                for (Thread t : Thread.getAllStackTraces().keySet())
                    busy |= t.getName().contains("AsyncTask #") && (t.getState() == Thread.State.RUNNABLE
                            || t.getState() == Thread.State.NEW || t.getState() == Thread.State.BLOCKED);
                // Any busy pass restarts the count, since finished background work may post more
                // to the main looper.
                quiet = busy ? 0 : quiet + 1;
                Thread.sleep(3);
            }
        } catch (Exception e) {
            // Reflection failures and interrupted sleeps surface as a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * An empty database for each test (App keeps its helper in a static field), and the app's
     * AsyncTasks run one at a time, as on the serial executor, on a thread whose work is counted.
     */
    public static void fresh() {
        // Each AsyncTask run through Robolectric's paused shadow comes here instead of going to
        // its own executor.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before it is queued, so settle() sees it even before the worker thread picks
            // it up.
            running.incrementAndGet();
            serial.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws cannot keep settle() busy
                    // until its pass limit.
                    running.decrementAndGet();
                }
            });
        });
        try {
            Field f = field(App.class, "database");
            // Closes the previous test's helper so its connection is not left open.
            if (f.get(null) != null) ((DatabaseHelper) f.get(null)).close();
            // Nulled before initDatabase(), so the closed helper is no longer reachable through
            // App.
            f.set(null, null);
            App.initDatabase();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        JobsKit.forgetFileProviderRoots();
    }

    /** Makes the billing stand-in report these SKUs as owned (tests only); none means unpaid. */
    @SuppressWarnings("unchecked")
    public static void own(String... skus) {
        try {
            // The static Set is changed in place; its reference stays the same.
            Set<String> owned = (Set<String>) field(Class.forName("com.nortaria.timetracker.errors.BillingClient"), "ownedSkus").get(null);
            // Cleared first, so each call sets the owned SKUs exactly, and a call with no
            // arguments leaves the set empty.
            owned.clear();
            Collections.addAll(owned, skus);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static long addClient(String name) {
        // addClient takes a Loader, so a bare one on the application context is passed; settle()
        // runs before the id is read so any background work the call started has finished.
        new ClientTable().addClient(new Client(name, null), new Loader<Object>(RuntimeEnvironment.getApplication()));
        settle();
        return lastId("clients");
    }

    public static long addProject(String name, long clientId, boolean billable) {
        // Projects and tasks are inserted directly, with no settle, before their id is read.
        new ProjectTable().insert(new Project(name, clientId, "", billable, 0xFF2196F3, false, 0, 0));
        return lastId("projects");
    }

    public static long addTask(String name, long projectId, boolean billable, int color) {
        new TaskTable().insertTask(new Task(name, projectId, billable, color, false, "", ""));
        return lastId("tasks");
    }

    /**
     * The highest _id is the row just added, as long as ids grow and nothing else was inserted
     * since.
     */
    private static long lastId(String table) {
        android.database.Cursor c = App.openDatabase().rawQuery("select max(_id) from " + table, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** Starts the app and opens a drawer item. */
    public static MainActivity open(int navId) {
        // setup() takes the activity through create, start and resume; the drawer item is then
        // selected by calling the listener directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(navId));
        settle();
        return main;
    }

    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static MenuItem menuItem(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Builds the activity the caller started for a result. */
    public static <T extends Activity> T follow(Activity caller, Class<T> type) {
        // Takes the next activity started for a result; each call consumes one, so follow() calls
        // must match the starts in order.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Built with the caller's intent, so any extras it carries reach the new activity.
        T next = Robolectric.buildActivity(type, started.intent).setup().get();
        settle();
        return next;
    }

    /** Hands a finished activity's result back to its caller, as Android would. */
    public static void giveBack(Activity caller, Activity callee) {
        // The callee's own intent identifies which of the caller's requests is answered; the
        // result code and data are the ones set before finishing.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        settle();
    }

    /** Taps a field that opens a picker, picks the row with that name and hands the result back. */
    public static void pick(Activity form, int fieldId, Class<? extends Activity> picker, String name) {
        form.findViewById(fieldId).performClick();
        Activity p = follow(form, picker);
        tapText(p, name);
        giveBack(form, p);
    }

    public static void tapText(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        tapRow(v);
        settle();
    }

    /** Clicks the view or its clickable parent; a list row without one gets a tap on the list. */
    public static void tapRow(View v) {
        while (!(v.getParent() instanceof RecyclerView) && !v.hasOnClickListeners()) v = (View) v.getParent();
        // The loop above stops at a view with a click listener or at a row item of the list; only
        // a row item without a listener reaches the touch path.
        if (v.hasOnClickListeners()) {
            v.performClick();
            return;
        }
        // The row's centre in the list's coordinates, since getLeft and getTop are relative to the
        // parent.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        // Both events share this down time, and the up event is stamped 50 ms later.
        long t = SystemClock.uptimeMillis();
        ((View) v.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) v.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static View find(View root, String text) {
        // Searches depth-first, and the first shown TextView whose whole text matches wins, so the
        // text needs to be unique among visible views.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown())
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View f = find(((ViewGroup) root).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Ends a swipe to the start on a row the way the list's ItemTouchHelper does. */
    public static void swipe(RecyclerView rv, int position) {
        try {
            // The ItemTouchHelper is the list's first item decoration, and its callback is read
            // from the private mCallback field.
            ItemTouchHelper.Callback cb = (ItemTouchHelper.Callback) field(ItemTouchHelper.class, "mCallback").get(rv.getItemDecorationAt(0));
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
            // Movement flags keep the swipe directions in the second byte, hence the shift by 8
            // before testing START.
            assertTrue("row cannot be swiped", ((cb.getMovementFlags(rv, vh) >> 8) & ItemTouchHelper.START) != 0);
            // onSwiped is called directly, with no gesture and no animation.
            cb.onSwiped(vh, ItemTouchHelper.START);
            settle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts each row of a list shows, each text after a "|". */
    public static List<String> rows(RecyclerView rv) {
        // Measured and laid out at 480 by 4000 px so each row within that height has a bound view
        // holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            StringBuilder b = new StringBuilder();
            texts(rv.findViewHolderForAdapterPosition(i).itemView, b);
            out.add(b.toString());
        }
        return out;
    }

    private static void texts(View v, StringBuilder b) {
        // Hidden or gone views and their children add nothing, and neither does a TextView with
        // empty text, so a row with no text reads as "".
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append('|').append(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }
}
