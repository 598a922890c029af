/*
 * Drives the main screen's bottom summary sheet through Robolectric, from seeded data and real
 * taps to what the sheet shows. Each test first seeds jobs, payments and plans through the
 * TrackerFixture statics and only then starts MainActivity, so the first load already reads them.
 * The sheet's totals, payment balances and plan progress are checked as worked numbers. The sheet
 * is expanded, collapsed and hidden across recreation. Its quick-add buttons start job, payment
 * and plan forms for a result, and the form's result goes back to MainActivity. Its report buttons
 * each start their report screen.
 */
package com.nortaria.timetracker.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.payments.PaymentActivity;
import com.nortaria.timetracker.payments.PaymentItem;
import com.nortaria.timetracker.planning.PlanActivity;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.reports.chart.ChartActivity;
import com.nortaria.timetracker.reports.report_balances.ReportBalancesActivity;
import com.nortaria.timetracker.reports.report_jobs.ReportJobsActivity;
import com.nortaria.timetracker.reports.report_pfa.ReportPFAActivity;
import com.nortaria.timetracker.tracker.TrackerFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static com.nortaria.timetracker.tracker.TrackerFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The summary sheet's jobs, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    /**
     * Reads the text of the view with this id as a TextView. A view of another type fails the
     * cast, and a missing id fails with a null pointer, so a renamed id shows up at once.
     */
    private static String shown(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Lets the sheet's settle animation run out. */
    private static void animate() {
        // The looper's clock moves on in five steps of 500 ms, 2.5 s in all, so delayed frames
        // posted by BottomSheetBehavior's settle animation run. Idling in steps lets each frame
        // post the next before the clock moves again.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Without a measure and layout pass the sheet has no height, and BottomSheetBehavior cannot
     * work out its collapsed and expanded offsets, so state changes would never settle.
     */
    private static void sheetLayout(Activity a) {
        View root = a.findViewById(R.id.tracker_rv).getRootView();
        // Exact specs force the root to 480 by 800 pixels whatever the layout asks for, so offsets
        // are the same on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The sheet's button starts a form; the user fills it in; its result goes back to the tracker. */
    private static <T extends Activity> T form(MainActivity act, int button, Class<T> type, ShadowActivity.IntentForResult[] request) {
        // The one-slot request array is an out-parameter. Slot 0 keeps the started-for-result
        // record so the test can later hand it back to back() with the right request code. The
        // form is built from that same intent, so it sees exactly the extras the main screen put
        // in.
        act.findViewById(button).performClick();
        request[0] = shadowOf(act).getNextStartedActivityForResult();
        return open(type, request[0].intent);
    }

    /** Answers the form's picker (client, project or task) as the picker screen does. */
    private static void picked(Activity form, Intent data) {
        // The form's select call has just started a picker for a result. This takes that request
        // and answers it with RESULT_OK and the given extras ("id", "name", and "billable" where
        // set), as the picker screen would. It then settles so the form's fields update before the
        // next step.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, data);
        settle();
    }

    private static void back(MainActivity act, ShadowActivity.IntentForResult request, Activity form) {
        // Save must already have finished the form. A form that refused the save is caught here,
        // before its result reaches MainActivity through answer with the original request.
        assertTrue(form.isFinishing());
        answer(act, request, form);
    }

    @Test
    public void summaryForTheTrackersPeriod() {
        // Two jobs today: 90 minutes costing 90 on Acme, and 45 minutes costing 0 on Beta. The
        // asserts below count the first as billable and the second as not.
        TrackerFixture f = seed();
        job(f.acme, f.website, f.design, today(12), 90, 90f, "");
        job(f.beta, f.audit, f.review, today(14), 45, 0f, "");
        // A 60-minute payment worth 60 against the same Acme task, dated today.
        new PaymentTable().insert(new PaymentItem(0, f.acme, "", f.website, "", f.design, "", today(15), "", 0, 60, 60f));
        // Plan rows with period 1, a day, of 120 minutes, and period 2 of 60 minutes, read below
        // as the week's plan.
        new PlanTable().insert(new PlanningInfo(f.acme, f.website, f.design, 120, 1, "", "", "", 0));
        new PlanTable().insert(new PlanningInfo(f.acme, f.website, f.design, 60, 2, "", "", "", 0));
        MainActivity act = start().get();

        assertEquals(act.getString(R.string.total), shown(act, R.id.title));
        // Total 90 + 45 = 135 minutes. Billable share 90/135 is 66.7%, shown as 67%, and the other
        // 45/135 as 33%.
        assertEquals(d(135) + " \u2022 " + m(90), shown(act, R.id.subTitle));
        assertEquals(d(135), shown(act, R.id.totalHours));
        assertEquals(d(90), shown(act, R.id.billableHours));
        assertEquals("67%", shown(act, R.id.percentBillable));
        assertEquals(d(45), shown(act, R.id.nonBillableHours));
        assertEquals("33%", shown(act, R.id.percentNonBillable));
        assertEquals(m(90), shown(act, R.id.amount));
        assertEquals(d(90), shown(act, R.id.billableHoursP));
        // Balances: 90 billable minutes less 60 paid leaves 30, and 90 less 60 in money leaves 30.
        // Paid share 60/90 is 67%.
        assertEquals(m(60), shown(act, R.id.paidAmountP));
        assertEquals(d(30), shown(act, R.id.balanceHoursP));
        assertEquals(m(30), shown(act, R.id.balanceAmountP));
        assertEquals("67%", shown(act, R.id.percentPaid));
        // Today's progress is 90 done of 120 planned, 75%. The week's balance is 60 planned less
        // 90 done, -30, and its progress 90/60 is 150%.
        assertEquals(d(120), shown(act, R.id.planHoursToday));
        assertEquals(d(90), shown(act, R.id.factHoursToday));
        assertEquals("75%", shown(act, R.id.progressToday));
        assertEquals(d(-30), shown(act, R.id.balanceHoursWeek));   // over the week's plan: red
        // The colour is compared as a full ARGB int, so the text must be opaque pure red, not
        // merely reddish.
        assertEquals(0xffff0000, ((TextView) act.findViewById(R.id.balanceHoursWeek)).getCurrentTextColor());
        assertEquals("150%", shown(act, R.id.progressWeek));

        periodSpinner(act).setSelection(6);   // last month: the sheet follows the tracker
        settle();
        // Both jobs fall today, so once the period changes the period totals and the sub-title
        // read zero. The payment balances below still show the 90 billable minutes.
        assertEquals(d(0), shown(act, R.id.totalHours));
        assertEquals(d(0) + " \u2022 " + m(0), shown(act, R.id.subTitle));
        assertEquals(d(90), shown(act, R.id.billableHoursP));   // balances are not tied to the period
    }

    @Test
    public void expandCollapseAndHideTheSheet() {
        seed();
        // The controller is kept so recreate() can rebuild the activity through its saved state
        // later in the test.
        ActivityController<MainActivity> controller = start();
        MainActivity act = controller.get();
        sheetLayout(act);
        BottomSheetBehavior<NestedScrollView> sheet = BottomSheetBehavior.from((NestedScrollView) act.findViewById(R.id.bottom_sheet));
        // Right after start, once laid out, the sheet rests collapsed, with the "total" title.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        act.findViewById(R.id.imgArrow).performClick();
        animate();
        // Expanding switches the title to the dashboard string and empties the sub-title.
        // Collapsing below puts the total title back.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals(act.getString(R.string.dashboard), shown(act, R.id.title));
        assertEquals("", shown(act, R.id.subTitle));

        act.findViewById(R.id.imgArrow).performClick();
        animate();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertEquals(act.getString(R.string.total), shown(act, R.id.title));

        act.findViewById(R.id.imgArrow).performClick();   // expanded, and kept when the screen is made again
        animate();
        // Recreate destroys this activity and builds a new one from its saved state. act must be
        // fetched again, since the old instance and its views are gone.
        controller.recreate();
        settle();
        act = controller.get();
        assertEquals(act.getString(R.string.dashboard), shown(act, R.id.title));

        // The new activity's views need their own layout pass. The behavior is fetched again
        // because it belongs to the new sheet view.
        sheetLayout(act);
        sheet = BottomSheetBehavior.from((NestedScrollView) act.findViewById(R.id.bottom_sheet));
        sheet.setState(BottomSheetBehavior.STATE_HIDDEN);   // dragged down
        animate();
        assertEquals(View.GONE, act.findViewById(R.id.bottom_sheet).getVisibility());
        // Hiding the sheet turns it GONE and sets the tracker list's bottom margin to 0, so the
        // list takes the freed space. The check after a second recreate shows the hidden state
        // survives too.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) act.findViewById(R.id.tracker_rv).getLayoutParams()).bottomMargin);
        controller.recreate();
        settle();
        act = controller.get();
        assertEquals(0, ((ViewGroup.MarginLayoutParams) act.findViewById(R.id.tracker_rv).getLayoutParams()).bottomMargin);
    }

    @Test
    public void quickAddAJob() {
        TrackerFixture f = seed();
        MainActivity act = start().get();
        // One slot for the form's start request, filled by form() and read by back().
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        JobActivity job = form(act, R.id.job_button, JobActivity.class, request);
        // The select methods are called with a null view, as their click handler would be called.
        // Each starts a picker that picked() answers in turn: client, project, then a billable
        // task.
        job.selectClient(null);
        picked(job, new Intent().putExtra("id", f.acme).putExtra("name", "Acme"));
        job.selectProject(null);
        picked(job, new Intent().putExtra("id", f.website).putExtra("name", "Website"));
        job.selectTask(null);
        picked(job, new Intent().putExtra("id", f.design).putExtra("name", "Design").putExtra("billable", true));
        shadowOf(job).clickMenuItem(R.id.action_save);   // no time yet: refused
        assertFalse(job.isFinishing());
        // Clicking the start field first marks which field the next onTimeSet fills. The picker
        // argument is null because only the hour and minute are read. 9:00 to 10:30 makes 90
        // minutes.
        job.findViewById(R.id.startTimeEdit).performClick();
        job.onTimeSet(null, 9, 0);
        job.findViewById(R.id.endTimeEdit).performClick();
        job.onTimeSet(null, 10, 30);
        shadowOf(job).clickMenuItem(R.id.action_save);
        back(act, request[0], job);

        // The saved job holds 90 minutes and a cost of 90. Cost is a float, hence the small delta.
        assertEquals(90f, jobs("duration", f.design), 0f);
        assertEquals(90f, jobs("cost", f.design), 0.001f);
        assertEquals("" + today(9), value("select startDate from jobs where taskId = ?", "" + f.design));
        // The new job then shows in the tracker's first row and in the sheet's total.
        assertEquals(d(90) + " | " + m(90) + " | Acme |", row(list(act), 0));
        assertEquals(d(90), shown(act, R.id.totalHours));
    }

    @Test
    public void quickAddAPayment() {
        TrackerFixture f = seed();
        job(f.acme, f.website, f.design, today(12), 90, 90f, "");
        MainActivity act = start().get();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        PaymentActivity pay = form(act, R.id.payment_button, PaymentActivity.class, request);
        // Beta with its non-billable Audit project comes first. The form refuses the project, so
        // its field stays empty and the client must be picked again.
        pay.selectClient(null);
        picked(pay, new Intent().putExtra("id", f.beta).putExtra("name", "Beta"));
        pay.selectProject(null);   // a project that is not billable is refused
        picked(pay, new Intent().putExtra("id", f.audit).putExtra("name", "Audit").putExtra("billable", false));
        assertEquals("", ((EditText) pay.findViewById(R.id.project_edit)).getText().toString());
        pay.selectClient(null);
        picked(pay, new Intent().putExtra("id", f.acme).putExtra("name", "Acme"));
        pay.selectProject(null);
        picked(pay, new Intent().putExtra("id", f.website).putExtra("name", "Website").putExtra("billable", true));
        pay.selectTask(null);
        picked(pay, new Intent().putExtra("id", f.design).putExtra("name", "Design").putExtra("billable", true));
        ((EditText) pay.findViewById(R.id.hours_edit)).setText("1");
        ((EditText) pay.findViewById(R.id.min_edit)).setText("0");
        ((EditText) pay.findViewById(R.id.cost_edit)).setText("60");
        // Hours 1 and minutes 0 make 60 minutes, with an amount of 60.
        shadowOf(pay).clickMenuItem(R.id.action_save);
        back(act, request[0], pay);

        assertEquals("60", value("select duration from payments where taskId = ?", "" + f.design));
        // Cost is cast to int in SQL so the text compares as "60" whatever the stored number's
        // decimal form.
        assertEquals("60", value("select cast(cost as int) from payments where taskId = ?", "" + f.design));
        // 60 minutes now show as paid. The 90 billable minutes worth 90, less the 60 paid, leave a
        // balance of 30.
        assertEquals(d(60), shown(act, R.id.paidHoursP));
        assertEquals(m(30), shown(act, R.id.balanceAmountP));
    }

    @Test
    public void quickAddAPlan() {
        TrackerFixture f = seed();
        // A 30-minute job today on the Code task gives the new plan something to measure against.
        job(f.acme, f.website, f.code, today(12), 30, 30f, "");
        MainActivity act = start().get();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        PlanActivity plan = form(act, R.id.plan_button, PlanActivity.class, request);
        plan.selectClient(null);
        picked(plan, new Intent().putExtra("id", f.acme).putExtra("name", "Acme"));
        plan.selectProject(null);
        picked(plan, new Intent().putExtra("id", f.website).putExtra("name", "Website").putExtra("billable", true));
        plan.selectTask(null);
        picked(plan, new Intent().putExtra("id", f.code).putExtra("name", "Code").putExtra("billable", true));
        ((android.widget.Spinner) plan.findViewById(R.id.period)).setSelection(1);   // a day
        // The period is already set to a day, but with the plan field empty the save is refused
        // and the form stays open.
        shadowOf(plan).clickMenuItem(R.id.action_save);   // no hours: refused
        assertFalse(plan.isFinishing());
        ((EditText) plan.findViewById(R.id.plan_edit)).setText("1");
        // Entering 1 hour stores 60 minutes in the plans table under period 1.
        shadowOf(plan).clickMenuItem(R.id.action_save);
        back(act, request[0], plan);

        assertEquals("60", value("select plan from plans where taskId = ? and period = 1", "" + f.code));
        // Today's plan becomes 60 minutes. The 30 done give 30/60, 50%, shown both in the sheet
        // and in the Code row of the tracker list.
        assertEquals(d(60), shown(act, R.id.planHoursToday));
        assertEquals("50%", shown(act, R.id.progressToday));
        assertEquals(d(60) + " \u2022 50%", text(list(act), "Code", R.id.planPercent));
    }

    @Test
    public void jumpToAReport() {
        seed();
        MainActivity act = start().get();
        // Parallel arrays: button i must start screens[i].
        int[] buttons = {R.id.job_report_button, R.id.job_chart_button, R.id.payment_report_button, R.id.pfa_report_button};
        Class<?>[] screens = {ReportJobsActivity.class, ChartActivity.class, ReportBalancesActivity.class, ReportPFAActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            act.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // launch from its own click.
            Intent next = shadowOf(act).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each target is built and set up from the exact intent sent, so a screen that cannot
            // start from those extras fails here.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
            settle();
        }
    }
}
