/*
 * Drives the job form and the jobs screen under Robolectric to check how a job's cost, rate and
 * times are derived and saved, and what the spreadsheet export holds. Each test starts from the
 * database that JobsKit.fresh and seed build, plus one price of 20 added in setUp. The form helper
 * opens JobActivity from the jobs screen and feeds client, project and task back as picker
 * results, so a test only sets times and taps save. Saved jobs are read straight from the job
 * table, oldest first, so list positions follow the start hours.
 */
package com.nortaria.timetracker.jobs;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.pricing.Price;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static com.nortaria.timetracker.jobs.JobsKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The job form's rules (cost from duration and rate, billable or not; an end before the start) and the export's rows. */
@RunWith(RobolectricTestRunner.class)
public class JobsRulesTest {

    @Before
    public void setUp() throws Exception {
        fresh();
        seed();
        // Adds a price of 20, which the form later shows as the hourly rate for project Site with
        // task Design; the loader makes the table helper run the write, and settle waits for it.
        PriceTable.add(new Price(1, 1, 0, 20f, "", "", ""), loader());
        settle();
    }

    /** Opens the job form from the jobs screen and picks Acme, the project and the task. */
    private static JobActivity form(MainActivity main, Intent[] started, long project, String projectName,
                                    boolean projectBillable, long task, String taskName, boolean taskBillable) {
        // The floating button starts JobActivity for a result; follow builds it from that recorded
        // intent and keeps the intent in started[0] for back to use.
        main.findViewById(R.id.fab_jobs).performClick();
        JobActivity form = follow(main, JobActivity.class, started);
        form.findViewById(R.id.client_edit).performClick();
        pick(form, ClientPickActivity.class, picked(1, "Acme"));
        form.findViewById(R.id.project_edit).performClick();
        // The billable extras sent with project and task decide whether the form shows cost and
        // rate; a job counts as billable only when both are true.
        pick(form, ProjectPickActivity.class, picked(project, projectName).putExtra("billable", projectBillable));
        form.findViewById(R.id.task_edit).performClick();
        pick(form, TasksActivity.class, picked(task, taskName).putExtra("billable", taskBillable));
        return form;
    }

    /**
     * Saves a one-hour job from hour:00 to (hour+1):00 and returns the form's result to the jobs
     * screen; back asserts the form has finished, so a refused save fails here.
     */
    private static void saveHour(JobActivity form, MainActivity main, Intent started, int hour) {
        setTime(form, R.id.startTimeEdit, hour, 0);
        setTime(form, R.id.endTimeEdit, hour + 1, 0);
        menu(form, R.id.action_save);
        back(form, main, started);
    }

    @Test
    public void costIsRateTimesHoursForBillableWorkAndNothingOtherwise() {
        MainActivity main = open(R.id.nav_jobs);
        Intent[] started = new Intent[1];
        JobActivity form = form(main, started, 1, "Site", true, 1, "Design", true);
        setTime(form, R.id.startTimeEdit, 9, 0);
        setTime(form, R.id.endTimeEdit, 10, 30);
        assertEquals(Formats.formatDuration(90), text(form, R.id.durationLabel));
        assertEquals(AppUtils.formatCurrency(20f), text(form, R.id.rateLabel));
        // 90 minutes at a rate of 20: 1.5 hours × 20 gives the cost 30.0.
        assertEquals("30.0", text(form, R.id.cost_edit));
        // a typed cost sets the rate back
        ((EditText) form.findViewById(R.id.cost_edit)).setText("45");
        // 45 typed over the same 1.5 hours gives 45 / 1.5 = 30 per hour.
        assertEquals(AppUtils.formatCurrency(30f), text(form, R.id.rateLabel));
        menu(form, R.id.action_save);
        back(form, main, started[0]);
        Job job = storedJobs().get(0);
        // The stored job keeps the typed cost 45 in getRate and the hourly 30 in getPrice.
        assertEquals(45f, job.getRate(), 0.001f);
        assertEquals(30f, job.getPrice(), 0.001f);

        // a task that is not billable: no rate or cost is shown, and the job costs nothing
        form = form(main, started, 1, "Site", true, 3, "Chat", false);
        assertEquals(View.GONE, form.findViewById(R.id.cost_edit).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.rateLabel).getVisibility());
        // Start hours 11 and 13 put this job and the next after the first one (9:00), so they sit
        // at positions 1 and 2 of the oldest-first list.
        saveHour(form, main, started[0], 11);
        // a billable task on a project that is not billable is not billable either
        form = form(main, started, 3, "Free", false, 1, "Design", true);
        assertEquals(View.GONE, form.findViewById(R.id.cost_edit).getVisibility());
        saveHour(form, main, started[0], 13);

        List<Job> jobs = storedJobs();
        assertEquals(3, jobs.size());
        assertEquals("Chat", jobs.get(1).getTaskName());
        assertEquals(0f, jobs.get(1).getRate(), 0f);
        assertEquals("Free", jobs.get(2).getProjectName());
        assertEquals(0f, jobs.get(2).getRate(), 0f);
    }

    @Test
    public void anEndBeforeTheStartIsRefused() {
        MainActivity main = open(R.id.nav_jobs);
        JobActivity form = form(main, new Intent[1], 1, "Site", true, 1, "Design", true);
        setTime(form, R.id.startTimeEdit, 10, 0);
        setTime(form, R.id.endTimeEdit, 12, 0);
        // a start after the end moves the end along
        setTime(form, R.id.startTimeEdit, 13, 0);
        assertEquals(text(form, R.id.startTimeEdit), text(form, R.id.endTimeEdit));
        // an end before the start pulls the start back: zero hours, which save refuses
        setTime(form, R.id.endTimeEdit, 9, 0);
        // The start is 13:00 here, so moving the end to 9:00 also sets the start to 9:00, leaving
        // zero minutes.
        assertEquals(text(form, R.id.startTimeEdit), text(form, R.id.endTimeEdit));
        assertEquals(Formats.formatDuration(0), text(form, R.id.durationLabel));
        menu(form, R.id.action_save);
        // The refusal shows the job_duration toast, leaves the form open and stores nothing.
        assertEquals(form.getString(R.string.job_duration), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(0, storedJobs().size());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theTwoColumnListExportsOnlyJobs() throws Exception {
        addJob(1, 1, 1, at(0, 9, 0), at(0, 10, 0), 20f, 20f, "one");
        addJob(2, 2, 2, at(0, 11, 0), at(0, 12, 0), 25f, 25f, "two");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = open(R.id.nav_jobs);
        menu(main, R.id.action_export);
        // The export finishes asynchronously; up to 50 settle rounds wait until it starts an
        // activity.
        for (int i = 0; i < 50 && shadowOf(main).peekNextStartedActivity() == null; i++)
            settle();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Workbook book = Workbook.getWorkbook(main.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        Sheet sheet = book.getSheet(0);
        // Two jobs give three rows, the first one ahead of the jobs; column 8 holds each job's
        // notes as passed to addJob.
        assertEquals(3, sheet.getRows());
        assertEquals("one", sheet.getCell(8, 1).getContents());
        assertEquals("two", sheet.getCell(8, 2).getContents());
        book.close();
    }
}
