package com.nortaria.timetracker.reports;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timetracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nortaria.timetracker.reports.ReportsFixture.*;

@RunWith(RobolectricTestRunner.class)
public class ReportsExploreTest {
    @Before
    public void setUp() {
        setUpZone();
        seed();
    }

    @Test
    public void explore() {
        for (int i = 0; i < 7; i++) {
            try {
                Activity a = openReport(i);
                System.out.println("=== report " + i + " " + a.getClass().getSimpleName() + " title=" + a.getTitle());
                if (i != 2 && i != 6) pickPeriod(a, 8);
                final Activity fa = a;
                try {
                    waitFor(() -> ((RecyclerView) fa.findViewById(R.id.rv)).getAdapter().getItemCount() > 3);
                } catch (Throwable t) {
                    System.out.println("wait failed " + t);
                }
                System.out.println(rows(a));
            } catch (Throwable t) {
                System.out.println("=== report " + i + " FAILED");
                t.printStackTrace(System.out);
            }
        }
    }
}
