/*
 * Checks a project's task list end to end under Robolectric. Each test seeds a client Acme with a
 * billable project Site and a non-billable project Other, starts the app, taps a project card on
 * the Projects screen and follows the TasksActivity it starts. Tests then act as a user would,
 * through the filter spinner, the task form, swipes, drags and the project picker. After each
 * change they compare the names the list shows with the tasks table read in sortid order, so both
 * the view and the stored order are checked. Results of started activities are handed back with
 * giveBack, the way Android returns them.
 */
package com.nortaria.timetracker.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.projects.ProjectPickActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.nortaria.timetracker.tasks.TaskFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A project's tasks, from the Projects screen of a freshly started app. */
@RunWith(RobolectricTestRunner.class)
public class TasksJobsTest {
    /**
     * Row ids of the seeded client and projects, set again before each test so tasks can be
     * attached to them.
     */
    private long acme, site, other;

    @Before
    public void seed() {
        // begin must come first: it gives the test its own database and runs AsyncTask background
        // work at once, so the seeded rows exist before the app starts.
        begin();
        acme = client("Acme");
        site = project("Site", acme, true);
        other = project("Other", acme, false);
    }

    /** Opens the tasks of the project card at this position (Site is 0, Other 1, then any added). */
    private TasksActivity openTasks(int card) {
        // Each call starts a new app, so a project added after an earlier openTasks still shows up
        // as a card.
        MainActivity main = startApp();
        row(openProjects(main), card).findViewById(R.id.project_cardView).performClick();
        return follow(main, TasksActivity.class);
    }

    private static List<String> shown(Activity a) {
        RecyclerView rv = layout(a.findViewById(R.id.tasks_rv));
        List<String> names = new ArrayList<>();
        // row lays the list out again before each lookup, so a holder exists for every position
        // that fits in the 4000-pixel-high layout.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            names.add(((TextView) row(rv, i).findViewById(R.id.task_name)).getText().toString());
        return names;
    }

    private static void filter(TasksActivity a, int position) {
        Toolbar bar = a.findViewById(R.id.toolbar);
        ((Spinner) bar.getMenu().findItem(R.id.nortaria_filter).getActionView()).setSelection(position);
        settle();
    }

    private static List<String> stored(long projectId) {
        // sortid is the stored order the list must follow; the project id is bound as a string
        // argument.
        return column("select name from tasks where projectid = ? order by sortid", Long.toString(projectId));
    }

    @Test
    public void listsActiveOrCompletedTasksUnderTheProjectHeader() {
        task("Design", site, true, false);
        task("Old", site, true, true);
        task("Build", site, false, false);
        // Old is completed, so it only appears under the completed filter, and Elsewhere belongs
        // to Other, so it must never reach Site's list.
        task("Elsewhere", other, false, false);

        TasksActivity tasks = openTasks(0);
        assertEquals("Acme", ((TextView) tasks.findViewById(R.id.task_client)).getText().toString());
        assertEquals("Site", ((TextView) tasks.findViewById(R.id.task_project)).getText().toString());
        assertEquals(Arrays.asList("Design", "Build"), shown(tasks));
        filter(tasks, 1);
        assertEquals(Arrays.asList("Old"), shown(tasks));
        filter(tasks, 0);
        assertEquals(Arrays.asList("Design", "Build"), shown(tasks));

        // A project without tasks shows the help text instead of a list.
        project("Empty", acme, true);
        // Empty is the third card, at position 2, after Site and Other.
        TasksActivity empty = openTasks(2);
        filter(empty, 0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_state).getVisibility());
        assertEquals(empty.getString(R.string.help_tasks),
                ((TextView) empty.findViewById(R.id.empty_state_text)).getText().toString());
        assertEquals(0, shown(empty).size());
    }

    @Test
    public void addsAndEditsATaskThroughTheForm() {
        task("Design", site, true, false);
        task("Build", site, true, false);
        TasksActivity tasks = openTasks(0);

        tasks.findViewById(R.id.fab_tasks).performClick();
        TaskActivity form = follow(tasks, TaskActivity.class);
        // An empty name is refused with a message and the form stays open.
        ((EditText) form.findViewById(R.id.name_edit)).setText("  ");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.err_msg_name),
                ((TextInputLayout) form.findViewById(R.id.input_layout_name)).getError().toString());
        ((EditText) form.findViewById(R.id.name_edit)).setText("Deploy");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        giveBack(tasks, form);
        // The new task is stored after the existing ones in sortid order.
        assertEquals(Arrays.asList("Design", "Build", "Deploy"), stored(site));
        assertEquals(Arrays.asList("Design", "Build", "Deploy"), shown(tasks));

        // Tapping a row opens it filled in; the saved change replaces the row's name only.
        tap((RecyclerView) tasks.findViewById(R.id.tasks_rv), 1);
        TaskActivity edit = follow(tasks, TaskActivity.class);
        EditText name = edit.findViewById(R.id.name_edit);
        assertEquals("Build", name.getText().toString());
        name.setText("Build v2");
        ((CheckBox) edit.findViewById(R.id.billable_switch)).setChecked(false);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        giveBack(tasks, edit);
        assertEquals(Arrays.asList("Design", "Build v2", "Deploy"), stored(site));
        assertEquals(Arrays.asList("Design", "Build v2", "Deploy"), shown(tasks));
        // The edit also stores the cleared billable switch as 0, not only the new name.
        assertEquals("0", column("select billable from tasks where name = 'Build v2'").get(0));
    }

    @Test
    public void swipesCompleteReopenAndDeleteWithUndo() throws Exception {
        task("Design", site, true, false);
        task("Build", site, true, false);
        // Invoiced gets a time entry through job, so deleting it must be refused.
        long used = task("Invoiced", site, true, false);
        job(acme, site, used);
        TasksActivity tasks = openTasks(0);
        RecyclerView rv = tasks.findViewById(R.id.tasks_rv);

        // A swipe toward END marks Design completed, and it drops out of the active list.
        swipe(rv, 0, ItemTouchHelper.END);
        assertEquals("1", column("select completed from tasks where name = 'Design'").get(0));
        assertEquals(Arrays.asList("Build", "Invoiced"), shown(tasks));
        filter(tasks, 1);
        assertEquals(Arrays.asList("Design"), shown(tasks));
        // Under the completed filter the same swipe reopens Design, which empties that list; back
        // under the active filter Design returns to first place.
        swipe(rv, 0, ItemTouchHelper.END);
        assertEquals("0", column("select completed from tasks where name = 'Design'").get(0));
        assertEquals(0, shown(tasks).size());
        filter(tasks, 0);
        assertEquals(Arrays.asList("Design", "Build", "Invoiced"), shown(tasks));

        // A task with time entries is kept, and the user is told why.
        swipe(rv, 2, ItemTouchHelper.START);
        assertEquals(Arrays.asList("Design", "Build", "Invoiced"), stored(site));
        assertEquals(Arrays.asList("Design", "Build", "Invoiced"), shown(tasks));
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d.findViewById(android.R.id.message);
        String text = message.getText().toString();
        assertTrue(text, text.startsWith(tasks.getString(R.string.unable_delete)));
        assertTrue(text, text.contains(tasks.getString(R.string.jobs)));

        // Build, now at position 1, has no entries, so it is deleted, and no tracker row of ttype
        // 3 is left pointing at a missing task.
        swipe(rv, 1, ItemTouchHelper.START);
        assertEquals(Arrays.asList("Design", "Invoiced"), stored(site));
        assertEquals(Arrays.asList("Design", "Invoiced"), shown(tasks));
        assertEquals("0", column("select count(*) from trackers where ttype = 3 and tobject not in (select _id from tasks)").get(0));
        // Undo through the snackbar stores Build again, but at the end of the sort order rather
        // than in its old place.
        tasks.findViewById(R.id.snackbar_action).performClick();
        settle();
        assertEquals(Arrays.asList("Design", "Invoiced", "Build"), stored(site));
        assertEquals(Arrays.asList("Design", "Invoiced", "Build"), shown(tasks));
    }

    @Test
    public void twoQuickDeleteSwipesRemoveTheSwipedTasks() throws Exception {
        for (String n : new String[]{"A", "B", "C", "D"}) task(n, site, true, false);
        RecyclerView rv = layout(openTasks(0).findViewById(R.id.tasks_rv));
        ItemTouchHelper.Callback cb = touchCallback(rv);
        // the second swipe comes before the first one's check has answered
        cb.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        // Both holders are looked up before any settle, so position 2 is still C, and only A and C
        // may go, leaving B and D.
        cb.onSwiped(rv.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        settle();
        assertEquals(Arrays.asList("B", "D"), stored(site));
    }

    @Test
    public void editedNameSurvivesRotation() {
        task("Design", site, true, false);
        TasksActivity tasks = openTasks(0);
        tap((RecyclerView) tasks.findViewById(R.id.tasks_rv), 0);
        // The form is built by hand instead of with follow, so its ActivityController can recreate
        // it as a rotation would.
        ActivityController<TaskActivity> form = Robolectric.buildActivity(TaskActivity.class,
                shadowOf(tasks).getNextStartedActivityForResult().intent).setup();
        settle();
        ((EditText) form.get().findViewById(R.id.name_edit)).setText("Design v2");
        // recreate destroys and rebuilds the form; the unsaved text must survive rather than
        // revert to the stored Design.
        form.recreate();
        settle();
        assertEquals("Design v2", ((EditText) form.get().findViewById(R.id.name_edit)).getText().toString());
    }

    @Test
    public void dragsATaskToANewPlace() throws Exception {
        task("A", site, true, false);
        // X is inserted between Site's tasks; the last check shows that dragging within Site
        // leaves it alone.
        task("X", other, true, false);
        task("B", site, true, false);
        task("C", site, true, false);
        TasksActivity tasks = openTasks(0);
        RecyclerView rv = tasks.findViewById(R.id.tasks_rv);

        // Path 2, 1, 0 moves C up one row at a time: A, B, C becomes A, C, B and then C, A, B.
        drag(rv, 2, 1, 0);
        assertEquals(Arrays.asList("C", "A", "B"), stored(site));
        assertEquals(Arrays.asList("C", "A", "B"), shown(tasks));
        // Path 0, 1, 2 moves C back down: C, A, B becomes A, C, B and then A, B, C.
        drag(rv, 0, 1, 2);
        assertEquals(Arrays.asList("A", "B", "C"), stored(site));
        assertEquals(Arrays.asList("A", "B", "C"), shown(tasks));
        // A drag that overshoots and turns back leaves the row where it was dropped.
        drag(rv, 0, 1, 2, 1);
        // A goes to the end (B, C, A) and then back to position 1, giving B, A, C.
        assertEquals(Arrays.asList("B", "A", "C"), stored(site));
        assertEquals(Arrays.asList("B", "A", "C"), shown(tasks));
        assertEquals(Arrays.asList("X"), stored(other));
    }

    @Test
    public void copiesEveryTaskOfAPickedProjectOnce() {
        task("Design", site, true, false);
        task("Old", site, false, true);
        task("Build", site, true, false);
        task("Own", other, false, false);
        // Tasks are copied into Other, the second card.
        TasksActivity tasks = openTasks(1);

        // Backing out of the picker copies nothing.
        shadowOf(tasks).clickMenuItem(R.id.action_add_tasks);
        ProjectPickActivity cancelled = follow(tasks, ProjectPickActivity.class);
        // Backing out sends no chosen project back, so giveBack must leave Other's tasks
        // unchanged.
        cancelled.onBackPressed();
        giveBack(tasks, cancelled);
        assertEquals(Arrays.asList("Own"), stored(other));

        shadowOf(tasks).clickMenuItem(R.id.action_add_tasks);
        ProjectPickActivity pick = follow(tasks, ProjectPickActivity.class);
        // Tapping Site, the first card, finishes the picker with that choice.
        row(layout(pick.findViewById(R.id.projects_rv)), 0).findViewById(R.id.project_cardView).performClick();
        assertTrue(pick.isFinishing());
        giveBack(tasks, pick);

        // Site's three tasks are appended after Own in their original order, the completed Old
        // included.
        assertEquals(Arrays.asList("Own", "Design", "Old", "Build"), stored(other));
        assertEquals(Arrays.asList("Own", "Design", "Old", "Build"), shown(tasks));
        // Every copy starts as not completed, even Old, which is completed in Site.
        assertEquals(Arrays.asList("0", "0", "0", "0"),
                column("select completed from tasks where projectid = ? order by sortid", Long.toString(other)));
        // The billable flag is copied as it was: Own 0, Design 1, Old 0, Build 1.
        assertEquals(Arrays.asList("0", "1", "0", "1"),
                column("select billable from tasks where projectid = ? order by sortid", Long.toString(other)));
        assertEquals(Arrays.asList("Design", "Old", "Build"), stored(site));
        // Seven tracker rows of ttype 3: the four seeded tasks plus the three copies.
        assertEquals("7", column("select count(*) from trackers where ttype = 3").get(0));

        // A project without tasks adds nothing.
        project("None", acme, true);
        shadowOf(tasks).clickMenuItem(R.id.action_add_tasks);
        pick = follow(tasks, ProjectPickActivity.class);
        // None is the third card, at position 2, and has no tasks to copy.
        row(layout(pick.findViewById(R.id.projects_rv)), 2).findViewById(R.id.project_cardView).performClick();
        giveBack(tasks, pick);
        assertEquals(Arrays.asList("Own", "Design", "Old", "Build"), stored(other));
    }

    @Test
    public void picksATaskForATimeEntry() throws Exception {
        task("Design", site, true, false);
        task("Review", other, true, false);
        task("Audit", other, false, false);
        MainActivity main = startApp();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_jobs));
        settle();
        main.findViewById(R.id.fab_jobs).performClick();
        JobActivity job = follow(main, JobActivity.class);
        job.findViewById(R.id.project_edit).performClick();
        ProjectPickActivity projects = follow(job, ProjectPickActivity.class);
        // Row 1 is Other, so the task picker must list only Other's tasks.
        row(layout(projects.findViewById(R.id.projects_rv)), 1).findViewById(R.id.project_cardView).performClick();
        giveBack(job, projects);

        job.findViewById(R.id.task_edit).performClick();
        TasksActivity pick = follow(job, TasksActivity.class);
        RecyclerView rv = pick.findViewById(R.id.tasks_rv);
        assertEquals(Arrays.asList("Review", "Audit"), shown(pick));
        // When opened to pick a task, the list has no ItemTouchHelper, so rows cannot be swiped or
        // dragged.
        assertNull(touchCallback(rv));
        tap(rv, 0);
        assertTrue(pick.isFinishing());
        // The choice comes back in the result intent under the name and billable extras.
        assertEquals("Review", shadowOf(pick).getResultIntent().getStringExtra("name"));
        assertTrue(shadowOf(pick).getResultIntent().getBooleanExtra("billable", false));
        giveBack(job, pick);
        assertEquals("Review", ((EditText) job.findViewById(R.id.task_edit)).getText().toString());
        // A billable task of a project that is not billable gives an entry without a rate.
        assertEquals(View.GONE, job.findViewById(R.id.rateLabel).getVisibility());
    }
}
