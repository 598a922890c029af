/*
 * Drives the payments screen end to end under Robolectric. Each test seeds the database, starts
 * MainActivity at the payments drawer item, and acts through menus, row taps, bottom-sheet
 * actions, swipes and the form activities. It then checks both the raw payments table and the
 * texts the list rows show. seed() fixes the ids and the expected strings, and seedTwo() writes
 * the two payments those strings describe. paymentsTable() and row() render the table and a list
 * row in the same shapes those strings use. The export tests register a handler for the xls share
 * intent before opening the screen, and PaymentsRulesTest imports these static helpers.
 */
package com.nortaria.timetracker.payments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.jobs.JobsKit;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static com.nortaria.timetracker.planning.PlanPayKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the payments screen does: list, filter, record, edit, copy, delete and export payments, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsJobsTest {
    /**
     * Ids from seed() and the two days the period tests filter on.
     */
    long acme, bolt, web, api, design, review, today, lastMonth;
    /**
     * Expected text of the two seeded payments: first and second as paymentsTable() renders them,
     * firstRow and secondRow as rows() reads their list rows.
     */
    String first, second, firstRow, secondRow;

    @Before
    public void seed() {
        // Resets the database and the AsyncTask executor before any insert, so the ids asserted
        // below count from an empty table.
        fresh();
        // Bolt is added before Acme, so Acme gets id 2.
        bolt = addClient("Bolt");
        acme = addClient("Acme");
        api = addProject("Api", bolt, true);
        // Ops and the spare tasks are never paid for; they only push Web's id to 3 and Design's to
        // 4.
        addProject("Ops", bolt, true);
        web = addProject("Web", acme, true);
        review = addTask("Review", api, true, 0xFFF44336);
        addTask("Spare", api, true, 0xFFF44336);
        addTask("Extra", api, true, 0xFFF44336);
        design = addTask("Design", web, true, 0xFF4CAF50);
        // Acme's client, project and task ids differ, so a value stored under another's column shows.
        assertEquals("2,3,4", acme + "," + web + "," + design);
        // Half past midnight of the current day, so a payment one minute later (today + 60000)
        // still falls on the same day; seconds and milliseconds keep their current values.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 30);
        today = c.getTimeInMillis();
        // One calendar month back; the custom range in listsThePaymentsOfThePeriodPicked covers
        // only this day.
        c.add(Calendar.MONTH, -1);
        lastMonth = c.getTimeInMillis();
        // 135 minutes is 2 h 15 m, and the cost appears as Java prints a float, so 30 becomes
        // 30.0.
        first = acme + "," + web + "," + design + "," + today + ",135,67.5,first;";
        second = bolt + "," + api + "," + review + "," + (today + 60000) + ",60,30.0,second;";
        // The list shows newest first, so secondRow sits above firstRow.
        firstRow = row(135, 67.5f, "Web", "Acme", "Design", today);
        secondRow = row(60, 30f, "Api", "Bolt", "Review", today);
    }

    /** Seeds today's two payments: Acme's first, then Bolt's a minute later. */
    private void seedTwo() {
        payment(acme, web, design, today, 135, 67.5f, "first");
        // One minute later, so it sorts above the first payment in the list and still falls on
        // today.
        payment(bolt, api, review, today + 60000, 60, 30f, "second");
    }

    /**
     * Writes straight through PaymentTable, skipping the form and its checks; the id passed is 0
     * and the name fields are empty.
     */
    private static void payment(long client, long project, long task, long date, long minutes, float cost, String notes) {
        new PaymentTable().insert(new PaymentItem(0, client, "", project, "", task, "", date, notes, 0, minutes, cost));
    }

    /** The payments table, one "client,project,task,date,duration,cost,notes;" per row. */
    static String paymentsTable() {
        StringBuilder b = new StringBuilder();
        // Ordered by _id, so rows come in insert order, and an edited payment keeps its place.
        Cursor c = App.openDatabase().rawQuery("select clientid, projectid, taskid, docDate, duration, cost, notes from payments order by _id", null);
        while (c.moveToNext())
            b.append(c.getLong(0)).append(',').append(c.getLong(1)).append(',').append(c.getLong(2)).append(',').append(c.getLong(3))
                    .append(',').append(c.getLong(4)).append(',').append(c.getFloat(5)).append(',').append(c.getString(6)).append(';');
        c.close();
        return b.toString();
    }

    static RecyclerView list(Activity main) {
        return main.findViewById(R.id.rv);
    }

    static String row(long minutes, float cost, String project, String client, String task, long date) {
        // Uses the app's own duration, currency and medium date formatters, so the expected text
        // follows the same locale settings as the list.
        return "|" + Formats.formatDuration(minutes) + "|" + AppUtils.formatCurrency(cost) + "|" + project + " , " + client
                + "|" + task + "|" + android.text.format.DateFormat.getMediumDateFormat(RuntimeEnvironment.getApplication()).format(date);
    }

    static SpinnerPlus periods(MainActivity main) {
        // The period picker is the action view of the toolbar's filter item.
        return (SpinnerPlus) menuItem(main, R.id.nortaria_filter).getActionView();
    }

    /** Taps a payment row and picks an action from the bottom sheet it opens. */
    static void sheetAction(MainActivity main, String rowText, int action) {
        tapText(main, rowText);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The bottom sheet is a dialog, so the action's label is searched in that dialog's window
        // rather than in the activity's.
        tapRow(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.getStringResource(action)));
        settle();
    }

    /** Picks a day in the date picker a date field opened. */
    static void pickDay(long day) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        // The date field opens a DatePickerDialog, which is then the latest dialog; its OK button
        // applies the picked day.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and updateDate months are both 0-based, so no conversion is needed.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void listsThePaymentsOfThePeriodPicked() {
        seedTwo();
        // Dated a month back, so it falls outside today's period.
        payment(acme, web, design, lastMonth, 45, 20f, "old");
        MainActivity main = open(R.id.nav_payments);

        // Today is the first period; newest first.
        assertTrue(shown(main) instanceof PaymentsFragment);
        // Row 0 shows no text and reads as ""; the payments follow it.
        assertEquals(Arrays.asList("", secondRow, firstRow), rows(list(main)));

        // Period index 8 lists all three payments plus the leading row, and the pick is stored
        // under paymentsPeriod.
        periods(main).setSelection(8);
        settle();
        assertEquals(4, rows(list(main)).size());
        assertEquals(8, AppUtils.getIntPref("paymentsPeriod"));

        // A custom range covering only last month's day.
        periods(main).setSelection(9);
        settle();
        // Index 9 opens the CustomPeriod dialog instead of filtering at once.
        DialogFragment range = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CustomPeriod");
        // Start and end both get last month's day, so the range is that single day.
        for (int field : new int[]{R.id.startDateEdit, R.id.endDateEdit}) {
            range.getDialog().findViewById(field).performClick();
            settle();
            pickDay(lastMonth);
        }
        ((android.support.v7.app.AlertDialog) range.getDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        List<String> rows = rows(list(main));
        assertEquals(Arrays.asList("", row(45, 20f, "Web", "Acme", "Design", lastMonth)), rows);
        assertEquals(9, AppUtils.getIntPref("paymentsPeriod"));

        // The period and its range are kept for the next start.
        assertEquals(rows, rows(list(open(R.id.nav_payments))));
    }

    @Test
    public void filtersPaymentsByTheClientPickedInTuning() {
        seedTwo();
        MainActivity main = open(R.id.nav_payments);

        // Tune opens TuningActivity for a result; saving there and handing the result back reloads
        // the list with the client filter.
        shadowOf(main).clickMenuItem(R.id.action_tune);
        TuningActivity tuning = follow(main, TuningActivity.class);
        pick(tuning, R.id.client_edit, ClientPickActivity.class, "Bolt");
        shadowOf(tuning).clickMenuItem(R.id.action_save);
        giveBack(main, tuning);

        // The leading row now names the filtered client, and only Bolt's payment remains.
        assertEquals(Arrays.asList("| \u2022 Bolt", secondRow), rows(list(main)));
    }

    @Test
    public void recordsAPaymentThroughTheForm() {
        MainActivity main = open(R.id.nav_payments);
        // The form dates the payment a month back below, so the wider period is picked first to
        // keep it visible.
        periods(main).setSelection(8);
        settle();
        main.findViewById(R.id.fab).performClick();
        PaymentActivity form = follow(main, PaymentActivity.class);

        // An empty form is refused with a toast naming the client.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals(AppUtils.getStringResource(R.string.fill_field) + " " + AppUtils.getStringResource(R.string.client),
                ShadowToast.getTextOfLatestToast());

        pick(form, R.id.client_edit, ClientPickActivity.class, "Acme");
        pick(form, R.id.project_edit, ProjectPickActivity.class, "Web");
        pick(form, R.id.task_edit, TasksActivity.class, "Design");
        // 2 hours and 15 minutes are stored as 135 minutes.
        type(form, R.id.hours_edit, "2");
        type(form, R.id.min_edit, "15");
        type(form, R.id.cost_edit, "67.5");
        type(form, R.id.notes_edit, "March invoice");
        form.findViewById(R.id.date_edit).performClick();
        settle();
        pickDay(lastMonth);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        giveBack(main, form);

        // There is only one payment, so splitting on "," gives its seven fields, the last still
        // ending in ";".
        String[] stored = paymentsTable().split(",");
        assertEquals(acme + "," + web + "," + design + ",135,67.5,March invoice;",
                stored[0] + "," + stored[1] + "," + stored[2] + "," + stored[4] + "," + stored[5] + "," + stored[6]);
        // Only the day is compared, since the picker sets the day and the stored time of day is
        // not checked.
        long date = Long.parseLong(stored[3]);
        assertEquals(DateFormat.getDateInstance().format(lastMonth), DateFormat.getDateInstance().format(date));
        // Index 1, just after the leading row.
        assertEquals(row(135, 67.5f, "Web", "Acme", "Design", date), rows(list(main)).get(1));
    }

    @Test
    public void editsAPaymentFromItsRow() {
        seedTwo();
        MainActivity main = open(R.id.nav_payments);

        // Design appears only on the first payment's row, so that row's sheet opens.
        sheetAction(main, "Design", R.string.edit);
        PaymentActivity form = follow(main, PaymentActivity.class);
        // The form is filled from the payment, with its 135 minutes split into 2 hours and 15
        // minutes.
        assertEquals("Acme|Web|Design|2|15|67.5|first", text(form, R.id.client_edit) + "|" + text(form, R.id.project_edit) + "|"
                + text(form, R.id.task_edit) + "|" + text(form, R.id.hours_edit) + "|" + text(form, R.id.min_edit) + "|"
                + text(form, R.id.cost_edit) + "|" + text(form, R.id.notes_edit));

        // 3 hours plus the kept 15 minutes gives 195; a cost of 90 prints as 90.0.
        type(form, R.id.hours_edit, "3");
        type(form, R.id.cost_edit, "90");
        shadowOf(form).clickMenuItem(R.id.action_save);
        giveBack(main, form);

        // The first row changes in place and keeps its order by _id, so the edit updates rather
        // than inserts, and the second row is untouched.
        assertEquals(first.replace(",135,67.5,", ",195,90.0,") + second, paymentsTable());
        // Its date did not change, so it stays the older payment and the last row.
        assertEquals(row(195, 90f, "Web", "Acme", "Design", today), rows(list(main)).get(2));
    }

    @Test
    public void copiesAPaymentAsANewOne() {
        seedTwo();
        MainActivity main = open(R.id.nav_payments);

        // Review appears only on Bolt's row.
        sheetAction(main, "Review", R.string.copy);
        PaymentActivity form = follow(main, PaymentActivity.class);
        // The copy form starts from the source: client Bolt, and 60 minutes shown as 1 hour.
        assertEquals("Bolt|1", text(form, R.id.client_edit) + "|" + text(form, R.id.hours_edit));
        shadowOf(form).clickMenuItem(R.id.action_save);
        giveBack(main, form);

        // The copy is a new payment, dated now; the source stays.
        String[] stored = paymentsTable().split(";");
        // paymentsTable() ends with ";", and split drops the trailing empty string, so three rows
        // give a length of 3.
        assertEquals(3, stored.length);
        assertEquals(second, stored[1] + ";");
        // The copy's date is not fixed, so only the fields around it are matched.
        assertTrue(stored[2], stored[2].startsWith(bolt + "," + api + "," + review + ",") && stored[2].endsWith(",60,30.0,second"));
        // The leading row plus three payments, because the copy also falls in today's period.
        assertEquals(4, rows(list(main)).size());
    }

    @Test
    public void deletesAPaymentBySwipeAndUndoBringsItBack() {
        seedTwo();
        MainActivity main = open(R.id.nav_payments);

        // Position 1 is the newest payment, Bolt's second; position 0 is the leading row.
        swipe(list(main), 1);
        assertEquals(first, paymentsTable());
        assertEquals(Arrays.asList("", firstRow), rows(list(main)));

        // The undo action's label is found and tapped like any other visible text.
        tapText(main, AppUtils.getStringResource(R.string.undo));
        // Restoring writes the same values back, and the table reads first then second again.
        assertEquals(first + second, paymentsTable());
        assertEquals(Arrays.asList("", secondRow, firstRow), rows(list(main)));
    }

    /** A row tapped right after a swipe above it, before the list reloads, opens its own payment. */
    @Test
    public void aRowTappedRightAfterASwipeOpensItsOwnPayment() throws Exception {
        seedTwo();
        MainActivity main = open(R.id.nav_payments);
        JobsKit.swipeOnly(list(main), 1);
        sheetAction(main, "Design", R.string.edit);
        // Acme is Design's client, so the form opened the tapped row's own payment.
        assertEquals("Acme", text(follow(main, PaymentActivity.class), R.id.client_edit));
    }

    /** Answers a permission request the way the system's prompt does. */
    private static void answer(Activity activity, ShadowActivity.PermissionsRequest ask, int result) {
        // Activity routes a result whose who-string starts with "@android:requestPermissions:" to
        // onRequestPermissionsResult and reads the names and results from these two extras. Only
        // one result is sent, so the request has to name exactly one permission.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK, data);
        settle();
    }

    private MainActivity openForExport() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/xls"), mail);
        seedTwo();
        return open(R.id.nav_payments);
    }

    /** Follows the share sheet to the app's FileProvider and reads the cells back with jxl. */
    private void checkSharedFile(MainActivity main) throws Exception {
        // The export starts a chooser that wraps the share intent, not the share intent itself.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " */xls", share.getAction() + " " + share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.nortaria.timetracker.fileprovider/exports/Payments.xls"), stream);

        // The stream is opened through the content resolver, so the cells checked are those of the
        // file the provider serves.
        Sheet sheet = Workbook.getWorkbook(main.getContentResolver().openInputStream(stream)).getSheet(0);
        String[][] expect = {
                {"Date", "Client", "Project", "Task", "Minutes", "Cost", "Notes"},
                {DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(today + 60000), "Bolt", "Api", "Review", "60", "30.0", "second"},
                {DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(today), "Acme", "Web", "Design", "135", "67.5", "first"}};
        // A header row plus the two payments, with no extra rows.
        assertEquals(3, sheet.getRows());
        for (int r = 0; r < 3; r++)
            for (int col = 0; col < 7; col++)
                assertEquals(expect[r][col], sheet.getCell(col, r).getContents());
    }

    @Test
    public void exportsThePaymentsToAnXlsFileAndSharesIt() throws Exception {
        MainActivity main = openForExport();

        // Storage access is asked for first; a refusal explains why it is needed.
        shadowOf(main).clickMenuItem(R.id.action_export);
        // Exporting without the permission asks for WRITE_EXTERNAL_STORAGE and nothing else.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ask.requestedPermissions);
        shadowOf(main).getNextStartedActivity(); // the system's permission prompt
        answer(main, ask, PackageManager.PERMISSION_DENIED);
        // The refusal shows a dialog tagged simpleDialog in the platform fragment manager, and
        // nothing is shared.
        assertNotNull(main.getFragmentManager().findFragmentByTag("simpleDialog"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Asked again, the user allows it.
        shadowOf(main).clickMenuItem(R.id.action_export);
        ask = shadowOf(main).getLastRequestedPermission();
        // Drains the prompt recorded for this second request, so the next started activity read in
        // checkSharedFile is the chooser.
        shadowOf(main).getNextStartedActivity();
        // Granted on the shadow application as well, so the app's own permission check now sees it
        // as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(main, ask, PackageManager.PERMISSION_GRANTED);
        checkSharedFile(main);
    }

    /** A large screen's list leads with two filter rows; with access already granted, only payments are exported. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void exportOnALargeScreenHoldsOnlyThePayments() throws Exception {
        // Granted before the screen opens, so the export goes ahead without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openForExport();
        // Two leading rows and two payments, where a phone-sized screen shows one leading row.
        assertEquals(4, rows(list(main)).size());
        shadowOf(main).clickMenuItem(R.id.action_export);
        // Settles so the export's work is done before the chooser is read.
        settle();
        checkSharedFile(main);
    }
}
