/*
 * Drives the report screens under Robolectric to check three report options: a custom period
 * chosen in a dialog with two date pickers, which a report opened afterwards still uses; job
 * descriptions and billable-hour splits in the jobs report; and the calendar day a row is grouped
 * under when the default time zone is west or east of Greenwich. Each test starts from fresh,
 * seeded fixture data, and restoreZone runs after every test, which matters because two tests
 * change the JVM-wide default zone.
 */
package com.nortaria.timetracker.reports;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.nortaria.timetracker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static com.nortaria.timetracker.reports.ReportsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The report options: a custom period (kept for the next report), descriptions and hours. */
@RunWith(RobolectricTestRunner.class)
public class ReportsRulesTest {
    @Before
    public void setUp() throws Exception {
        fresh();
        seed();
    }

    @After
    public void tearDown() {
        restoreZone();
    }

    /** Picks a day in the support date picker the range dialog opened. */
    static void pickInRange(AppCompatActivity a, String tag, int day) {
        // Settling first lets the picker fragment, opened by the caller's click, be attached so
        // the tag lookup finds it.
        settle();
        DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months are zero-based, so 2 is March and every picked date falls in
        // March 2024; only the day varies.
        dialog.updateDate(2024, 2, day);
        // The positive button hands the date back to the range dialog, and the second settle lets
        // that update finish before the caller clicks on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void aCustomPeriodIsPickedInTheRangeDialogAndTheNextReportKeepsIt() throws Exception {
        AppCompatActivity a = openReport(0);
        pickPeriod(a, 9);
        settle();
        // The range dialog is found by its fragment tag and kept, because its start field, end
        // field and OK button are clicked after each picker closes.
        AlertDialog range = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CustomPeriod")).getDialog();
        range.findViewById(R.id.startDateEdit).performClick();
        pickInRange(a, "start date picker", 4);
        range.findViewById(R.id.endDateEdit).performClick();
        pickInRange(a, "end date picker", 6);
        // Confirming 4 to 6 March rebuilds the report; waiting for the Build row keeps the
        // assertion from reading rows of the earlier period.
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(a).contains("Build"));
        assertEquals("""

                Total | 05h 30m | $225.00 |
                Acme | 05h 30m | $225.00 |
                Web | 04h 30m | $225.00 |
                Design | 02h 00m | $100.00 |
                Code | 02h 30m | $125.00 |
                Mobile | 01h 00m |
                Build | 01h 00m |
                """, rows(a));

        // A different report opened afterwards must still use the custom period: its total matches
        // the one above, and three "Mar " labels match the three days from 4 to 6 March.
        AppCompatActivity byDates = openReport(1);
        ReportsJobsTest.waitForRows(byDates, 2);
        assertEquals("Total | 05h 30m | $225.00 |", rows(byDates).split("\n")[1]);
        // Splitting on "Mar " gives one more piece than there are matches, hence the minus one;
        // three labels give four pieces.
        assertEquals(3, rows(byDates).split("Mar ").length - 1);
    }

    @Test
    public void jobsReportListsDescriptionsOutsideTheTotalAndSplitsBillableHours() throws Exception {
        AppCompatActivity a = (AppCompatActivity) ReportsJobsTest.allTime(0);
        tuneOptions(a, true, 0, false);
        // Waiting for a description keeps the index checks from running on the report built before
        // the options changed.
        waitFor(() -> rows(a).contains("mockups"));
        String[] lines = rows(a).split("\n");
        assertEquals("Total | 07h 30m | $305.00 |", lines[1]);
        assertEquals("Mar 4, 2024 - mockups | 02h 00m | $100.00 |", lines[5]);
        assertEquals("Mar 4, 2024 - deploy | 02h 30m | $125.00 |", lines[7]);
        assertEquals("Mar 6, 2024 | 01h 00m |", lines[10]);
        assertEquals("Mar 10, 2024 - texts | 01h 30m | $60.00 |", lines[15]);

        tuneOptions(a, false, 1, false);
        waitFor(() -> !rows(a).contains("Build"));
        // Hours drop from 07h 30m to 06h 30m while the amount stays $305.00, so the hour removed
        // here carried no money.
        assertEquals("Total | 06h 30m | $305.00 |", rows(a).split("\n")[1]);
        assertFalse(rows(a).contains("Mobile") || rows(a).contains("mockups"));

        tuneOptions(a, false, 2, false);
        waitFor(() -> !rows(a).contains("Design"));
        // The other split keeps only that unbilled hour, so every row lacks an amount column.
        assertEquals("""

                Total | 01h 00m |
                Acme | 01h 00m |
                Mobile | 01h 00m |
                Build | 01h 00m |
                """, rows(a));
    }

    @Test
    public void dayRowsNameTheDayOfThePaymentOrJobWestOfGreenwichToo() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // payments are in the NY morning
        AppCompatActivity a = (AppCompatActivity) ReportsJobsTest.allTime(5);
        // Rows 2 and 6 still name 7 and 8 March, so a morning time in New York is not shifted to
        // the previous day.
        assertEquals("Mar 7, 2024 | 02h 00m | $100.00 |", rows(a).split("\n")[2]);
        assertEquals("Mar 8, 2024 | 01h 30m | $65.00 |", rows(a).split("\n")[6]);

        AppCompatActivity j = (AppCompatActivity) ReportsJobsTest.allTime(0);
        tuneOptions(j, true, 0, false);
        waitFor(() -> rows(j).contains("mockups"));
        assertEquals("Mar 4, 2024 - mockups | 02h 00m | $100.00 |", rows(j).split("\n")[5]);
    }

    @Test
    public void dayRowsGroupByTheLocalDayEastOfGreenwich() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // "advance" is paid at 00:00 on 9 March there
        String[] byDate = rows(ReportsJobsTest.allTime(5)).split("\n");
        // In Tokyo the advance moves off 8 March, which keeps 01h 00m and $40.00, onto its own 9
        // March row of 00h 30m and $25.00.
        assertEquals("Mar 8, 2024 | 01h 00m | $40.00 |", byDate[6]);
        assertEquals("Mar 9, 2024 | 00h 30m | $25.00 |", byDate[10]);

        AppCompatActivity p = (AppCompatActivity) ReportsJobsTest.allTime(4);
        tuneOptions(p, false, 0, true);
        waitFor(() -> rows(p).contains("advance"));
        assertEquals("Mar 9, 2024 - advance | 00h 30m | $25.00 |", rows(p).split("\n")[11]);

        AppCompatActivity j = (AppCompatActivity) ReportsJobsTest.allTime(0);
        tuneOptions(j, true, 0, false);
        waitFor(() -> rows(j).contains("deploy"));
        // The deploy job, listed under 4 March in New York, falls on 5 March here.
        assertEquals("Mar 5, 2024 - deploy | 02h 30m | $125.00 |", rows(j).split("\n")[7]);
    }
}
