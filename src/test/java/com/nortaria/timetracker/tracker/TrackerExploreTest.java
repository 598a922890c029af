package com.nortaria.timetracker.tracker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortaria.timetracker.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static com.nortaria.timetracker.tracker.TrackerFixture.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class TrackerExploreTest {
    @Test
    public void explore() throws Exception {
        runTasksInline();
        long now = System.currentTimeMillis();
        long a = client("Acme");
        long b = client("Beta");
        long pa = project("Website", a, true);
        long pb = project("Audit", b, false);
        long t1 = task("Design", pa, true);
        long t2 = task("Code", pa, true);
        long t3 = task("Review", pb, false);
        price(a, 0, 0, 60f);
        job(a, pa, t1, now - 3 * 3600000L, 90, 90f, "mock ups");
        job(a, pa, t2, now - 2 * 3600000L, 30, 30f, "api");
        job(b, pb, t3, now - 2 * 3600000L, 45, 0f, "");
        MainActivity act = start().get();
        RecyclerView rv = list(act);
        System.out.println("ROWS\n" + rows(rv));
        View root = act.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream("/tmp/t6-tracker.png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
