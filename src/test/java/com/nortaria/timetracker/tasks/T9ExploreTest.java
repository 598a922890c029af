package com.nortaria.timetracker.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class T9ExploreTest {
    static void settle() { for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle(); }
    static void png(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/t9-" + name + ".png"));
    }

    @Test
    public void explore() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        long c = com.nortaria.timetracker.tracker.TrackerFixture.client("Acme");
        long p1 = com.nortaria.timetracker.tracker.TrackerFixture.project("Site", c, true);
        long p2 = com.nortaria.timetracker.tracker.TrackerFixture.project("Other", c, false);
        com.nortaria.timetracker.tracker.TrackerFixture.task("Design", p1, true);
        com.nortaria.timetracker.tracker.TrackerFixture.task("Build", p1, false);
        com.nortaria.timetracker.tracker.TrackerFixture.task("X1", p2, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_projects));
        settle();
        png(main, "projects");
        RecyclerView rv = main.findViewById(R.id.projects_rv);
        System.out.println("T9 projects count " + rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.project_cardView).performClick();
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("T9 intent " + i + " " + i.getExtras());
        TasksActivity ta = Robolectric.buildActivity(TasksActivity.class, i).setup().get();
        settle();
        png(ta, "tasks");
        RecyclerView trv = ta.findViewById(R.id.tasks_rv);
        System.out.println("T9 tasks count " + trv.getAdapter().getItemCount());
    }
}
