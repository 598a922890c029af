package com.nortaria.timetracker.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsExploreTest {
    static void settle() throws Exception {
        for (int i = 0; i < 25; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    }

    static void png(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/t10-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        android.support.v4.content.Loader dummy = new android.support.v4.content.Loader(main);
        new ClientTable().addClient(new Client("Acme", null), dummy);
        settle();
        new ProjectTable().insert(new Project("Site", 1, "Acme", true, 0, false, 0, 0));
        new TaskTable().insertTask(new Task("Design", 1, true, 0xff00ff00, false, "", ""));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long s = c.getTimeInMillis();
        new JobTable().insert(new Job(1, "", 1, "", 1, "", 0, s, s + 90 * 60000, 90, 30f, "first", 0, 20f));
        new JobTable().insert(new Job(1, "", 1, "", 1, "", 0, s + 120 * 60000, s + 180 * 60000, 60, 20f, "second", 0, 20f));
        NavigationView nv = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nv.getMenu().findItem(R.id.nav_jobs));
        settle();
        RecyclerView rv = main.findViewById(R.id.jobs_rv);
        System.out.println("ITEMS " + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()));
        png(main, "jobs");
    }
}
