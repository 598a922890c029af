/*
 * Checks the payment form's rules against a client with one billable and one non-billable project
 * and task. A single test walks one form through them in turn. Picking non-billable work is
 * refused with a toast and clears the field, and picking Design fills the duration and cost from
 * its jobs less its earlier payment. A minutes value of 60 is rejected with an error on the
 * minutes field, and a save with no duration leaves the payments table unchanged.
 */
package com.nortaria.timetracker.payments;

import android.support.design.widget.TextInputLayout;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nortaria.timetracker.payments.PaymentsJobsTest.*;
import static com.nortaria.timetracker.planning.PlanPayKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The payment form's rules: billable work only, the task's balance offered, minutes and a duration required. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsRulesTest {
    long acme, web, design;

    @Before
    public void seed() {
        fresh();
        acme = addClient("Acme");
        // Internal and Chores are created non-billable, and the form is expected to refuse both.
        addProject("Internal", acme, false);
        web = addProject("Web", acme, true);
        addTask("Chores", web, false, 0xFF9E9E9E);
        design = addTask("Design", web, true, 0xFF4CAF50);
    }

    @Test
    public void onlyBillableWorkIsPaidAndATaskOffersItsBalance() {
        new JobTable().insert(new Job(acme, "", web, "", design, "", 0, 0, 0, 120, 60f, "", 0, 30f));
        new JobTable().insert(new Job(acme, "", web, "", design, "", 0, 0, 0, 60, 30f, "", 0, 30f));
        // An earlier payment on Design, dated 1000 ms after the epoch, which the offered balance
        // subtracts.
        new PaymentTable().insert(new PaymentItem(0, acme, "", web, "", design, "", 1000, "", 0, 45, 20f));
        MainActivity main = open(R.id.nav_payments);
        main.findViewById(R.id.fab).performClick();
        PaymentActivity form = follow(main, PaymentActivity.class);
        pick(form, R.id.client_edit, ClientPickActivity.class, "Acme");

        pick(form, R.id.project_edit, ProjectPickActivity.class, "Internal");
        assertEquals(AppUtils.getStringResource(R.string.nonbillableproject), ShadowToast.getTextOfLatestToast());
        // The refused project is cleared, not kept.
        assertEquals("", text(form, R.id.project_edit));
        pick(form, R.id.project_edit, ProjectPickActivity.class, "Web");
        pick(form, R.id.task_edit, TasksActivity.class, "Chores");
        assertEquals(AppUtils.getStringResource(R.string.nonbillabletask), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.task_edit));

        // Jobs of 180 minutes / 90 less a payment of 45 minutes / 20 leave 2 h 15 m and 70.
        pick(form, R.id.task_edit, TasksActivity.class, "Design");
        // The balance is split across the hours and minutes fields, and the cost is shown as a
        // float.
        assertEquals("2|15|70.0", text(form, R.id.hours_edit) + "|" + text(form, R.id.min_edit) + "|" + text(form, R.id.cost_edit));

        // Minutes must be 0 to 59; 60 keeps the form open with the error on its layout.
        type(form, R.id.min_edit, "60");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.err_msg_min59),
                ((TextInputLayout) form.findViewById(R.id.input_layout_name_min)).getError().toString());

        // A payment without a duration is not recorded.
        String before = paymentsTable();
        type(form, R.id.hours_edit, "");
        type(form, R.id.min_edit, "");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The result is handed back anyway, so any reload on the caller runs before the table is
        // compared.
        giveBack(main, form);
        assertEquals(before, paymentsTable());
    }
}
