/*
 * Opens each report screen from MainActivity's report list and compares its list, read row by row
 * through rows(), against totals worked out from the seeded jobs, plans and payments. The tests
 * also cover the order of the list entries, the gate shown first when an ad has loaded, and
 * filters and periods set through the tuning screen and the toolbar spinner. They also cover the
 * week timesheet under two locales and the balances date. The first row of the text is the title
 * row, which is blank while no filter is set. Tests that change the default locale restore it in
 * finally blocks.
 */
package com.nortaria.timetracker.reports;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;
import com.nortaria.timetracker.nortaria.remove_ads.RemoveAdsActivity;
import com.nortaria.timetracker.reports.chart.ChartActivity;
import com.nortaria.timetracker.reports.report_balances.ReportBalancesActivity;
import com.nortaria.timetracker.reports.report_jobs.ReportJobsActivity;
import com.nortaria.timetracker.reports.report_payments.ReportPaymentsActivity;
import com.nortaria.timetracker.reports.report_pfa.ReportPFAActivity;
import com.nortaria.timetracker.reports.report_week.ReportWeekActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

import static com.nortaria.timetracker.reports.ReportsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each report reached from the app's start, on the data of ReportsFixture.seed(). */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {
    @Before
    public void setUp() throws Exception {
        fresh();
        seed();
    }

    @After
    public void tearDown() {
        restoreZone();
    }

    /** Opens report index from the app's start, picks the period "all time" and waits for rows. */
    static Activity allTime(int index) throws Exception {
        // Position 8 of the period spinner is all time; more than two items means rows beyond the
        // title and the total have loaded.
        Activity a = openReport(index);
        pickPeriod(a, 8);
        waitForRows(a, 2);
        return a;
    }

    static void waitForRows(Activity a, int more) {
        // Passes once the adapter holds more than the given number of items; a count equal to it
        // keeps waiting.
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.rv)).getAdapter().getItemCount() > more);
    }

    @Test
    public void eachReportOfTheListOpensWithNoAdLoaded() throws Exception {
        MainActivity main = startReports();
        RecyclerView rv = layout(main.findViewById(R.id.reports_rv));
        int[] names = {R.string.reportJobs, R.string.reportJobsDates, R.string.reportWeek, R.string.reportPFA,
                R.string.reportPayments, R.string.reportPaymentsDates, R.string.reportBalances, R.string.chart};
        Class<?>[] screens = {ReportJobsActivity.class, ReportJobsActivity.class, ReportWeekActivity.class,
                ReportPFAActivity.class, ReportPaymentsActivity.class, ReportPaymentsActivity.class,
                ReportBalancesActivity.class, ChartActivity.class};
        // Eight entries, in this order. Positions 1 and 5 reuse the jobs and payments screens with
        // byDates set; every other entry starts without it.
        assertEquals(8, rv.getAdapter().getItemCount());
        for (int i = 0; i < 8; i++) {
            TextView name = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.report_name);
            assertEquals(str(names[i]), name.getText().toString());
            // With no ad loaded, the tap starts the report directly, so it is the next started
            // activity.
            tap(main, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(i == 1 || i == 5, started.getBooleanExtra("byDates", false));
        }
    }

    @Test
    public void withAnAdLoadedTheReportOpensOnlyAfterTheRemoveAdsScreenSaysWatch() throws Exception {
        AppUtils.putLongPref("onoDatum", System.currentTimeMillis() - 10 * 86400000L); // trial over
        BillingHelper.loadInstallDate();
        InterstitialAd.fillRequests = true; // one ad loads with the reports list
        MainActivity main;
        try {
            // The flag is cleared in finally, so an ad loads only during this start-up and the
            // rest of the suite sees none.
            main = startReports();
        } finally {
            InterstitialAd.fillRequests = false;
        }
        // Index 3 is plan against fact; with an ad loaded, the tap starts the remove-ads screen
        // for a result instead of the report.
        tap(main, 3);
        ShadowActivity.IntentForResult gate = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RemoveAdsActivity.class.getName(), gate.intent.getComponent().getClassName());
        // drain clears the other started screens, so the assertNull below sees only what the
        // cancelled result starts.
        drain(main);
        shadowOf(main).receiveResult(gate.intent, Activity.RESULT_CANCELED, null); // Back
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(main, 3);
        gate = shadowOf(main).getNextStartedActivityForResult();
        drain(main);
        RemoveAdsActivity removeAds = Robolectric.buildActivity(RemoveAdsActivity.class, gate.intent).setup().get();
        // The see button sets the remove-ads result, which is handed back to MainActivity; only
        // then does the plan-against-fact report start.
        removeAds.findViewById(R.id.see_button).performClick();
        shadowOf(main).receiveResult(gate.intent, shadowOf(removeAds).getResultCode(), shadowOf(removeAds).getResultIntent());
        settle();
        assertEquals(ReportPFAActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void jobsReportByClientProjectTaskWithItsTotalAndFilter() throws Exception {
        Activity a = allTime(0);
        // The first line is the blank title row. Build is not billable and costs 0, so the Mobile
        // and Build rows show a duration but no amount. Acme's 225 is Design's 100 plus Code's
        // 125.
        assertEquals("""

                Total | 07h 30m | $305.00 |
                Acme | 05h 30m | $225.00 |
                Web | 04h 30m | $225.00 |
                Design | 02h 00m | $100.00 |
                Code | 02h 30m | $125.00 |
                Mobile | 01h 00m |
                Build | 01h 00m |
                Beta | 02h 00m | $80.00 |
                Site | 02h 00m | $80.00 |
                Copy | 02h 00m | $80.00 |
                """, rows(a));

        tuneClient(a, acme, "Acme");
        // Filtering to Acme puts "• Acme" in the title row, drops Beta's rows and cuts the total
        // to Acme's 5h30m.
        waitFor(() -> !rows(a).contains("Beta"));
        assertEquals("""
                • Acme |
                Total | 05h 30m | $225.00 |
                Web | 04h 30m | $225.00 |
                Design | 02h 00m | $100.00 |
                Code | 02h 30m | $125.00 |
                Mobile | 01h 00m |
                Build | 01h 00m |
                """, rows(a));

        pickPeriod(a, 4); // yesterday: nothing, only the title and a zero total
        // Web's rows going away marks the reload for the new period.
        waitFor(() -> !rows(a).contains("Web"));
        assertEquals(" • Acme |\nTotal | 00h 00m |\n".trim(), rows(a).trim());
    }

    @Test
    public void jobsReportByDates() throws Exception {
        Activity a = allTime(1);
        assertEquals(str(R.string.reportJobsDates), a.getTitle().toString());
        // Each job gets its own date group, even on a shared day, so 4 March heads two groups. The
        // Code job, from 23:00 Monday to 01:30 Tuesday, sits under its start day. Client, project
        // and task follow each date.
        assertEquals("""

                Total | 07h 30m | $305.00 |
                Mar 3, 2024 | 00h 30m | $20.00 |
                Beta | 00h 30m | $20.00 |
                Site | 00h 30m | $20.00 |
                Copy | 00h 30m | $20.00 |
                Mar 4, 2024 | 02h 00m | $100.00 |
                Acme | 02h 00m | $100.00 |
                Web | 02h 00m | $100.00 |
                Design | 02h 00m | $100.00 |
                Mar 4, 2024 | 02h 30m | $125.00 |
                Acme | 02h 30m | $125.00 |
                Web | 02h 30m | $125.00 |
                Code | 02h 30m | $125.00 |
                Mar 6, 2024 | 01h 00m |
                Acme | 01h 00m |
                Mobile | 01h 00m |
                Build | 01h 00m |
                Mar 10, 2024 | 01h 30m | $60.00 |
                Beta | 01h 30m | $60.00 |
                Site | 01h 30m | $60.00 |
                Copy | 01h 30m | $60.00 |
                """, rows(a));
    }

    /** Opens the week timesheet and picks Wednesday 6 March 2024 in its week picker. */
    static ReportWeekActivity week(Locale locale) throws Exception {
        // The locale is set before the report opens, so the week starts on that locale's first
        // day; the caller must restore it.
        Locale.setDefault(locale);
        ReportWeekActivity a = openReport(2);
        waitForRows(a, 1);
        shadowOf(a).clickMenuItem(R.id.action_week);
        // Month 2 is March in the zero-based month numbering, so this is Wednesday 6 March.
        pickDate(a, "start date picker", 2024, 2, 6);
        // More than three rows means the data is shown beyond the title, weekday header and total.
        waitForRows(a, 3);
        return a;
    }

    @Test
    public void weekTimesheetStartsOnTheLocaleFirstDay() throws Exception {
        Locale before = Locale.getDefault();
        try {
            weeks();
        } finally {
            Locale.setDefault(before);
        }
    }

    private void weeks() throws Exception {
        // In the UK the week runs from Monday 4 to Sunday 10 March. Monday holds Design's 2h and
        // the whole 2h30m Code job, though it ends on Tuesday. Wednesday has Build, and Sunday has
        // the 10 March Copy job.
        assertEquals("""
                • from 3/4/24 to 3/10/24 |
                Mon | Tue | Wed | Thu | Fri | Sat | Sun |
                Total | 04h 30m | - | 01h 00m | - | - | - | 01h 30m |
                Acme | 04h 30m | - | 01h 00m | - | - | - | - |
                Web | 04h 30m | - | - | - | - | - | - |
                Design | 02h 00m | - | - | - | - | - | - |
                Code | 02h 30m | - | - | - | - | - | - |
                Mobile | - | - | 01h 00m | - | - | - | - |
                Build | - | - | 01h 00m | - | - | - | - |
                Beta | - | - | - | - | - | - | 01h 30m |
                Site | - | - | - | - | - | - | 01h 30m |
                Copy | - | - | - | - | - | - | 01h 30m |
                """, rows(week(Locale.UK)));
        // In the US the week runs from Sunday 3 to Saturday 9. The 3 March Copy job comes in on
        // Sunday and the 10 March one drops out, while Monday's 4h30m moves to the second column.
        assertEquals("""
                • from 3/3/24 to 3/9/24 |
                Sun | Mon | Tue | Wed | Thu | Fri | Sat |
                Total | 00h 30m | 04h 30m | - | 01h 00m | - | - | - |
                Acme | - | 04h 30m | - | 01h 00m | - | - | - |
                Web | - | 04h 30m | - | - | - | - | - |
                Design | - | 02h 00m | - | - | - | - | - |
                Code | - | 02h 30m | - | - | - | - | - |
                Mobile | - | - | - | 01h 00m | - | - | - |
                Build | - | - | - | 01h 00m | - | - | - |
                Beta | 00h 30m | - | - | - | - | - | - |
                Site | 00h 30m | - | - | - | - | - | - |
                Copy | 00h 30m | - | - | - | - | - | - |
                """, rows(week(Locale.US)));
    }

    @Test
    public void aTaskRowCountsOnlyTheJobsOfItsProject() throws Exception {
        job(acme, mobile, design, march(5, 9, 0), 60, 0f, ""); // Design booked under Mobile too
        Locale before = Locale.getDefault();
        try {
            String rows = rows(week(Locale.UK));
            // Each Design row counts only its own project's job: Web's stays at 2h on Monday, and
            // Mobile's hour shows alone on Tuesday.
            assertTrue(rows, rows.contains("Design | 02h 00m | - | - | - | - | - | - |"));
            assertTrue(rows, rows.contains("Design | - | 01h 00m | - | - | - | - | - |"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void anotherWeekPickedWhileTheTitleIsScrolledAwayShowsThatWeek() throws Exception {
        Locale before = Locale.getDefault();
        try {
            ReportWeekActivity a = week(Locale.UK);
            RecyclerView rv = a.findViewById(R.id.rv);
            for (int i = 0; i < 3; i++) { // a list one row high, scrolled to row 4, then week 26 Feb
                // Each pass lays the list out 40 px high, so only about one row is bound. Pass 0
                // scrolls to row 4, pass 1 picks a new week while scrolled, and pass 2 lays the
                // list out again.
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 1080, 40);
                if (i == 0) rv.scrollToPosition(4);
                if (i == 1) {
                    shadowOf(a).clickMenuItem(R.id.action_week);
                    // Month 1 is February; 28 February falls in the UK week from Monday 26
                    // February to Sunday 3 March.
                    pickDate(a, "start date picker", 2024, 1, 28);
                    // Six items are the title, header, total, Beta, Site and Copy, because only
                    // the 3 March Copy job is in that week.
                    waitFor(() -> rv.getAdapter().getItemCount() == 6);
                }
            }
            // rows() lays the list out at full height before reading it, so every row is bound.
            assertTrue(rows(a), rows(a).contains("Site | - | - | - | - | - | - | 00h 30m |"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void planAgainstFact() throws Exception {
        plan(acme, web, design, 180, 0);
        plan(acme, web, code, 120, 0);
        plan(beta, site, copy, 100, 0);
        // Only planned tasks appear: Mobile and Build have no plan. The fact total is 120 + 150 +
        // 120 = 390 min against a plan of 400, a 10 min gap and 97.5, shown as 98 %. Design is 120
        // of 180 (67 %), Code 150 of 120 (125 %) and Copy 120 of 100 (120 %). The gap is plan
        // minus fact, so overruns show as negative minutes.
        Activity a = allTime(3);
        assertEquals("""

                Total | 06h 30m | 06h 40m | 00h 10m | 98 % |
                Acme | 04h 30m | 05h 00m | 00h 30m | 90 % |
                Web | 04h 30m | 05h 00m | 00h 30m | 90 % |
                Design | 02h 00m | 03h 00m | 01h 00m | 67 % |
                Code | 02h 30m | 02h 00m | 00h -30m | 125 % |
                Beta | 02h 00m | 01h 40m | 00h -20m | 120 % |
                Site | 02h 00m | 01h 40m | 00h -20m | 120 % |
                Copy | 02h 00m | 01h 40m | 00h -20m | 120 % |
                """, rows(a));
    }

    @Test
    public void paymentsReportByClientWithNotesOutsideTheTotal() throws Exception {
        // Index 4 groups payments by client, project and task. Beta has no payments and is absent,
        // while Gamma shows its one 30 min, $25 payment. The total of 165 is 100 + 40 + 25.
        Activity a = allTime(4);
        assertEquals("""

                Total | 03h 30m | $165.00 |
                Acme | 03h 00m | $140.00 |
                Web | 03h 00m | $140.00 |
                Design | 02h 00m | $100.00 |
                Code | 01h 00m | $40.00 |
                Gamma | 00h 30m | $25.00 |
                Audit | 00h 30m | $25.00 |
                Review | 00h 30m | $25.00 |
                """, rows(a));

        // With notes on, descriptions off and all hours, each payment's date and note gets its own
        // line under its task, while the total stays at 165.
        tuneOptions(a, false, 0, true);
        waitFor(() -> rows(a).contains("advance"));
        // lines[0] is the blank title row; each note line sits after its task row and pushes the
        // later rows down.
        String[] lines = rows(a).split("\n");
        assertEquals("Total | 03h 30m | $165.00 |", lines[1]);
        assertEquals("Mar 7, 2024 - invoice 1 | 02h 00m | $100.00 |", lines[5]);
        assertEquals("Mar 8, 2024 - invoice 2 | 01h 00m | $40.00 |", lines[7]);
        assertEquals("Mar 8, 2024 - advance | 00h 30m | $25.00 |", lines[11]);
    }

    @Test
    public void paymentsReportByDates() throws Exception {
        // Grouped by dates, 8 March gathers both of that day's payments, Acme's 1h and $40 and
        // Gamma's 30 min and $25, into 1h30m and $65.
        assertEquals("""

                Total | 03h 30m | $165.00 |
                Mar 7, 2024 | 02h 00m | $100.00 |
                Acme | 02h 00m | $100.00 |
                Web | 02h 00m | $100.00 |
                Design | 02h 00m | $100.00 |
                Mar 8, 2024 | 01h 30m | $65.00 |
                Acme | 01h 00m | $40.00 |
                Web | 01h 00m | $40.00 |
                Code | 01h 00m | $40.00 |
                Gamma | 00h 30m | $25.00 |
                Audit | 00h 30m | $25.00 |
                Review | 00h 30m | $25.00 |
                """, rows(allTime(5)));
    }

    @Test
    public void balancesAsOfAPickedDate() throws Exception {
        ReportBalancesActivity a = openReport(6);
        waitForRows(a, 3);
        // With no date picked, everything up to today counts, and each row is billed minus paid.
        // Acme bills 4h30m and $225 and has been paid 3h and $140, leaving 1h30m and $85. Design
        // is paid off exactly and shows 00h 00m with no amount. Gamma, paid but never billed, goes
        // negative.
        assertEquals("""

                Total | 03h 00m | $140.00 |
                Acme | 01h 30m | $85.00 |
                Web | 01h 30m | $85.00 |
                Design | 00h 00m |
                Code | 01h 30m | $85.00 |
                Beta | 02h 00m | $80.00 |
                Site | 02h 00m | $80.00 |
                Copy | 02h 00m | $80.00 |
                Gamma | 00h -30m | -$25.00 |
                Audit | 00h -30m | -$25.00 |
                Review | 00h -30m | -$25.00 |
                """, rows(a));

        shadowOf(a).clickMenuItem(R.id.action_date);
        pickDate(a, "start date picker", 2024, 2, 4); // the job ending Tuesday 01:30 is not billed yet
        waitFor(() -> !rows(a).contains("Gamma"));
        // The title puts the picked date, in short form, before the report name.
        assertEquals("3/4/24, " + str(R.string.reportBalances), a.getTitle().toString());
        // As of 4 March, only Design on the 4th and Copy on the 3rd are billed, and no payment has
        // been made yet: 2h30m and $120 in all.
        assertEquals("""

                Total | 02h 30m | $120.00 |
                Acme | 02h 00m | $100.00 |
                Web | 02h 00m | $100.00 |
                Design | 02h 00m | $100.00 |
                Beta | 00h 30m | $20.00 |
                Site | 00h 30m | $20.00 |
                Copy | 00h 30m | $20.00 |
                """, rows(a));
    }
}
