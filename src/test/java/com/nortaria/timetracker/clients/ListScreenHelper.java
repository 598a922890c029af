package com.nortaria.timetracker.clients;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.DatabaseHelper;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.projects.Project;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives the client and project screens as a user, and the system, would. */
public final class ListScreenHelper {
    private static final AtomicInteger PENDING = new AtomicInteger();

    private ListScreenHelper() {
    }

    private static Object read(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts the app on an empty database (App keeps its helper in a static that outlives a test). */
    public static MainActivity startApp() {
        try {
            DatabaseHelper old = (DatabaseHelper) read(App.class, "database", null);
            if (old != null) {
                old.close();
            }
            Field f = App.class.getDeclaredField("database");
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        App.initDatabase();
        // AsyncTasks keep their serial order and are counted, so settle() knows when all are done
        PENDING.set(0);
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            PENDING.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    r.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Idles the main looper and waits for AsyncTasks and loaders until all is quiet. */
    public static void settle() {
        try {
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) read(
                    Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR", null);
            for (int i = 0, quiet = 0; i < 1000 && quiet < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean busy = loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty() || PENDING.get() > 0;
                quiet = (!busy && shadowOf(Looper.getMainLooper()).isIdle()) ? quiet + 1 : 0;
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets delayed main-thread work (posted name fills, snackbar timeouts) run, then settles. */
    public static void pause(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Builds and shows the activity an intent starts. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    public static Intent nextForResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Hands the activity started for a result back to its caller, as Android does on finish. */
    public static void returnResult(Activity caller, Intent started, Activity finished) {
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    public static String field(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static RecyclerView.ViewHolder holder(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /** The text of one view of each row, joined by ';'. */
    public static String rows(RecyclerView rv, int id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            sb.append(((TextView) holder(rv, i).itemView.findViewById(id)).getText()).append(';');
        }
        return sb.toString();
    }

    /** Taps a row with a down and up touch, as a finger would. */
    public static void tapRow(RecyclerView rv, int position) {
        View row = holder(rv, position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The callback the screen's ItemTouchHelper calls on a swipe or drag; null without one. */
    public static ItemTouchHelper.Callback touchCallback(RecyclerView rv) {
        try {
            for (int i = 0; i < rv.getItemDecorationCount(); i++) {
                if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    return (ItemTouchHelper.Callback) read(ItemTouchHelper.class, "mCallback", rv.getItemDecorationAt(i));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** Lets another app (gallery, contacts) answer an intent of this action and MIME type. */
    public static void installHandler(String action, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName("com.example.other", "com.example.other.P" + type.hashCode());
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        pm.addIntentFilterForActivity(cn, filter);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Text of every visible TextView in a view tree. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The first view of a type in a view tree. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the item with this title in the popup menu that is showing. */
    public static void clickPopupItem(String title) {
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Stores a client through the app's table, as the client form's result does; returns its id. */
    public static long seedClient(String name) {
        new ClientTable().addClient(new Client(name, Uri.EMPTY), new Loader(App.getAppContext()));
        settle();
        for (Client c : new ClientTable().getAllClients(0, 0, null)) {
            if (c.getName().equals(name)) {
                return c.getId();
            }
        }
        throw new AssertionError(name);
    }

    /** Stores an active project through the app's table; returns its id. */
    public static long seedProject(String name, long clientId) {
        new ProjectTable().insert(new Project(name, clientId, "", true, Color.RED, false, 0, 0));
        long id = 0;
        for (Project p : new ProjectTable().getAllRecords(0, 0, null)) {
            id = p.getName().equals(name) ? p.getId() : id;
        }
        return id;
    }
}
