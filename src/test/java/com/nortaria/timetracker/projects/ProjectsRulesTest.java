/*
 * Tests the limit on active projects for each edition by changing the editions that billing
 * reports as owned and tapping the projects screen's add button. The set of owned SKUs is a static
 * field reached by reflection, filled before the app starts and cleared after each test so
 * editions do not carry over between tests. addAllowed reports whether a tap opened the project
 * form or the upgrade screen, and the projects are seeded directly to reach each limit.
 */
package com.nortaria.timetracker.projects;

import static com.nortaria.timetracker.clients.ListScreenHelper.*;
import static org.junit.Assert.*;
import static com.nortaria.timetracker.projects.ProjectsJobsTest.cardMenu;
import static com.nortaria.timetracker.projects.ProjectsJobsTest.filter;
import static com.nortaria.timetracker.projects.ProjectsJobsTest.names;
import static com.nortaria.timetracker.projects.ProjectsJobsTest.openProjects;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.UpgradeActivity;
import com.nortaria.timetracker.clients.ListScreenHelper;
import com.nortaria.timetracker.database.ProjectTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;

/** The active-project limit of each edition (billing answers unpaid unless a test owns an edition). */
@RunWith(RobolectricTestRunner.class)
public class ProjectsRulesTest {

    /**
     * Returns the static ownedSkus set itself, so adding to it or clearing it changes what billing
     * reports.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> owned() throws Exception {
        // The field is static, so get(null) reads it with no instance.
        Field f = Class.forName("com.nortaria.timetracker.errors.BillingClient").getDeclaredField("ownedSkus");
        f.setAccessible(true);
        return (Set<String>) f.get(null);
    }

    @After
    public void unpaid() throws Exception {
        // Runs after each test so that an edition owned in one test is not seen by the next.
        owned().clear();
    }

    /** Taps the add button: true when the project form opens, false when the upgrade offer does. */
    private static boolean addAllowed(MainActivity main) {
        // Clears earlier starts so the next started activity is the one this tap started.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.fab_projects).performClick();
        String started = shadowOf(main).getNextStartedActivity().getComponent().getClassName();
        assertTrue(started, started.equals(UpgradeActivity.class.getName()) || started.equals(ProjectActivity.class.getName()));
        return started.equals(ProjectActivity.class.getName());
    }

    /** Starts the app owning the given editions, with a client and n active projects. */
    private static MainActivity withProjects(int n, String... skus) throws Exception {
        for (String sku : skus) {
            // Editions are added before the app starts, so it sees them from the start.
            owned().add(sku);
        }
        MainActivity main = ListScreenHelper.startApp();
        long acme = seedClient("Acme");
        for (int i = 1; i <= n; i++) {
            seedProject("P" + i, acme);
        }
        return main;
    }

    @Test
    public void freeEditionAllowsTwoActiveProjects() throws Exception {
        MainActivity main = withProjects(2);
        RecyclerView rv = openProjects(main);
        // Index 1 is P2, which is archived and then restored below.
        long p2 = new ProjectTable().getAllRecords(1, 0, null).get(1).getId();

        // billing answers unpaid: a third active project is refused with the upgrade offer
        assertFalse(addAllowed(main));
        // archiving frees a place
        cardMenu(rv, 1, R.string.cpt_archive);
        assertTrue(addAllowed(main));
        // restoring beyond the limit is refused too, and the project stays archived
        seedProject("P3", new ProjectTable().getRecord(p2).getClientId());
        filter(main, 1);
        shadowOf(main).clearNextStartedActivities();
        cardMenu(rv, 0, R.string.restore);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new ProjectTable().getRecord(p2).isArchived());
        // Refused, the archived list still shows only P2.
        assertEquals("P2;", names(rv));
    }

    @Test
    public void standardEditionAllowsFiveActiveProjects() throws Exception {
        MainActivity main = withProjects(4, "standard_version");
        openProjects(main);
        // Four active projects are under the limit; a fifth reaches it and the next add is
        // refused.
        assertTrue(addAllowed(main));
        seedProject("P5", new ProjectTable().getAllRecords(1, 0, null).get(0).getClientId());
        assertFalse(addAllowed(main));
    }

    @Test
    public void proEditionHasNoLimit() throws Exception {
        MainActivity main = withProjects(6, "pro_version");
        RecyclerView rv = openProjects(main);
        assertTrue(addAllowed(main));
        cardMenu(rv, 0, R.string.cpt_archive);
        filter(main, 1);
        cardMenu(rv, 0, R.string.restore);
        // Restoring the archived project with six others active is not refused; the active count
        // is back to six.
        assertEquals(6, new ProjectTable().getActiveCount());
    }
}
