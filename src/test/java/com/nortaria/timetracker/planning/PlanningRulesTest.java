/*
 * Checks the plan form's save rules against one seeded Acme plan of 135 minutes a day. The rules
 * are which periods each billing state lets a user save, and that a new plan needs a duration and
 * may not repeat an existing client, project, task and period. own() runs before fresh() and again
 * after each test, so every test starts and ends with nothing owned. periodsSaved reopens that
 * single plan for each spinner position and records the positions whose save finished the form;
 * storedPeriods proves that each save edited the plan rather than adding one.
 */
package com.nortaria.timetracker.planning;

import android.database.Cursor;
import android.widget.Spinner;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.UpgradeActivity;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nortaria.timetracker.planning.PlanPayKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The plan form's rules: periods per edition, a duration, no duplicate plan. */
@RunWith(RobolectricTestRunner.class)
public class PlanningRulesTest {

    @Before
    public void seed() {
        own();
        fresh();
        long acme = addClient("Acme");
        long web = addProject("Web", acme, true);
        long design = addTask("Design", web, true, 0xFF4CAF50);
        new PlanTable().insert(new PlanningInfo(acme, web, design, 135, 1, "", "", "", 0));
    }

    @After
    public void unpaid() {
        own();
    }

    /**
     * Writes each plan as "period/minutes;", e.g. "1/135;" for the seeded plan.
     */
    private static String storedPeriods() {
        StringBuilder b = new StringBuilder();
        Cursor c = App.openDatabase().rawQuery("select period, plan from plans order by _id", null);
        while (c.moveToNext()) b.append(c.getInt(0)).append('/').append(c.getLong(1)).append(';');
        c.close();
        return b.toString();
    }

    /** Saves the plan's form once with each period; returns the periods that were saved. */
    private static String periodsSaved() {
        MainActivity main = open(R.id.nav_planning);
        StringBuilder saved = new StringBuilder();
        // Spinner positions 0 to 3; each pass saves over the result of the last accepted save.
        for (int period = 0; period < 4; period++) {
            tapText(main, "Web");
            PlanActivity form = follow(main, PlanActivity.class);
            ((Spinner) form.findViewById(R.id.period)).setSelection(period);
            shadowOf(form).clickMenuItem(R.id.action_save);
            if (form.isFinishing()) {
                giveBack(main, form);
                // A single row holding the new period and the unchanged 135 minutes shows the save
                // replaced the existing plan.
                assertEquals(period + "/135;", storedPeriods());
                saved.append(period);
            } else {
                // A refused period leaves the form open and starts the upgrade screen instead.
                assertEquals(UpgradeActivity.class.getName(),
                        shadowOf(form).getNextStartedActivity().getComponent().getClassName());
            }
        }
        return saved.toString();
    }

    @Test
    public void eachEditionAllowsItsPlanPeriods() {
        // Billing answers unpaid: the free edition plans by day only.
        assertEquals("1", periodsSaved());
        assertFalse(BillingHelper.isOwned("standard_version"));

        own("standard_version");
        // Positions 1 and 2 now save; pro_version below opens all four.
        assertEquals("12", periodsSaved());
        assertTrue(BillingHelper.isOwned("standard_version"));

        own("pro_version");
        assertEquals("0123", periodsSaved());
    }

    @Test
    public void aNewPlanNeedsADurationAndMustNotRepeatOne() {
        MainActivity main = open(R.id.nav_planning);
        main.findViewById(R.id.fab).performClick();
        PlanActivity form = follow(main, PlanActivity.class);
        pick(form, R.id.client_edit, ClientPickActivity.class, "Acme");
        pick(form, R.id.project_edit, ProjectPickActivity.class, "Web");
        pick(form, R.id.task_edit, TasksActivity.class, "Design");
        ((Spinner) form.findViewById(R.id.period)).setSelection(1);

        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(AppUtils.getStringResource(R.string.fill_field) + " " + AppUtils.getStringResource(R.string.hour)
                + "(" + AppUtils.getStringResource(R.string.minute) + ")", ShadowToast.getTextOfLatestToast());

        // Minutes alone are enough for a duration, so the next refusal comes from the duplicate
        // check.
        type(form, R.id.min_edit, "30");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        // A plan with the seeded plan's client, project, task and period is refused even with a
        // different duration, and the table keeps only the seeded plan.
        assertEquals(AppUtils.getStringResource(R.string.same_record_plan), ShadowToast.getTextOfLatestToast());
        assertEquals("1/135;", storedPeriods());
    }
}
