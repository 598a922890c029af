/*
 * Exercises the pricing screen and PriceTable's rate lookup. Each test starts from a fresh
 * database seeded by JobsKit, whose records the tests address by id: client 1 Acme, client 2 Beta,
 * project 1 Site, project 2 Web, task 1 Design. addRate writes rates straight into PriceTable and
 * stored reads them back newest first. The screen tests open forms from MainActivity, answer the
 * form's pickers with prepared result intents and return the form's result through back. rate
 * builds the id bundle the app's callers pass to getPrice, so resolvesTheMostSpecificRate checks
 * the task, project and client fallback directly.
 */
package com.nortaria.timetracker.pricing;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.Task;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.nortaria.timetracker.jobs.JobsKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The pricing screen: listing, adding, editing and deleting rates, each started from MainActivity; and the rate lookup. */
@RunWith(RobolectricTestRunner.class)
public class PricingJobsTest {

    @Before
    public void setUp() throws Exception {
        fresh();
        seed();
    }

    /**
     * A project or task id of 0 makes the rate cover the whole client or project, as
     * resolvesTheMostSpecificRate shows; settle follows each add because the tests read the table
     * or reopen the screen right after.
     */
    private static void addRate(long client, long project, long task, float rate) {
        PriceTable.add(new Price(client, project, task, rate, "", "", ""), loader());
        settle();
    }

    private static List<Price> stored() {
        // Returns every rate newest first; the index checks in editsARate and deletesARateWithUndo
        // rely on this order.
        return new PriceTable().getAllRecords(0, 0, null);
    }

    private static RecyclerView rates(MainActivity main) {
        return list(main, R.id.pricing_rv);
    }

    @Test
    public void listsTheRates() {
        MainActivity main = open(R.id.nav_pricing);
        // no rate yet: the help text shows
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());
        assertEquals(main.getString(R.string.help_pricing), text(main, R.id.empty_state_text));

        addRate(2, 0, 0, 12f);
        addRate(1, 1, 1, 40.5f);
        // The screen is opened again so the list is built from the rates just added.
        main = open(R.id.nav_pricing);
        RecyclerView rv = rates(main);
        assertEquals(View.GONE, main.findViewById(R.id.empty_state).getVisibility());
        assertEquals(2, rv.getAdapter().getItemCount());
        // newest first
        assertEquals("Acme", rowText(rv, 0, R.id.client_name));
        assertEquals("Site", rowText(rv, 0, R.id.project_name));
        assertEquals("Design", rowText(rv, 0, R.id.task_name));
        // The fdate view holds the rate formatted as currency per hour, here 40.5.
        assertEquals(AppUtils.formatCurrency(40.5f) + " / " + main.getString(R.string.hour), rowText(rv, 0, R.id.fdate));
        assertEquals("Beta", rowText(rv, 1, R.id.client_name));
        // Project id 0 shows as an empty project name.
        assertEquals("", rowText(rv, 1, R.id.project_name));
        assertEquals(AppUtils.formatCurrency(12f) + " / " + main.getString(R.string.hour), rowText(rv, 1, R.id.fdate));
    }

    @Test
    public void addsARate() {
        MainActivity main = open(R.id.nav_pricing);
        main.findViewById(R.id.fab).performClick();
        Intent[] started = new Intent[1];
        // started receives the form's launch intent, which is later passed to back together with
        // the form's result.
        PriceActivity form = follow(main, PriceActivity.class, started);
        EditText rate = form.findViewById(R.id.rate_edit);

        // mistakes: nothing picked, then no rate, then a project that is not billable
        rate.setText("30");
        menu(form, R.id.action_save);
        assertEquals(form.getString(R.string.fill_field), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.client_edit).performClick();
        pick(form, ClientPickActivity.class, picked(1, "Acme"));
        rate.setText("");
        menu(form, R.id.action_save);
        assertEquals(form.getString(R.string.err_msg_hrate), ((TextInputLayout) form.findViewById(R.id.input_layout_name)).getError().toString());
        form.findViewById(R.id.project_edit).performClick();
        // The picker's result carries the project's billable flag and its client; billable false
        // makes the save refuse with not_billable, and the form stays open.
        pick(form, ProjectPickActivity.class, picked(3, "Free").putExtra("billable", false).putExtra("clientId", 1L).putExtra("clientName", "Acme"));
        menu(form, R.id.action_save);
        assertEquals(form.getString(R.string.not_billable), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        form.findViewById(R.id.project_edit).performClick();
        pick(form, ProjectPickActivity.class, picked(1, "Site").putExtra("billable", true).putExtra("clientId", 1L).putExtra("clientName", "Acme"));
        form.findViewById(R.id.task_edit).performClick();
        pick(form, TasksActivity.class, picked(1, "Design").putExtra("billable", true));
        // the rate takes no more decimals than the currency has
        for (char c : "35.505".toCharArray())
            rate.getText().append(c);
        // The third decimal digit is dropped while typing, so 35.505 becomes 35.50 and is stored
        // as 35.5.
        assertEquals("35.50", rate.getText().toString());
        menu(form, R.id.action_save);
        back(form, main, started[0]);

        List<Price> prices = stored();
        assertEquals(1, prices.size());
        Price p = prices.get(0);
        assertEquals(1, p.getClientId());
        assertEquals(1, p.getProjectId());
        assertEquals(1, p.getTaskId());
        assertEquals(35.5f, p.getRate(), 0.001f);
        assertEquals("Design", rowText(rates(main), 0, R.id.task_name));
    }

    @Test
    public void editsARate() {
        addRate(1, 0, 0, 10f);
        addRate(1, 1, 0, 20f);
        MainActivity main = open(R.id.nav_pricing);
        // Position 1 is the older rate: Acme's 10, with no project.
        rates(main).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.swipable_content).performClick();
        Intent[] started = new Intent[1];
        PriceActivity form = follow(main, PriceActivity.class, started);
        assertEquals("Acme", text(form, R.id.client_edit));
        assertEquals("", text(form, R.id.project_edit));
        assertEquals("10.0", text(form, R.id.rate_edit));
        ((EditText) form.findViewById(R.id.rate_edit)).setText("12.5");
        form.findViewById(R.id.project_edit).performClick();
        pick(form, ProjectPickActivity.class, picked(1, "Site").putExtra("billable", true).putExtra("clientId", 1L).putExtra("clientName", "Acme"));
        menu(form, R.id.action_save);
        back(form, main, started[0]);

        List<Price> prices = stored();
        assertEquals(2, prices.size());
        // The edit updates the older rate in place: it stays second, now 12.5 for project Site,
        // while the newer 20 is unchanged.
        assertEquals(20f, prices.get(0).getRate(), 0.001f);
        assertEquals(12.5f, prices.get(1).getRate(), 0.001f);
        assertEquals(1, prices.get(1).getProjectId());
        assertEquals(AppUtils.formatCurrency(12.5f) + " / " + main.getString(R.string.hour), rowText(rates(main), 1, R.id.fdate));
    }

    @Test
    public void deletesARateWithUndo() throws Exception {
        addRate(1, 0, 0, 10f);
        addRate(2, 2, 0, 20f);
        MainActivity main = open(R.id.nav_pricing);
        // Row 0 is the newer Beta/Web rate of 20, so only Acme's 10 remains.
        swipe(rates(main), 0);
        List<Price> prices = stored();
        assertEquals(1, prices.size());
        assertEquals(10f, prices.get(0).getRate(), 0.001f);
        assertEquals(1, rates(main).getAdapter().getItemCount());

        tapUndo(main);
        prices = stored();
        assertEquals(2, prices.size());
        // Undo brings back the 20 with its project 2, and it is listed first again.
        assertEquals(20f, prices.get(0).getRate(), 0.001f);
        assertEquals(2, prices.get(0).getProjectId());
        assertEquals(2, rates(main).getAdapter().getItemCount());
        assertEquals("Web", rowText(rates(main), 0, R.id.project_name));
    }

    @Test
    public void opensTheTappedRateRightAfterASwipe() {
        addRate(1, 0, 0, 10f);
        addRate(2, 2, 0, 20f);
        MainActivity main = open(R.id.nav_pricing);
        RecyclerView rv = rates(main);
        // The row view is taken before the swipe, so the click goes to the view that showed Acme's
        // rate.
        View below = rv.findViewHolderForAdapterPosition(1).itemView;
        // the top row goes; the row below is tapped before the list reloads
        ((PricingAdapter) rv.getAdapter()).onSwiped(0, 0);
        below.findViewById(R.id.swipable_content).performClick();
        PriceActivity form = follow(main, PriceActivity.class, new Intent[1]);
        // Acme shows that the click used the row's own rate, not the rate now at its former
        // position.
        assertEquals("Acme", text(form, R.id.client_edit));
    }

    /** Asks as TrackerQueries, TrackerAdapter and JobActivity do: client, project and task ids. */
    private static float rate(long client, long project, long task) {
        Bundle ids = new Bundle();
        ids.putLong("clientId", client);
        ids.putLong("projectId", project);
        ids.putLong("taskId", task);
        // getPrice answers 0 when no rate matches at any level.
        return new PriceTable().getPrice(ids);
    }

    @Test
    public void resolvesTheMostSpecificRate() {
        // task 4: Build, a second billable task of project Site
        new TaskTable().insertTask(new Task("Build", 1, true, 0xff00aa00, false, "", ""));
        // no rate at any level
        assertEquals(0f, rate(1, 1, 1), 0f);

        addRate(1, 0, 0, 10f);
        // Acme's client rate of 10 covers a project and task that have no rate of their own.
        assertEquals(10f, rate(1, 1, 1), 0f);
        addRate(1, 1, 0, 15f);
        addRate(1, 1, 1, 20f);
        addRate(2, 2, 0, 25f);
        // the task's own rate
        assertEquals(20f, rate(1, 1, 1), 0f);
        // another task of the project: the project's rate, not the other task's
        assertEquals(15f, rate(1, 1, 4), 0f);
        // another project of the client: the client's rate, not another project's
        assertEquals(10f, rate(1, 3, 3), 0f);
        // a client with only a project rate has none for work outside that project
        assertEquals(25f, rate(2, 2, 2), 0f);
        assertEquals(0f, rate(2, 3, 0), 0f);

        // a newer rate at the same level replaces the older one
        addRate(1, 1, 0, 16f);
        assertEquals(16f, rate(1, 1, 4), 0f);
    }
}
