/*
 * Drives the planning screen through MainActivity the way a user would, then checks both the plans
 * table and the rows the list shows. seed builds a fresh database with two clients, each with one
 * project and one task, and works out the row text each client's plan should display. seedTwo
 * inserts Acme's plan before Bolt's, so Bolt's gets the higher _id and is listed first. plansTable
 * reads the table in _id order, so tests can compare it with the string seedTwo returned. The
 * PlanPayKit helpers open screens, follow the activities they start and hand each result back to
 * the caller.
 */
package com.nortaria.timetracker.planning;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.UpgradeActivity;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.jobs.JobsKit;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.nortaria.timetracker.planning.PlanPayKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the planning screen does: list, filter, add, edit and delete plans, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlanningJobsTest {
    /**
     * Ids of the seeded clients, projects and tasks, set in seed before every test.
     */
    long acme, web, design, bolt, api, review;
    /**
     * Expected list text for each seeded plan: the prefix from row, then the client, project and
     * task names, each after a '|'.
     */
    String acmeRow, boltRow;

    @Before
    public void seed() {
        fresh();
        acme = addClient("Acme");
        web = addProject("Web", acme, true);
        design = addTask("Design", web, true, 0xFF4CAF50);
        bolt = addClient("Bolt");
        api = addProject("Api", bolt, true);
        review = addTask("Review", api, true, 0xFFF44336);
        // Built with the same formatters the list uses, so the expected text follows any change to
        // duration or period formatting.
        acmeRow = row(135, 1) + "|Acme|Web|Design";
        boltRow = row(60, 2) + "|Bolt|Api|Review";
    }

    /** Seeds Acme's plan (2 h 15 m a day), then Bolt's (1 h a week). */
    private String seedTwo() {
        plan(acme, web, design, 135, 1);
        plan(bolt, api, review, 60, 2);
        return plansTable();
    }

    private static void plan(long client, long project, long task, long minutes, int period) {
        new PlanTable().insert(new PlanningInfo(client, project, task, minutes, period, "", "", "", 0));
    }

    private static String plansTable() {
        StringBuilder b = new StringBuilder();
        // Reads the five stored columns of every plan in insertion order; each becomes
        // "client,project,task,minutes,period;", e.g. acme,web,design,135,1; for Acme's plan.
        Cursor c = App.openDatabase().rawQuery("select clientId, projectId, taskId, plan, period from plans order by _id", null);
        while (c.moveToNext())
            b.append(c.getLong(0)).append(',').append(c.getLong(1)).append(',').append(c.getLong(2)).append(',')
                    .append(c.getLong(3)).append(',').append(c.getInt(4)).append(';');
        c.close();
        return b.toString();
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.planning_rv);
    }

    /**
     * Starts with '|' to match each entry rows returns; row(60, 2) gives the formatted hour
     * followed by the week period's name.
     */
    private static String row(long minutes, int period) {
        return "|" + Formats.formatDuration(minutes) + "|" + Formats.getPeriodName(period);
    }

    @Test
    public void listsPlansNewestFirstWithNamesDurationAndPeriod() {
        seedTwo();
        MainActivity main = open(R.id.nav_planning);

        assertTrue(shown(main) instanceof PlanningFragment);
        // The first entry is empty while no filter is set; Bolt's newer plan comes before Acme's.
        assertEquals(Arrays.asList("", boltRow, acmeRow), rows(list(main)));
    }

    @Test
    public void filtersPlansByTheClientPickedInTuning() {
        seedTwo();
        MainActivity main = open(R.id.nav_planning);

        shadowOf(main).clickMenuItem(R.id.action_tune);
        TuningActivity tuning = follow(main, TuningActivity.class);
        pick(tuning, R.id.client_edit, ClientPickActivity.class, "Acme");
        shadowOf(tuning).clickMenuItem(R.id.action_save);
        giveBack(main, tuning);

        // After the client filter, the first entry names the picked client and only Acme's plan is
        // left.
        assertEquals(Arrays.asList("| \u2022 Acme", acmeRow), rows(list(main)));
    }

    @Test
    public void addsAPlanThroughTheFormAfterRefusingMistakes() {
        MainActivity main = open(R.id.nav_planning);
        main.findViewById(R.id.fab).performClick();
        PlanActivity form = follow(main, PlanActivity.class);
        Spinner period = form.findViewById(R.id.period);
        period.setSelection(1);

        // An empty form is refused with a toast naming the client.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(AppUtils.getStringResource(R.string.fill_field) + " " + AppUtils.getStringResource(R.string.client),
                ShadowToast.getTextOfLatestToast());

        pick(form, R.id.client_edit, ClientPickActivity.class, "Bolt");
        pick(form, R.id.project_edit, ProjectPickActivity.class, "Api");
        pick(form, R.id.task_edit, TasksActivity.class, "Review");
        type(form, R.id.plan_edit, "2");
        type(form, R.id.min_edit, "75");

        // Minutes above 59 are refused on the field.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.err_msg_min59),
                ((android.support.design.widget.TextInputLayout) form.findViewById(R.id.input_layout_name_min)).getError().toString());

        // The free edition's default period (all) leads to the upgrade screen and saves nothing.
        type(form, R.id.min_edit, "15");
        period.setSelection(0);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(UpgradeActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        period.setSelection(1);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        giveBack(main, form);

        // Only the last save stored a row: 2 h and 15 min become 135 minutes with period 1, and
        // none of the refused saves added anything.
        assertEquals(bolt + "," + api + "," + review + ",135,1;", plansTable());
        assertEquals(row(135, 1) + "|Bolt|Api|Review", rows(list(main)).get(1));
    }

    @Test
    public void editsAPlanFromItsRow() {
        String both = seedTwo();
        MainActivity main = open(R.id.nav_planning);

        // Tapping the project name in a row opens that row's plan in the form.
        tapText(main, "Web");
        PlanActivity form = follow(main, PlanActivity.class);
        // The stored 135 minutes are split back into 2 hours and 15 minutes, and the spinner shows
        // position 1.
        assertEquals("Acme|Web|Design|2|15|1", text(form, R.id.client_edit) + "|" + text(form, R.id.project_edit) + "|"
                + text(form, R.id.task_edit) + "|" + text(form, R.id.plan_edit) + "|" + text(form, R.id.min_edit) + "|"
                + ((Spinner) form.findViewById(R.id.period)).getSelectedItemPosition());

        type(form, R.id.plan_edit, "3");
        // An empty minutes field counts as 0, so 3 hours is saved as 180 minutes.
        type(form, R.id.min_edit, "");
        shadowOf(form).clickMenuItem(R.id.action_save);
        giveBack(main, form);

        // The edit rewrites Acme's row in place and leaves Bolt's row as it was.
        assertEquals(both.replace(",135,1;", ",180,1;"), plansTable());
        assertEquals(Arrays.asList("", boltRow, row(180, 1) + "|Acme|Web|Design"), rows(list(main)));
    }

    @Test
    public void deletesAPlanBySwipeAndUndoBringsItBack() {
        String both = seedTwo();
        MainActivity main = open(R.id.nav_planning);

        // Position 1 holds Bolt's newer plan, because position 0 is the header entry.
        swipe(list(main), 1);
        // Only Acme's record, the first in _id order, remains.
        assertEquals(both.substring(0, both.indexOf(';') + 1), plansTable());
        assertEquals(Arrays.asList("", acmeRow), rows(list(main)));

        tapText(main, AppUtils.getStringResource(R.string.undo));
        // Undo puts Bolt's plan back with the same values, and the list shows it first again.
        assertEquals(both, plansTable());
        assertEquals(Arrays.asList("", boltRow, acmeRow), rows(list(main)));
    }

    /** A row tapped right after a swipe above it, before the list reloads, opens its own plan. */
    @Test
    public void aRowTappedRightAfterASwipeOpensItsOwnPlan() throws Exception {
        seedTwo();
        MainActivity main = open(R.id.nav_planning);
        JobsKit.swipeOnly(list(main), 1);
        tapText(main, "Web");
        // Acme in the form shows that the tap opened the tapped row's own plan, not the plan that
        // held that position before the swipe.
        assertEquals("Acme", text(follow(main, PlanActivity.class), R.id.client_edit));
    }
}
