/*
 * Exports the jobs and balances reports to XLS files and reads them back with jxl, cell by cell.
 * Sharing starts from the fab: answerPermission replies to the storage permission request, then
 * shared checks the chooser and finds the file in the external cache directory. Previewing starts
 * from the menu: the tests check the toast shown while nothing can view XLS, and the file URI sent
 * once installApp has registered a viewer. Row indices in the asserts count sheet rows from 0.
 */
package com.nortaria.timetracker.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.reports.report_balances.ReportBalancesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;

import static com.nortaria.timetracker.reports.ReportsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Exports to XLS (shared or previewed), read back with jxl. */
@RunWith(RobolectricTestRunner.class)
public class ReportsExportTest {
    /**
     * The MIME type the share and view intents must carry, and the type installApp registers an
     * app for.
     */
    private static final String XLS = "application/vnd.ms-excel";
    /**
     * The single permission answerPermission expects as the first requested name and grants on
     * request.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        fresh();
        seed();
    }

    @After
    public void tearDown() {
        restoreZone();
    }

    /** Answers the system's storage permission screen the way the user does. */
    static void answerPermission(Activity a, boolean grant) {
        // Robolectric records the permission request as a started activity that carries the
        // requested names, so the request has to be the next started activity.
        Intent request = shadowOf(a).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(WRITE[0], names[0]);
        // The grant is made before the result arrives, so a check made while the result is handled
        // finds the permission granted.
        if (grant) shadowOf(a.getApplication()).grantPermissions(WRITE);
        // The result mirrors the platform's answer: the same names, plus one result per name,
        // granted or denied.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        settle();
    }

    /** The shared file, after checking the share sheet got an XLS with the subject. */
    static File shared(Activity a, String subject) {
        // Idles the main looper first, so the share started after the click has been recorded.
        settle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(XLS, send.getType());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the last segment of the stream URI is kept, so the file is looked for directly in
        // the external cache directory.
        return new File(a.getExternalCacheDir(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    static String[][] cells(File file) throws Exception {
        Workbook book = Workbook.getWorkbook(file);
        Sheet sheet = book.getSheet(0);
        assertEquals(str(R.string.app_name), sheet.getName());
        // The copy is always four columns wide. Cells past the sheet's column count read as empty,
        // so narrower sheets compare against empty strings instead of failing on an index. jxl's
        // getCell takes the column first.
        String[][] out = new String[sheet.getRows()][4];
        for (int r = 0; r < sheet.getRows(); r++)
            for (int c = 0; c < 4; c++)
                out[r][c] = c < sheet.getColumns() ? sheet.getCell(c, r).getContents() : "";
        book.close();
        return out;
    }

    static void assertRow(String[][] cells, int row, String... expected) {
        // Only as many columns as are given get compared, so a call with one value checks just the
        // first cell.
        for (int c = 0; c < expected.length; c++) assertEquals("row " + row + " col " + c, expected[c], cells[row][c]);
    }

    static String today() {
        // The expected report date is the current date in the app context's medium date format.
        return android.text.format.DateFormat.getMediumDateFormat(com.nortaria.timetracker.App.getAppContext()).format(new Date());
    }

    @Test
    public void exportJobsReportToXlsAndShareIt() throws Exception {
        // Registers an app that answers ACTION_SEND for XLS, so the share has a target.
        installApp(Intent.ACTION_SEND, XLS);
        Activity a = ReportsJobsTest.allTime(0);
        a.findViewById(R.id.fab).performClick();
        // With the permission refused, the permission message dialog shows and nothing further is
        // started.
        answerPermission(a, false);
        assertEquals(str(R.string.message_permissionExternal), dialogMessage(a));
        assertNull(shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.fab).performClick();
        answerPermission(a, true);
        // The subject joins the report title and the period. Sheet rows: 0 title, 2 report date, 3
        // period, 5 header, then client, project and task rows from 6. The total of 305 is Acme
        // 225 (100 + 125 + 0 for the unbilled Build) plus Beta 80 (60 + 20).
        String[][] x = cells(shared(a, "Report on completed work, Period All time"));
        assertRow(x, 0, "Report on completed work");
        assertRow(x, 2, "Report date: " + today());
        assertRow(x, 3, "Period All time");
        assertRow(x, 5, "Job", "Duration", "Amount, $");
        assertRow(x, 6, "Acme", "05h 30m", "225");
        // Acme is row 6, Web row 7, Design row 8, then Code, Mobile, Build at 11, Beta, Site and
        // Copy at 14.
        assertRow(x, 8, "Design", "02h 00m", "100");
        assertRow(x, 11, "Build", "01h 00m", "0");
        assertRow(x, 14, "Copy", "02h 00m", "80");
        // The screen shows Total first, but the sheet puts it after the last task row.
        assertRow(x, 15, "Total", "07h 30m", "305");
        assertRow(x, 19, "Powered by Time Tracker - Time tracking for freelancers");

        ReportsFixture.tuneClient(a, beta, "Beta"); // a filter adds its line above the table
        // Waits until Acme leaves the list, so the second export runs on the filtered data.
        ReportsFixture.waitFor(() -> !rows(a).contains("Acme"));
        a.findViewById(R.id.fab).performClick(); // permission already given: no question
        x = cells(shared(a, "Report on completed work, Period All time"));
        // The filter line takes row 4, which moves the header from row 5 to row 6; only Beta's 2h
        // and $80 remain.
        assertRow(x, 4, "Client: Beta");
        assertRow(x, 6, "Job", "Duration", "Amount, $");
        assertRow(x, 7, "Site", "02h 00m", "80");
        assertRow(x, 9, "Total", "02h 00m", "80");
    }

    @Test
    public void previewJobsReportInASpreadsheetApp() throws Exception {
        // Index 1 is the jobs report grouped by dates.
        Activity a = ReportsJobsTest.allTime(1);
        shadowOf(a).clickMenuItem(R.id.action_preview);
        answerPermission(a, true);
        // With no app that views XLS, nothing starts and a toast says so instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(str(R.string.no_excel_view), ShadowToast.getTextOfLatestToast());

        installApp(Intent.ACTION_VIEW, XLS);
        shadowOf(a).clickMenuItem(R.id.action_preview);
        settle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(XLS, view.getType());
        // The data is a file URI, so its path opens the exported file directly.
        assertEquals("file", view.getData().getScheme());
        String[][] x = cells(new File(view.getData().getPath()));
        // Dates run in order, first the 3 March Copy job (30 min, $20). Each of the five jobs
        // takes four rows (date, client, project, task), filling rows 6 to 25, so the total lands
        // at row 26.
        assertRow(x, 6, "Mar 3, 2024", "00h 30m", "20");
        assertRow(x, 26, "Total", "07h 30m", "305");
    }

    /** The balances as of Tuesday 5 March, 2024. */
    static ReportBalancesActivity balancesOn5March() throws Exception {
        // Report 6 is balances; it waits for more than three rows before the date picker opens.
        ReportBalancesActivity a = openReport(6);
        ReportsJobsTest.waitForRows(a, 3);
        shadowOf(a).clickMenuItem(R.id.action_date);
        // The month is zero-based as in Calendar, so 2 is March.
        pickDate(a, "start date picker", 2024, 2, 5);
        // Gamma's only entry is the payment of 8 March, so when its row goes, the 5 March date has
        // taken effect.
        waitFor(() -> !rows(a).contains("Gamma"));
        return a;
    }

    @Test
    public void exportBalancesToXlsAndShareThem() throws Exception {
        installApp(Intent.ACTION_SEND, XLS);
        ReportBalancesActivity a = balancesOn5March();
        a.findViewById(R.id.fab).performClick();
        answerPermission(a, true);
        // As of 5 March, the billed side holds Design and Code from 4 March (the Code job ends at
        // 01:30 on the 5th) and Copy from 3 March: 4h30m and $225 for Acme, 30m and $20 for Beta,
        // 5h and $245 in all. Both Acme payments come later, so paid is zero. Each cell holds a
        // duration, a line break, then an amount.
        String[][] x = cells(shared(a, "Balances, Mar 5, 2024"));
        assertRow(x, 0, "Balances");
        assertRow(x, 2, "Report date: " + today());
        assertRow(x, 3, "Balance as of: Mar 5, 2024");
        assertRow(x, 5, "Job", "Billed", "Paid", "Balance");
        assertRow(x, 6, "Acme", "04h 30m\n$225.00", "00h 00m\n$0.00", "04h 30m\n$225.00");
        assertRow(x, 9, "Code", "02h 30m\n$125.00", "00h 00m\n$0.00", "02h 30m\n$125.00");
        assertRow(x, 12, "Copy", "00h 30m\n$20.00", "00h 00m\n$0.00", "00h 30m\n$20.00");
        assertRow(x, 13, "Total", "05h 00m\n$245.00", "00h 00m\n$0.00", "05h 00m\n$245.00");
        assertRow(x, 17, "Powered by Time Tracker - Time tracking for freelancers");
    }

    @Test
    public void previewBalancesInASpreadsheetApp() throws Exception {
        // Granting beforehand skips the permission screen, so the first preview goes straight to
        // the no-viewer toast.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        ReportBalancesActivity a = openReport(6);
        ReportsJobsTest.waitForRows(a, 3);
        shadowOf(a).clickMenuItem(R.id.action_preview);
        settle();
        assertEquals(str(R.string.no_excel_view), ShadowToast.getTextOfLatestToast());

        installApp(Intent.ACTION_VIEW, XLS);
        shadowOf(a).clickMenuItem(R.id.action_preview);
        settle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(XLS, view.getType());
        String[][] x = cells(new File(view.getData().getPath()));
        // With no date picked, the as-of date is today.
        assertRow(x, 3, "Balance as of: " + today());
        // Balance is billed minus paid. Review has nothing billed and 30 min, $25 paid, so it
        // shows 00h -30m and -$25.00. The total bills 6h30m and $305 (every job's time except
        // Build's hour), less 3h30m and $165 paid, which leaves 3h and $140.
        assertRow(x, 15, "Review", "00h 00m\n$0.00", "00h 30m\n$25.00", "00h -30m\n-$25.00");
        assertRow(x, 16, "Total", "06h 30m\n$305.00", "03h 30m\n$165.00", "03h 00m\n$140.00");
    }
}
