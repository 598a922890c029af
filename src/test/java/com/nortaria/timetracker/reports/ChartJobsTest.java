/*
 * Opens the chart report from the app's report list, reads the pie's series, renderer and geometry
 * out of the GraphicalView by reflection, and checks both the shares the pie shows and which slice
 * a tap highlights. Every test starts from fresh() and seed(), so the shares come from the seeded
 * jobs. slices waits for the wanted chart, then checks that the values make 100 and the angles
 * make 360; touchSlice turns the drawn geometry into a screen point. The geometry fields are read
 * only after draw has laid out and painted the view.
 */
package com.nortaria.timetracker.reports;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.reports.chart.ChartActivity;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.nortaria.timetracker.reports.ReportsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pie chart of time and highlighting a touched slice. */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {
    /**
     * fresh() sets the default zone to UTC and empties the database before seed() inserts the
     * shared clients, projects, tasks, jobs and payments; tearDown puts the zone back.
     */
    @Before
    public void setUp() throws Exception {
        fresh();
        seed();
    }

    @After
    public void tearDown() {
        restoreZone();
    }

    /**
     * Reads a field declared on the object's own runtime class, whatever its access;
     * getDeclaredField doesn't search superclasses, and a missing field or failed read fails the
     * test as an AssertionError. The cast is unchecked, so the target type at the call site
     * decides T.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The chart is expected as the only child of the ll container; this gives null while the
     * container has no child or more than one.
     */
    static GraphicalView pie(ChartActivity a) {
        LinearLayout ll = a.findViewById(R.id.ll);
        return ll.getChildCount() == 1 ? (GraphicalView) ll.getChildAt(0) : null;
    }

    /** Waits until the chart shows the given slices and returns "label=value" of each, joined. */
    static String slices(ChartActivity a, String first) {
        // Matching the first category as well keeps a chart left from an earlier period or filter
        // from passing for the new one.
        waitFor(() -> pie(a) != null && ((CategorySeries) field(pie(a), "series")).getCategory(0).equals(first));
        CategorySeries series = field(pie(a), "series");
        StringBuilder out = new StringBuilder();
        double sum = 0;
        for (int i = 0; i < series.getItemCount(); i++) {
            // The long cast truncates, so 26.7 would print as 26; with the exact sum checked
            // below, the expected 73 and 27 mean whole shares. Acme is 330 of 450 minutes (about
            // 73.3 per cent) and Beta 120 of 450 (about 26.7).
            out.append(series.getCategory(i)).append('=').append((long) series.getValue(i)).append("; ");
            sum += series.getValue(i);
        }
        assertEquals("the shares make the whole", 100, sum, 0);
        float sweep = 0;
        // The sweep angles are taken from a freshly drawn view; their sum within 0.01 degrees of
        // 360 shows that no slice is lost.
        for (float s : (float[]) field(draw(pie(a)), "sweepAngles")) sweep += s;
        assertEquals("the slices fill the pie", 360f, sweep, 0.01f);
        return out.toString() + "title " + ((DefaultRenderer) field(pie(a), "renderer")).getChartTitle();
    }

    /** Lets the window lay the chart out, then draws it as the screen does. */
    static GraphicalView draw(GraphicalView v) {
        // Runs the main-looper work due within the next second. A view that hasn't been laid out
        // gets a fixed 1080 by 1500 layout, so the bitmap below has a non-zero size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 1500);
        }
        // Drawing into an offscreen bitmap runs the chart's own paint code, after which its
        // geometry fields can be read.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }

    @Test
    public void pieOfTimePerClientThenPerProjectThenPerTask() throws Exception {
        // Index 7 of the reports list is the chart screen, as ReportsJobsTest checks.
        ChartActivity a = openReport(7);
        TextView noData = a.findViewById(R.id.noData);
        waitFor(() -> noData.getVisibility() == View.VISIBLE); // today: nothing tracked
        assertEquals(str(R.string.noData), noData.getText().toString());

        // Position 8 is all time, so every seeded job counts: Acme 5h30m (Design 2h, Code 2h30m,
        // Build 1h) and Beta 2h (two Copy jobs), 7h30m in all.
        pickPeriod(a, 8);
        assertEquals("Acme( 05h 30m )=73; Beta( 02h 00m )=27; title Clients", slices(a, "Acme( 05h 30m )"));
        assertEquals(View.GONE, noData.getVisibility());

        // Filtering to Acme splits its 330 minutes by project: Mobile 60 is 18.2 per cent and Web
        // 270 is 81.8, shown as 18 and 82. The title becomes the client name.
        tuneClient(a, acme, "Acme");
        assertEquals("Mobile( 01h 00m )=18; Web( 04h 30m )=82; title Acme", slices(a, "Mobile( 01h 00m )"));

        // Filtering to Web splits its 270 minutes by task: Code 150 is 55.6 per cent and Design
        // 120 is 44.4.
        tuneProject(a, web, "Web");
        assertEquals("Code( 02h 30m )=56; Design( 02h 00m )=44; title Web", slices(a, "Code( 02h 30m )"));
    }

    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap; settle then runs whatever
        // work the view posted.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Touches slice i halfway out from the centre, along the middle of the slice. */
    static void touchSlice(GraphicalView v, int i) {
        draw(v);
        float[] start = field(v, "startAngles");
        float[] sweep = field(v, "sweepAngles");
        float r = field(v, "radius");
        // Angles are in degrees, and the point is computed with y growing downward. For a slice
        // that starts at 0 with a sweep of 90, the point lies at 45 degrees, about 0.354 r to the
        // right of the centre and the same below it.
        double mid = Math.toRadians(start[i] + sweep[i] / 2);
        touch(v, (float) field(v, "centerX") + (float) (r / 2 * Math.cos(mid)),
                (float) field(v, "centerY") + (float) (r / 2 * Math.sin(mid)));
    }

    @Test
    public void touchingASliceHighlightsItAlone() throws Exception {
        ChartActivity a = openReport(7);
        pickPeriod(a, 8);
        slices(a, "Acme( 05h 30m )");
        GraphicalView v = pie(a);
        DefaultRenderer renderer = field(v, "renderer");

        // Renderer i belongs to slice i, so touching slice 1 (Beta) must light only renderer 1.
        touchSlice(v, 1);
        assertFalse(renderer.getSeriesRendererAt(0).isHighlighted());
        assertTrue(renderer.getSeriesRendererAt(1).isHighlighted());

        touchSlice(v, 0);
        assertTrue(renderer.getSeriesRendererAt(0).isHighlighted());
        assertFalse(renderer.getSeriesRendererAt(1).isHighlighted());

        // Redraws first, so the touch is judged against the current geometry.
        draw(v);
        touch(v, 1, 1); // beside the pie: the highlight stays
        assertTrue(renderer.getSeriesRendererAt(0).isHighlighted());
        assertFalse(renderer.getSeriesRendererAt(1).isHighlighted());
    }
}
