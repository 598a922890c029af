/*
 * Walks the filter screen (TuningActivity), opened from the Jobs list and from the jobs report,
 * along with the client, project and task pickers it launches. It also covers the date, time and
 * custom-range pickers of the job form and the Jobs list. Each picker is reached the same way: a
 * field click starts an activity for result, the test opens that intent as the picker, taps a row,
 * and returnResult hands the picker's answer back. Picks are chained, so each pick sees what
 * earlier ones set; this is how the clearing rules between client, project and task are checked.
 * The saved filter is read from the "tuning" bundle, and on the next visit from the stored filter.
 */
package com.nortaria.timetracker.projects;

import static com.nortaria.timetracker.clients.ListScreenHelper.*;
import static org.junit.Assert.*;
import static com.nortaria.timetracker.projects.ProjectsJobsTest.filter;
import static com.nortaria.timetracker.projects.ProjectsJobsTest.names;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.clients.ListScreenHelper;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.reports.report_jobs.ReportJobsActivity;
import com.nortaria.timetracker.tasks.Task;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.Calendar;

/** The filter screen with its client, project and task pickers, and the date and time pickers. */
@RunWith(RobolectricTestRunner.class)
public class PickersJobsTest {

    /**
     * Joins the client, project and task field texts, so "" means all three are empty and
     * "AcmeWebsiteDeploy" means all are set.
     */
    private static String empty(Activity a) {
        return field(a, R.id.client_edit) + field(a, R.id.project_edit) + field(a, R.id.task_edit);
    }

    private static void pickClient(TuningActivity tune, int position) {
        tune.findViewById(R.id.client_edit).performClick();
        // The intent the click started is opened as the picker, so the picker sees the same
        // extras; the same intent is passed to returnResult to route the answer back.
        Intent pick = nextForResult(tune);
        ClientPickActivity picker = open(ClientPickActivity.class, pick);
        tapRow((RecyclerView) picker.findViewById(R.id.clients_rv), position);
        returnResult(tune, pick, picker);
    }

    /** Picks a project in the project picker (compact cards) and returns the names it listed. */
    private static String pickProject(TuningActivity tune, long clientId, int position) {
        tune.findViewById(R.id.project_edit).performClick();
        Intent pick = nextForResult(tune);
        assertEquals(ProjectPickActivity.class.getName(), pick.getComponent().getClassName());
        // The picker gets the filter's current client id, 0 when none is chosen, and then lists
        // active projects of every client.
        assertEquals(clientId, pick.getLongExtra("clientId", -1));
        ProjectPickActivity picker = open(ProjectPickActivity.class, pick);
        RecyclerView rv = (RecyclerView) picker.findViewById(R.id.projects_rv);
        String listed = names(rv);
        // The picker shows compact cards: the first card has neither its button frame nor its
        // attachments button.
        assertEquals(View.GONE, holder(rv, 0).itemView.findViewById(R.id.button_frame).getVisibility());
        assertEquals(View.GONE, holder(rv, 0).itemView.findViewById(R.id.attachments_button).getVisibility());
        holder(rv, position).itemView.findViewById(R.id.project_cardView).performClick();
        // Tapping a card finishes the picker before its result is handed back.
        assertTrue(picker.isFinishing());
        returnResult(tune, pick, picker);
        return listed;
    }

    private static void pickTask(TuningActivity tune, long projectId, int position) {
        tune.findViewById(R.id.task_edit).performClick();
        Intent pick = nextForResult(tune);
        // pick=true opens the tasks screen as a picker, with the chosen project's id alongside.
        assertTrue(pick.getBooleanExtra("pick", false));
        assertEquals(projectId, pick.getLongExtra("projectId", 0));
        TasksActivity picker = open(TasksActivity.class, pick);
        tapRow((RecyclerView) picker.findViewById(R.id.tasks_rv), position);
        returnResult(tune, pick, picker);
    }

    private static TuningActivity openTuning(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_tune);
        // The filter is opened from the intent the tune menu action started for result.
        return open(TuningActivity.class, nextForResult(main));
    }

    @Test
    public void projectPickerShowsOneListAfterRotation() {
        ListScreenHelper.startApp();
        ActivityController<ProjectPickActivity> picker = Robolectric.buildActivity(ProjectPickActivity.class).setup();
        settle();
        // recreate mimics a rotation; afterwards the picker holds one fragment, so the list is not
        // added a second time.
        picker.recreate();
        settle();
        assertEquals(1, picker.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void filterJobsByClientProjectAndTask() {
        MainActivity main = ListScreenHelper.startApp();
        long acme = seedClient("Acme");
        long website = seedProject("Website", acme);
        seedProject("Shop", seedClient("Beta"));
        long old = seedProject("Old site", acme);
        // After this update neither picker lists Old site: the project lists below hold only
        // Website and Shop.
        ProjectTable.update(new Project("Old site", acme, "", true, Color.RED, true, old, old), new Loader(App.getAppContext()));
        new TaskTable().insertTask(new Task("Design", website, true, Color.RED, false, "", ""));
        new TaskTable().insertTask(new Task("Deploy", website, true, Color.RED, false, "", ""));
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_jobs));
        settle();

        // the Jobs filter opens the filter screen with the jobs' options only
        TuningActivity tune = openTuning(main);
        // The details line ends with the Jobs name, and of the three optional controls only the
        // order spinner shows.
        assertTrue(field(tune, R.id.tune_details).endsWith(AppUtils.getStringResource(R.string.jobs)));
        assertEquals(View.GONE, tune.findViewById(R.id.showDescriptions).getVisibility());
        assertEquals(View.GONE, tune.findViewById(R.id.hoursValues).getVisibility());
        assertEquals(View.VISIBLE, tune.findViewById(R.id.order_values).getVisibility());

        // a project picked first, from all active projects, fills the empty client
        assertEquals("Website;Shop;", pickProject(tune, 0, 1));
        assertEquals("Beta", field(tune, R.id.client_edit));
        // clearing the client clears everything below it
        tune.findViewById(R.id.client_delete).performClick();
        assertEquals("", empty(tune));

        // a client limits the project picker to its own active projects; clearing a project clears its task
        pickClient(tune, 0);
        // Position 0 in the client list is Acme, whose only active project is Website.
        assertEquals("Website;", pickProject(tune, acme, 0));
        // Position 1 of Website's tasks is Deploy.
        pickTask(tune, website, 1);
        assertEquals("AcmeWebsiteDeploy", empty(tune));
        tune.findViewById(R.id.project_delete).performClick();
        assertEquals("Acme", empty(tune));
        // a new client clears project and task
        pickProject(tune, acme, 0);
        // Position 1 in the client list is Beta, a different client, so project and task are
        // cleared.
        pickClient(tune, 1);
        assertEquals("Beta", empty(tune));
        pickClient(tune, 0);
        pickProject(tune, acme, 0);
        pickTask(tune, website, 0);
        ((Spinner) tune.findViewById(R.id.order_values)).setSelection(1);
        shadowOf(tune).clickMenuItem(R.id.action_save);

        // The save returns the chosen ids, the task name and the order position inside the
        // "tuning" extra.
        Bundle result = shadowOf(tune).getResultIntent().getBundleExtra("tuning");
        assertEquals(acme, result.getLong("clientId"));
        assertEquals(website, result.getLong("projectId"));
        // Task position 0 is Design, the first task getTasks lists for Website.
        assertEquals(new TaskTable().getTasks(0, website, null).get(0).getId(), result.getLong("taskId"));
        assertEquals("Design", result.getString("taskName"));
        assertEquals(1, result.getInt("orderValue"));
        returnResult(main, tune.getIntent(), tune);
        // Handing the result to MainActivity stores the order position as a preference.
        assertEquals(1, AppUtils.getIntPref("orderValue"));

        // the next visit starts from the stored filter; leaving by Up returns nothing
        tune = openTuning(main);
        assertEquals("AcmeWebsiteDesign", empty(tune));
        tune.findViewById(R.id.client_delete).performClick();
        // Up returns RESULT_CANCELED even after the client was cleared, so no changed filter is
        // handed back.
        shadowOf(tune).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tune).getResultCode());
    }

    @Test
    public void filterOptionsOfTheJobsReport() {
        MainActivity main = ListScreenHelper.startApp();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_reports));
        settle();
        // Row 0 of the reports list opens the jobs report.
        holder((RecyclerView) main.findViewById(R.id.reports_rv), 0).itemView.findViewById(R.id.swipable_content).performClick();
        ReportJobsActivity report = open(ReportJobsActivity.class, shadowOf(main).getNextStartedActivity());

        // the report's filter shows the descriptions and hours options, not notes or order
        shadowOf(report).clickMenuItem(R.id.action_tune);
        TuningActivity tune = open(TuningActivity.class, nextForResult(report));
        CheckBox descriptions = (CheckBox) tune.findViewById(R.id.showDescriptions);
        Spinner hours = (Spinner) tune.findViewById(R.id.hoursValues);
        assertEquals(View.VISIBLE, descriptions.getVisibility());
        // The hours option offers three choices; position 1 is picked below.
        assertEquals(3, hours.getAdapter().getCount());
        assertEquals(View.GONE, tune.findViewById(R.id.showNotes).getVisibility());
        assertEquals(View.GONE, tune.findViewById(R.id.order_values).getVisibility());
        descriptions.setChecked(true);
        hours.setSelection(1);
        shadowOf(tune).clickMenuItem(R.id.action_save);
        Bundle result = shadowOf(tune).getResultIntent().getBundleExtra("tuning");
        // The checked descriptions box comes back as 20, and the hours choice comes back as its
        // spinner position.
        assertEquals(20, result.getInt("showDescriptionsValue"));
        assertEquals(1, result.getInt("hoursValue"));
        returnResult(report, tune.getIntent(), tune);

        // the next visit shows the saved options
        shadowOf(report).clickMenuItem(R.id.action_tune);
        tune = open(TuningActivity.class, nextForResult(report));
        assertTrue(((CheckBox) tune.findViewById(R.id.showDescriptions)).isChecked());
        assertEquals(1, ((Spinner) tune.findViewById(R.id.hoursValues)).getSelectedItemPosition());
    }

    @Test
    public void pickDatesTimesAndRanges() {
        MainActivity main = ListScreenHelper.startApp();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_jobs));
        settle();

        // the job form's date field opens a date picker on the form's date; cancel keeps it
        main.findViewById(R.id.fab_jobs).performClick();
        JobActivity job = open(JobActivity.class, nextForResult(main));
        String before = field(job, R.id.startDateEdit);
        job.findViewById(R.id.startDateEdit).performClick();
        settle();
        DatePickerDialog datePicker = (DatePickerDialog) latestDialog();
        // A new job's form holds today's date, so the picker shows today's day of the month.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), datePicker.getDatePicker().getDayOfMonth());
        datePicker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(before, field(job, R.id.startDateEdit));
        // 2024 is a leap year, so 29 February exists and setDate's check sees that exact date.
        setDate((EditText) job.findViewById(R.id.startDateEdit), 2024, Calendar.FEBRUARY, 29);

        // a time field opens a time picker in the device's 12/24-hour style
        job.findViewById(R.id.startTimeEdit).performClick();
        settle();
        TimePickerDialog timePicker = (TimePickerDialog) latestDialog();
        // The picker follows the device's 12/24-hour setting.
        assertEquals(DateFormat.is24HourFormat(job), ((ShadowTimePickerDialog) shadowOf(timePicker)).getIs24HourView());
        timePicker.updateTime(7, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar picked = Calendar.getInstance();
        picked.set(Calendar.HOUR_OF_DAY, 7);
        picked.set(Calendar.MINUTE, 45);
        // The field shows 7:45 in the device's time format.
        assertEquals(DateFormat.getTimeFormat(job).format(picked.getTime()), field(job, R.id.startTimeEdit));

        // "custom" in the Jobs period list asks for a range that keeps start <= end
        filter(main, 9);
        AppUtils.DateRangeDialog range = (AppUtils.DateRangeDialog)
                main.getSupportFragmentManager().findFragmentByTag("CustomPeriod");
        EditText startEdit = (EditText) range.getDialog().findViewById(R.id.startDateEdit);
        EditText endEdit = (EditText) range.getDialog().findViewById(R.id.endDateEdit);
        setDate(endEdit, 2024, Calendar.MARCH, 10);
        setDate(startEdit, 2024, Calendar.MARCH, 20);
        // A start of 20 March, later than the 10 March end, pulls the end up to 20 March.
        assertEquals(startEdit.getText().toString(), endEdit.getText().toString());
        setDate(endEdit, 2024, Calendar.MARCH, 5);
        // An end of 5 March, earlier than the start, pulls the start down to 5 March, so both
        // fields match again.
        assertEquals(startEdit.getText().toString(), endEdit.getText().toString());
        // Moving the start to 1 March leaves the range 1 to 5 March.
        setDate(startEdit, 2024, Calendar.MARCH, 1);
        ((android.support.v7.app.AlertDialog) range.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Calendar start = Calendar.getInstance();
        // Confirming stores the range as the millisecond preferences JobsPeriodStart and
        // JobsPeriodEnd.
        start.setTimeInMillis(AppUtils.getLongPref("JobsPeriodStart"));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(AppUtils.getLongPref("JobsPeriodEnd"));
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(5, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, end.get(Calendar.MONTH));
    }

    /** Taps a date field and sets a date in the picker it opens. */
    private static void setDate(EditText field, int year, int month, int day) {
        field.performClick();
        // settle comes after the click and again after the confirm, before the dialog and then the
        // field are read.
        settle();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        // The field must show the given day in the app context's date format.
        assertEquals(DateFormat.getDateFormat(App.getAppContext()).format(c.getTime()), field.getText().toString());
    }
}
