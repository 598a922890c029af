/*
 * Checks through the app's screens that a task's billable choice follows its project. seed builds
 * one client with a billable and a non-billable project before the app starts. Each test opens a
 * project's task list from the projects screen, adds tasks with the form, and reads the stored
 * billable column back from the database.
 */
package com.nortaria.timetracker.tasks;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nortaria.timetracker.tasks.TaskFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rule of the task form: a task is billable only under a billable project. */
@RunWith(RobolectricTestRunner.class)
public class TasksRulesTest {
    private MainActivity main;

    @Before
    public void seed() {
        begin();
        long acme = client("Acme");
        project("Site", acme, true);
        project("Other", acme, false);
        main = startApp();
    }

    /**
     * Taps the project card at the given index and returns the task list that the tap starts; the
     * test expects index 0 to be the billable Site and index 1 the non-billable Other.
     */
    private TasksActivity openTasks(int card) {
        row(openProjects(main), card).findViewById(R.id.project_cardView).performClick();
        return follow(main, TasksActivity.class);
    }

    /**
     * Gives the billable column of every task with that name, as text: one task stored as not
     * billable gives "[0]", so a duplicate name would show up in the result.
     */
    private static String flags(String name) {
        return column("select billable from tasks where name = ?", name).toString();
    }

    @Test
    public void aTaskIsBillableOnlyUnderABillableProject() {
        TasksActivity tasks = openTasks(1);
        tasks.findViewById(R.id.fab_tasks).performClick();
        TaskActivity form = follow(tasks, TaskActivity.class);
        // No billable choice is offered, and the task is stored as not billable.
        assertEquals(View.GONE, form.findViewById(R.id.billable_switch).getVisibility());
        ((EditText) form.findViewById(R.id.name_edit)).setText("Plan");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The saved form's result goes back to the task list before the next form is opened from
        // it.
        giveBack(tasks, form);
        assertEquals("[0]", flags("Plan"));

        // Under a billable project a new task is billable unless the user unticks it.
        tasks = openTasks(0);
        tasks.findViewById(R.id.fab_tasks).performClick();
        form = follow(tasks, TaskActivity.class);
        assertEquals(View.VISIBLE, form.findViewById(R.id.billable_switch).getVisibility());
        assertTrue(((CheckBox) form.findViewById(R.id.billable_switch)).isChecked());
        ((EditText) form.findViewById(R.id.name_edit)).setText("Free");
        ((CheckBox) form.findViewById(R.id.billable_switch)).setChecked(false);
        shadowOf(form).clickMenuItem(R.id.action_save);
        giveBack(tasks, form);
        // The same task list opens a second form; with the box left as offered, "Paid" should be
        // stored as billable.
        tasks.findViewById(R.id.fab_tasks).performClick();
        form = follow(tasks, TaskActivity.class);
        ((EditText) form.findViewById(R.id.name_edit)).setText("Paid");
        shadowOf(form).clickMenuItem(R.id.action_save);
        giveBack(tasks, form);
        assertEquals("[0]", flags("Free"));
        assertEquals("[1]", flags("Paid"));
    }
}
