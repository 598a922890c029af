/*
 * Builds the Bundle the dashboard reads. Plan totals form its base, then job totals under the
 * given filter and unfiltered payment totals are copied in over it, replacing any keys with the
 * same name.
 */
package com.nortaria.timetracker.dashboard;

import android.os.Bundle;

import com.nortaria.timetracker.reports.report_balances.ReportBalanceTable;
import com.nortaria.timetracker.reports.report_jobs.JobReportTable;
import com.nortaria.timetracker.reports.report_pfa.ReportPFAQuery;

public class DashboardSummaryBuilder {

    public DashboardSummaryBuilder(){
    }

    public Bundle buildSummary(Bundle filter){
        ReportPFAQuery plans = new ReportPFAQuery();
        Bundle summary = plans.getTotals();

        JobReportTable jobs = new JobReportTable();
        Bundle temp = jobs.loadTotals(filter);
        summary.putLong("hoursTotal", temp.getLong("hoursTotal"));
        summary.putLong("hoursBillable", temp.getLong("hoursBillable"));
        summary.putFloat("amountTotal", temp.getFloat("amountTotal"));
        // Non-billable hours are not loaded but derived. For example, a total of 120 with 90
        // billable gives 30.
        summary.putLong("hoursNonBillable", temp.getLong("hoursTotal") - temp.getLong("hoursBillable"));

        ReportBalanceTable payments = new ReportBalanceTable();
        temp = payments.getTotals();
        summary.putLong("hoursBilled", temp.getLong("hoursBilled"));
        summary.putFloat("amountBilled", temp.getFloat("amountBilled"));
        summary.putLong("hoursPaid", temp.getLong("hoursPaid"));
        summary.putFloat("amountPaid", temp.getFloat("amountPaid"));

        return summary;
    }

}
