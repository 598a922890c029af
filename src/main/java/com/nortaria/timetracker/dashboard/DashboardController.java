/*
 * Drives a dashboard bottom sheet inside a host fragment: its collapsed and hidden state, the
 * arrow that toggles it, the title and totals it shows, and buttons that open the job, payment,
 * plan and report screens. Jobs, payments and plans arriving as Intent extras are built into
 * records and inserted on AsyncTasks, and each insert ends with an "update" broadcast. Totals come
 * from DashboardSummaryBuilder on a background task, are stored in the shared summary Bundle, and
 * are then written into the sheet's text views on the main thread. The collapsed flag drives both
 * the sheet state and the title, and applySheetState is what keeps the two in step. Every view is
 * looked up through the host's activity, so the controller must be built once that layout is in
 * place.
 */
package com.nortaria.timetracker.dashboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.payments.PaymentActivity;
import com.nortaria.timetracker.payments.PaymentItem;
import com.nortaria.timetracker.planning.PlanActivity;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.reports.chart.ChartActivity;
import com.nortaria.timetracker.reports.report_balances.ReportBalancesActivity;
import com.nortaria.timetracker.reports.report_jobs.ReportJobsActivity;
import com.nortaria.timetracker.reports.report_pfa.ReportPFAActivity;

public class DashboardController {

    // данные
    private Bundle summary;
    // состояние дэшборда
    private boolean collapsed, hidden;
    // родительский фрагмент
    private Fragment host;
    // отступ от нижнего края
    private int trackerBottomMargin;

    /**
     * The hidden and collapsed arguments give the starting state. Each view found here is captured
     * by the listeners below, so the whole wiring rests on these lookups succeeding once, in the
     * constructor.
     */
    public DashboardController(final Fragment activity, boolean hidden, boolean collapsed){
        host = activity;
        summary = new Bundle();
        final NestedScrollView bottomSheet;
        final RecyclerView tracker;
        final ImageView arrow;
        final BottomSheetBehavior behavior;
        final ViewGroup.MarginLayoutParams cls;

        // If the activity's layout lacks any of these ids, findViewById returns null and the first
        // use throws, so these ids are a precondition of construction.
        bottomSheet = (NestedScrollView) activity.getActivity().findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        tracker = (RecyclerView) activity.getActivity().findViewById(R.id.tracker_rv);
        // cls is the tracker list's own LayoutParams object, and the state callback below edits
        // this same object later. Its bottom margin is saved into trackerBottomMargin before
        // either path can zero it.
        cls = (ViewGroup.MarginLayoutParams)tracker.getLayoutParams();
        trackerBottomMargin = cls.bottomMargin;
        arrow = (ImageView) activity.getActivity().findViewById(R.id.imgArrow);

        this.hidden = hidden;
        this.collapsed = collapsed;

        // A sheet that starts hidden gets the same zero bottom margin under the tracker list that
        // the callback applies when the sheet reaches STATE_HIDDEN.
        if (this.hidden){
            cls.setMargins(cls.leftMargin, cls.topMargin, cls.rightMargin, 0);
            tracker.setLayoutParams(cls);
        }

        // On layouts flagged large_layout, the sheet is pinned to 400dp, converted to pixels by
        // AppUtils.dpToPx, instead of keeping the width from the layout.
        if (activity.getResources().getBoolean(R.bool.large_layout)) {
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            layoutParams.width = (int) AppUtils.dpToPx(400.0f);
            bottomSheet.setLayoutParams(layoutParams);
        }

        // This runs before the callback is registered, so the starting collapsed flag is pushed
        // into the behavior and arrow, and the title is set, without going through onStateChanged.
        applySheetState(behavior, arrow);

        // Bottom Sheet Behaviour
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View sheet, int newState) {
                // Hiding removes the list's bottom margin and sets the sheet to GONE. Nothing in
                // this class sets hidden back to false, so once hidden, isHidden keeps returning
                // true for this controller.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    cls.setMargins(cls.leftMargin, cls.topMargin, cls.rightMargin, 0);
                    tracker.setLayoutParams(cls);
                    bottomSheet.setVisibility(View.GONE);
                    DashboardController.this.hidden = true;
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    DashboardController.this.collapsed = true;
                    applySheetState(behavior, arrow);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    DashboardController.this.collapsed = false;
                    applySheetState(behavior, arrow);
                }
            }

            @Override
            public void onSlide(@NonNull View sheet, float slideOffset) {

            }
        });

        // The arrow only flips the flag and applies it. When the behavior then reports the new
        // state, the callback sets the flag to the same value, so the two paths agree.
        arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DashboardController.this.collapsed = !DashboardController.this.collapsed;
                applySheetState(behavior, arrow);
            }
        });

        // The job, payment and plan buttons use startActivityForResult on the fragment, with
        // request codes 50, 51 and 52, so results arrive in the host fragment's onActivityResult.
        // Any exception from the launch is swallowed, and a failed tap does nothing.
        activity.getActivity().findViewById(R.id.job_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try {
                    Intent intent = new Intent(activity.getContext(), JobActivity.class);
                    activity.startActivityForResult(intent, 50);
                } catch (Exception ignored) { }
            }
        });

        // The report buttons start their activities without waiting for a result. They swallow
        // launch failures in the same way.
        activity.getActivity().findViewById(R.id.job_report_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try {
                    Intent intent = new Intent(activity.getActivity(), ReportJobsActivity.class);
                    activity.startActivity(intent);
                } catch (Exception ignored) { }
            }
        });

        activity.getActivity().findViewById(R.id.job_chart_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try {
                    Intent intent = new Intent(activity.getActivity(), ChartActivity.class);
                    activity.startActivity(intent);
                } catch (Exception ignored) { }
            }
        });

        activity.getActivity().findViewById(R.id.payment_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try {
                    Intent intent = new Intent(activity.getContext(), PaymentActivity.class);
                    activity.startActivityForResult(intent, 51);
                } catch (Exception ignored) { }
            }
        });

        activity.getActivity().findViewById(R.id.payment_report_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try {
                    Intent intent = new Intent(activity.getActivity(), ReportBalancesActivity.class);
                    activity.startActivity(intent);
                } catch (Exception ignored) { }
            }
        });

        activity.getActivity().findViewById(R.id.plan_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try {
                    Intent intent = new Intent(activity.getContext(), PlanActivity.class);
                    activity.startActivityForResult(intent, 52);
                } catch (Exception ignored) { }
            }
        });

        activity.getActivity().findViewById(R.id.pfa_report_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try {
                    Intent intent = new Intent(activity.getActivity(), ReportPFAActivity.class);
                    activity.startActivity(intent);
                } catch (Exception ignored) { }
            }
        });

    }

    /**
     * Expanded shows the down arrow and collapsed shows the up arrow. It always ends by refreshing
     * the title, so any change of state also changes what the header shows.
     */
    private void applySheetState(BottomSheetBehavior behavior, ImageView arrow){
        if (!collapsed){
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        } else {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            arrow.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        }
        updateTitle();
    }

    private void updateTitle(){
        TextView title = (TextView)host.getActivity().findViewById(R.id.title);
        TextView subTitle = (TextView)host.getActivity().findViewById(R.id.subTitle);
        if (isCollapsed()) {
            title.setText(AppUtils.getStringResource(R.string.total));
            subTitle.setText(Formats.formatDuration(summary.getLong("hoursTotal")) + " \u2022 " +
                    AppUtils.formatCurrency(summary.getFloat("amountTotal")));
        } else {
            title.setText(AppUtils.getStringResource(R.string.dashboard));
            subTitle.setText("");
        }
    }

    /**
     * Duration is not taken from the extras but computed from the start and end dates with
     * AppUtils.minutesBetween. Client, project and task names go in as empty strings, and the
     * remaining numeric fields as 0.
     */
    public void saveJob(Intent intent) {
        long clientId = intent.getLongExtra("clientId", 0L);
        long projectId = intent.getLongExtra("projectId", 0L);
        long taskId = intent.getLongExtra("taskId", 0L);
        long startDate = intent.getLongExtra("startDate", 0L);
        long endDate = intent.getLongExtra("endDate", 0L);
        long duration = AppUtils.minutesBetween(startDate, endDate);
        float cost = 0f;
        float price = 0f;
        // Price is read whatever the cost; a missing or unparseable cost stays 0.
        price = intent.getFloatExtra("price", 0f);
        try {
            cost = Float.parseFloat(intent.getStringExtra("cost"));
        } catch (Exception ignore){ }
        String notes = intent.getStringExtra("notes");
        // A job is queued only when duration is positive, so an end at or before the start, or
        // missing dates, saves nothing, and no broadcast follows.
        if (duration > 0)
            new SaveJobTask().execute(new Job(clientId, "", projectId, "", taskId, "", 0L, startDate, endDate, duration, cost, notes, 0, price));
    }

    public boolean isHidden(){
        return hidden;
    }

    /**
     * The filter is handed unchanged to the background task. When the task finishes, its result
     * replaces summary and the views are redrawn.
     */
    public void loadSummary(Bundle filter) {
        new LoadSummaryTask().execute(filter);
    }

    /**
     * Unlike saveJob, duration is read straight from the "duration" extra. A missing or zero value
     * means no payment is saved, and the cost follows the same parse-or-0 rule as in saveJob.
     */
    public void savePayment(Intent intent) {
        long clientId = intent.getLongExtra("clientId", 0L);
        long projectId = intent.getLongExtra("projectId", 0L);
        long taskId = intent.getLongExtra("taskId", 0L);
        long docDate = intent.getLongExtra("docDate", 0L);
        long duration = intent.getLongExtra("duration", 0L);
        float cost = 0f;
        try {
            cost = Float.parseFloat(intent.getStringExtra("cost"));
        } catch (Exception ignore){ }
        String notes = intent.getStringExtra("notes");
        if (duration > 0)
            new SavePaymentTask().execute(new PaymentItem(0L, clientId, "", projectId, "", taskId, "", docDate, notes, 0, duration, cost));
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * This redraws every total from the current summary. It does nothing until both the summary
     * and the host exist, nor once the host is no longer added (a load that ends after the user
     * left or rotated the screen). Missing keys read as 0.
     */
    public void updateSummaryViews() {
        if (summary == null || host == null || !host.isAdded()) return;
        // benefit is the billable share of total hours, rounded to a whole percent, and the
        // non-billable percent is its remainder to 100. The float cast comes before the division
        // so it is not integer division. For example, 90 billable of 120 total gives 0.75 × 100 =
        // 75%, and 25% non-billable. A zero total gives 0% and 100%.
        int benefit;
        if (summary.getLong("hoursTotal") == 0)
            benefit = 0;
        else
            benefit = Math.round((float) summary.getLong("hoursBillable")/summary.getLong("hoursTotal")*100f);
        ((TextView)host.getActivity().findViewById(R.id.totalHours)).setText(Formats.formatDuration(summary.getLong("hoursTotal")));
        ((TextView)host.getActivity().findViewById(R.id.billableHours)).setText(Formats.formatDuration(summary.getLong("hoursBillable")));
        ((TextView)host.getActivity().findViewById(R.id.percentBillable)).setText(Integer.toString(benefit) + "%");
        ((TextView)host.getActivity().findViewById(R.id.nonBillableHours)).setText(Formats.formatDuration(summary.getLong("hoursNonBillable")));
        ((TextView)host.getActivity().findViewById(R.id.percentNonBillable)).setText(Integer.toString(100-benefit) + "%");
        ((TextView)host.getActivity().findViewById(R.id.amount)).setText(AppUtils.formatCurrency(summary.getFloat("amountTotal")));


        // benefitPayments is paid over billed as a rounded percent, and the balance percent is 100
        // minus it. For example, 50 paid of 200 billed gives 25% and 75%, while 250 paid of 200
        // billed gives 125% and −25%.
        int benefitPayments;
        if (summary.getLong("hoursBilled") == 0)
            benefitPayments = 0;
        else
            benefitPayments = Math.round((float) summary.getLong("hoursPaid")/summary.getLong("hoursBilled")*100f);
        ((TextView)host.getActivity().findViewById(R.id.billableHoursP)).setText(Formats.formatDuration(summary.getLong("hoursBilled")));
        ((TextView)host.getActivity().findViewById(R.id.billableAmountP)).setText(AppUtils.formatCurrency(summary.getFloat("amountBilled")));
        ((TextView)host.getActivity().findViewById(R.id.paidHoursP)).setText(Formats.formatDuration(summary.getLong("hoursPaid")));
        ((TextView)host.getActivity().findViewById(R.id.paidAmountP)).setText(AppUtils.formatCurrency(summary.getFloat("amountPaid")));
        // Outstanding = billed − paid. A negative value means more was paid than billed and is
        // drawn in red; otherwise the layout's text appearance is put back.
        long accruedH = summary.getLong("hoursBilled") - summary.getLong("hoursPaid");
        TextView tempH = ((TextView)host.getActivity().findViewById(R.id.balanceHoursP));
        tempH.setText(Formats.formatDuration(accruedH));
        // The else branch matters because these views are reused between redraws: a value drawn
        // red by an earlier load would stay red without the appearance being reapplied.
        if (accruedH < 0){
            tempH.setTextColor(Color.RED);
        } else {
            TextViewCompat.setTextAppearance(tempH, R.style.TextAppearance_AppCompat_Body1);
        }
        float accruedA = summary.getFloat("amountBilled") - summary.getFloat("amountPaid");
        TextView temp = ((TextView)host.getActivity().findViewById(R.id.balanceAmountP));
        temp.setText(AppUtils.formatCurrency(accruedA));
        if (accruedA < 0){
            temp.setTextColor(Color.RED);
        } else {
            TextViewCompat.setTextAppearance(temp, R.style.TextAppearance_AppCompat_Body1);
        }

        ((TextView)host.getActivity().findViewById(R.id.percentPaid)).setText(Integer.toString(benefitPayments) + "%");
        ((TextView)host.getActivity().findViewById(R.id.percentBalance)).setText(Integer.toString(100-benefitPayments) + "%");

        // Each period's progress is fact over plan, rounded to a percent, and a zero plan gives
        // 0%. For example, a plan of 480 and a fact of 360 gives 75%, and a fact of 600 against
        // the same plan gives 125%.
        int planBenefitToday, planBenefitMonth, planBenefitWeek;
        if (summary.getLong("hoursPlanToday") == 0)
            planBenefitToday = 0;
        else
            planBenefitToday = Math.round((float) summary.getLong("hoursFactToday")/summary.getLong("hoursPlanToday")*100f);
        if (summary.getLong("hoursPlanWeek") == 0)
            planBenefitWeek = 0;
        else
            planBenefitWeek = Math.round((float) summary.getLong("hoursFactWeek")/summary.getLong("hoursPlanWeek")*100f);
        if (summary.getLong("hoursPlanMonth") == 0)
            planBenefitMonth = 0;
        else
            planBenefitMonth = Math.round((float) summary.getLong("hoursFactMonth")/summary.getLong("hoursPlanMonth")*100f);

        ((TextView)host.getActivity().findViewById(R.id.planHoursToday)).setText(Formats.formatDuration(summary.getLong("hoursPlanToday")));
        ((TextView)host.getActivity().findViewById(R.id.planHoursWeek)).setText(Formats.formatDuration(summary.getLong("hoursPlanWeek")));
        ((TextView)host.getActivity().findViewById(R.id.planHoursMonth)).setText(Formats.formatDuration(summary.getLong("hoursPlanMonth")));
        ((TextView)host.getActivity().findViewById(R.id.factHoursToday)).setText(Formats.formatDuration(summary.getLong("hoursFactToday")));
        ((TextView)host.getActivity().findViewById(R.id.factHoursWeek)).setText(Formats.formatDuration(summary.getLong("hoursFactWeek")));
        ((TextView)host.getActivity().findViewById(R.id.factHoursMonth)).setText(Formats.formatDuration(summary.getLong("hoursFactMonth")));
        // Remaining = plan − fact. A negative value means fact overran plan and is drawn in red;
        // otherwise the layout's text appearance is put back.
        long accruedT = summary.getLong("hoursPlanToday") - summary.getLong("hoursFactToday");
        // The same colour rule is repeated for today, the week and the month, each on its own
        // plan-minus-fact value.
        TextView tempT = ((TextView)host.getActivity().findViewById(R.id.balanceHoursToday));
        tempT.setText(Formats.formatDuration(accruedT));
        if (accruedT < 0)
            tempT.setTextColor(Color.RED);
        else
            TextViewCompat.setTextAppearance(tempT, R.style.TextAppearance_AppCompat_Body1);
        long accruedW = summary.getLong("hoursPlanWeek") - summary.getLong("hoursFactWeek");
        TextView tempW = ((TextView)host.getActivity().findViewById(R.id.balanceHoursWeek));
        tempW.setText(Formats.formatDuration(accruedW));
        if (accruedW < 0)
            tempW.setTextColor(Color.RED);
        else
            TextViewCompat.setTextAppearance(tempW, R.style.TextAppearance_AppCompat_Body1);
        long accruedM = summary.getLong("hoursPlanMonth") - summary.getLong("hoursFactMonth");
        TextView tempM = ((TextView)host.getActivity().findViewById(R.id.balanceHoursMonth));
        tempM.setText(Formats.formatDuration(accruedM));
        if (accruedM < 0)
            tempM.setTextColor(Color.RED);
        else
            TextViewCompat.setTextAppearance(tempM, R.style.TextAppearance_AppCompat_Body1);

        ((TextView)host.getActivity().findViewById(R.id.progressToday)).setText(Integer.toString(planBenefitToday) + "%");
        ((TextView)host.getActivity().findViewById(R.id.progressWeek)).setText(Integer.toString(planBenefitWeek) + "%");
        ((TextView)host.getActivity().findViewById(R.id.progressMonth)).setText(Integer.toString(planBenefitMonth) + "%");

        // The header is refreshed last, so a collapsed sheet shows the newly loaded hours and
        // amount in its subtitle.
        updateTitle();
    }

    /**
     * A plan is inserted whatever its value, since there is no positivity check here as there is
     * for jobs and payments. A missing "plan" or "period" extra reads as 0.
     */
    public void savePlan(Intent intent) {
        long clientId = intent.getLongExtra("clientId", 0L);
        long projectId = intent.getLongExtra("projectId", 0L);
        long taskId = intent.getLongExtra("taskId", 0L);
        long value = intent.getLongExtra("plan", 0L);
        int period = intent.getIntExtra("period", 0);
        new SavePlanTask().execute(new PlanningInfo(clientId, projectId, taskId, value, period, "", "", "", 0L));
    }

    // ############################## AsyncTasks ##############################
    private class SaveJobTask extends AsyncTask<Job, Void, Void> {
        /**
         * doInBackground runs off the main thread and only delegates. onPostExecute runs on the
         * main thread once the insert returns.
         */
        @Override
        protected Void doInBackground(Job... job) { return (saveInBackground(job)); }
        @Override
        protected void onPostExecute(Void result) { onSaveFinished(result); }

        /**
         * Only the first job passed to execute is inserted.
         */
        protected Void saveInBackground(Job... job) {
            JobTable db = new JobTable();
            db.insert(job[0]);
            return null;
        }

        /**
         * The "update" broadcast goes out through the application context once the insert has
         * returned, without any reference to the host fragment.
         */
        protected void onSaveFinished(Void result){
            super.onPostExecute(result);
            App.getAppContext().sendBroadcast(new Intent("update"));
        }
    }

    /**
     * Works like SaveJobTask, but inserts one PaymentItem into PaymentTable.
     */
    private class SavePaymentTask extends AsyncTask<PaymentItem, Void, Void> {
        @Override
        protected Void doInBackground(PaymentItem... value) { return (saveInBackground(value)); }
        @Override
        protected void onPostExecute(Void result) { onSaveFinished(result); }

        protected Void saveInBackground(PaymentItem... value) {
                PaymentTable table = new PaymentTable();
                table.insert(value[0]);
            return null;
        }

        protected void onSaveFinished(Void result){
            super.onPostExecute(result);
            App.getAppContext().sendBroadcast(new Intent("update"));
        }
    }

    /**
     * Works like SaveJobTask, but inserts one PlanningInfo into PlanTable.
     */
    private class SavePlanTask extends AsyncTask<PlanningInfo, Void, Void> {
        @Override
        protected Void doInBackground(PlanningInfo... value) { return (saveInBackground(value)); }
        @Override
        protected void onPostExecute(Void result) { onSaveFinished(result); }

        protected Void saveInBackground(PlanningInfo... value) {
                PlanTable db = new PlanTable();
                db.insert(value[0]);
            return null;
        }

        protected void onSaveFinished(Void result){
            super.onPostExecute(result);
            App.getAppContext().sendBroadcast(new Intent("update"));
        }
    }

    /**
     * The summary is built off the main thread from the first filter passed to execute. When
     * several loads overlap, the last one to finish decides what summary holds.
     */
    class LoadSummaryTask extends AsyncTask<Bundle, Void, Bundle> {
        @Override
        protected Bundle doInBackground(Bundle... filter) { return (loadInBackground(filter)); }
        @Override
        protected void onPostExecute(Bundle summary) { onSummaryLoaded(summary); }

        protected Bundle loadInBackground(Bundle... filter) {
            DashboardSummaryBuilder builder = new DashboardSummaryBuilder();
            Bundle bundle = builder.buildSummary(filter[0]);
            return bundle;
        }

        /**
         * The summary is replaced here on the main thread before redrawing. If the host is no
         * longer added, the new data is still kept, but the views are left alone.
         */
        protected void onSummaryLoaded(Bundle data){
            super.onPostExecute(data);
            summary = data;
            updateSummaryViews();
        }
    }

}
