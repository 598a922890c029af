package com.nortaria.timetracker.reports.report_balances;

import android.os.StrictMode;
import android.text.format.DateFormat;

import b.c.e;
import b.c.o;
import b.c.p;
import b.e.a.bu;
import b.e.i;
import b.e.j;
import b.e.m;
import b.n;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BalanceReportExporter {

    private SettingsBundle bundle;

    public BalanceReportExporter(SettingsBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns null only for a null list. Otherwise it returns the same cache path whether or not
     * writing succeeded, because IOException and the two cell-writing exceptions are printed, not
     * rethrown.
     */
    public File exportToFile (ArrayList<BalanceRow> items) {
        if (items == null) {
            return null;
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The name comes only from the localized title, so each export overwrites the previous
        // file in the external cache directory. If that directory is unavailable,
        // getExternalCacheDir returns null and the File holds the bare name.
        String docName = AppUtils.getStringResource(R.string.reportBalances).trim() + ".xls";
        File docFile = new File(App.getAppContext().getExternalCacheDir(), docName);
        n ws = new n();
        // The currency locale is used when CurrencyInfo has one; otherwise en_US is used.
        if (new CurrencyInfo().getLocale() != null) {
            ws.a(new CurrencyInfo().getLocale());
        } else {
            ws.a(new Locale("en", "US"));
        }

        try
        {
            final m workbook = b.m.a(docFile, ws);
            final b.e.l sheet = workbook.a(AppUtils.getStringResource(R.string.app_name), 0);

            try {
                /** report title style */
                final j titleFont = new j(j.b_6, 16);
                final i titleFormat = new i(titleFont);
                titleFormat.c(true);
                b.e.d titleLabel = new b.e.d(0, 0, AppUtils.getStringResource(R.string.reportBalances), titleFormat);
                sheet.a(titleLabel);

                /** print report date */
                long dateVal = Calendar.getInstance().getTimeInMillis();
                java.text.DateFormat df = DateFormat.getMediumDateFormat(App.getAppContext());
                String dateString = df.format(dateVal);
                b.e.d dateLabel = new b.e.d(0, 2, AppUtils.getStringResource(R.string.reportDate) + ": " + dateString);
                sheet.a(dateLabel);

                /** print balance date */
                long dateVal2 = bundle.getLong("mStartDate");
                java.text.DateFormat df2 = DateFormat.getMediumDateFormat(App.getAppContext());
                String dateString2 = df2.format(dateVal2);
                b.e.d dateLabel2 = new b.e.d(0, 3, AppUtils.getStringResource(R.string.balanceDate) + ": " + dateString2);
                sheet.a(dateLabel2);

                // Rows 0, 2 and 3 hold the title and the two dates. Each filter below adds one
                // row, then row += 2 leaves a blank row before the header. With no filters the
                // header is at row 5; with client, project and task it is at row 8 and data starts
                // at row 9.
                int row = 3;
                /** indentation of type 2 and type 3 rows */
                int codeSpace = 2;
                int projectSpace = 3;

                e clr_ok = e.M;
                e clr_locked = e.N;
                e clr_labor = e.c;

                /** client name */
                if (bundle.getLong("clientId") != 0) {
                    row++;
                    String clientName = AppUtils.getStringResource(R.string.client) + ": " + bundle.getString("clientName");
                    b.e.d headerLabel = new b.e.d(0, row, clientName);
                    sheet.a(headerLabel);
                    // With a client filter, project rows (type 2) take the ok colour instead of
                    // the locked one, and both indents shrink by two.
                    clr_locked = clr_ok;
                    codeSpace = 0;
                    projectSpace = 1;
                }

                /** project name */
                if (bundle.getLong("projectId") != 0) {
                    row++;
                    String projectName = AppUtils.getStringResource(R.string.project) + ": " + bundle.getString("projectName");
                    b.e.d headerLabel = new b.e.d(0, row, projectName);
                    sheet.a(headerLabel);
                    // This must stay after the client block: a project filter zeroes task
                    // indentation whether or not the client block set it to 1.
                    projectSpace = 0;
                }

                /** task name */
                if (bundle.getLong("taskId") != 0) {
                    row++;
                    String taskName = AppUtils.getStringResource(R.string.task) + ": " + bundle.getString("taskName");
                    b.e.d headerLabel = new b.e.d(0, row, taskName);
                    sheet.a(headerLabel);
                }

                row += 2;

                /** header style */
                final j headerFont = new j(j.b_6, 10, j.g);
                final i headerFormat = new i(headerFont);
                headerFormat.a(b.c.b_2.b, b.c.c.c);
                headerFormat.c(true);
                headerFormat.b(b.c.a_2.c);
                headerFormat.b(p.b);
                sheet.b(0, 37);
                sheet.b(1, 16);
                sheet.b(2, 16);
                sheet.b(3, 16);

                b.e.d headerLabel = new b.e.d(0, row, AppUtils.getStringResource(R.string.job), headerFormat);
                sheet.a(headerLabel);
                headerLabel = new b.e.d(1, row, AppUtils.getStringResource(R.string.billed), headerFormat);
                sheet.a(headerLabel);
                headerLabel = new b.e.d(2, row, AppUtils.getStringResource(R.string.paid), headerFormat);
                sheet.a(headerLabel);
                headerLabel = new b.e.d(3, row, AppUtils.getStringResource(R.string.balance), headerFormat);
                sheet.a(headerLabel);
                row++;

                long totalDurationBilled = 0;
                long totalDurationPaid = 0;
                long totalDurationBalances = 0;
                int itemsCnt = 0;
                float totalCostBilled = 0;
                float totalCostPaid = 0;
                float totalCostBalances = 0;

                /** data style */
                for (BalanceRow item : items) {
                    // The count includes skipped items, so the first two entries of the list never
                    // become data rows.
                    itemsCnt++;

                    /** first item is skipped */
                    if (itemsCnt == 1) {
                        continue;
                    }

                    /** second item holds the report totals */
                    else if (itemsCnt == 2) {
                        // Totals are copied from the second item, not summed from the rows below.
                        // With fewer than two items they stay zero.
                        totalDurationBilled = item.getBilledDuration();
                        totalCostBilled = item.getBilledCost();
                        totalDurationPaid = item.getPaidDuration();
                        totalCostPaid = item.getPaidCost();
                        totalDurationBalances = item.getBalanceDuration();
                        totalCostBalances = item.getBalanceCost();
                        continue;
                    }

                    final j dFont = new j(j.b_6, 10);

                    final j boldFont = new j(j.b_6, 10);
                    boldFont.a(e.g);

                    final i nameFormat = new i(dFont);
                    nameFormat.a(b.c.b_2.b, b.c.c.b);
                    nameFormat.c(true);
                    nameFormat.b(p.a);

                    final i durationFormat = new i(dFont);
                    durationFormat.a(b.c.b_2.b, b.c.c.b);
                    durationFormat.b(b.c.a_2.d);
                    durationFormat.b(p.b);
                    durationFormat.c(true);

                    // A row's balance cell gets the bold format only when its balance duration is
                    // negative. A negative cost with a non-negative duration keeps the plain
                    // format.
                    final i balanceDFormat = new i(boldFont);
                    balanceDFormat.a(b.c.b_2.b, b.c.c.b);
                    balanceDFormat.b(b.c.a_2.d);
                    balanceDFormat.b(p.b);
                    balanceDFormat.c(true);

                    /** row styles by item type */
                    if (item.getType() == 1) {
                        // Types other than 1, 2 and 3 get no colour or indent. Type 3 always uses
                        // the labor colour; type 2 colour and indentation depend on the filters
                        // above.
                        nameFormat.a(clr_ok);
                        durationFormat.a(clr_ok);
                    }
                    else if (item.getType() == 2) {
                        nameFormat.a(clr_locked);
                        durationFormat.a(clr_locked);
                        nameFormat.e(codeSpace);
                    }
                    else if (item.getType() == 3) {
                        nameFormat.e(projectSpace);

                        nameFormat.a(clr_labor);
                        durationFormat.a(clr_labor);
                    }

                    b.e.d label = new b.e.d(0, row, item.getName(), nameFormat);
                    sheet.a(label);
                    label = new b.e.d(
                            1,
                            row,
                            Formats.formatDuration(item.getBilledDuration()) + "\n" + AppUtils.formatCurrency(item.getBilledCost()),
                            durationFormat
                    );
                    sheet.a(label);
                    label = new b.e.d(
                            2,
                            row,
                            Formats.formatDuration(item.getPaidDuration()) + "\n" + AppUtils.formatCurrency(item.getPaidCost()),
                            durationFormat
                    );
                    sheet.a(label);

                    /** negative balance style */
                    label = new b.e.d(
                            3,
                            row,
                            Formats.formatDuration(item.getBalanceDuration()) + "\n" + AppUtils.formatCurrency(item.getBalanceCost()),
                            item.getBalanceDuration() < 0 ? balanceDFormat : durationFormat
                    );
                    sheet.a(label);

                    row++;
                }

                /** totals style */
                final j totalFont = new j(j.b_6, 10, j.g);

                final j boldTotalFont = new j(j.b_6, 10, j.g);
                boldTotalFont.a(e.g);

                final i totalFormat = new i(totalFont);
                totalFormat.b(b.c.a_2.d);
                totalFormat.b(p.b);
                totalFormat.c(true);

                // As for data rows, only a negative total duration selects the bold format.
                final i balanceTFormat = new i(boldTotalFont);
                balanceTFormat.b(b.c.a_2.d);
                balanceTFormat.b(p.b);
                balanceTFormat.c(true);

                /** total */
                b.e.d totalLabel = new b.e.d(0, row, AppUtils.getStringResource(R.string.total), totalFormat);
                sheet.a(totalLabel);
                totalLabel = new b.e.d(
                        1,
                        row,
                        Formats.formatDuration(totalDurationBilled) + "\n" + AppUtils.formatCurrency(totalCostBilled),
                        totalFormat
                );
                sheet.a(totalLabel);
                totalLabel = new b.e.d(
                        2,
                        row,
                        Formats.formatDuration(totalDurationPaid) + "\n" + AppUtils.formatCurrency(totalCostPaid),
                        totalFormat
                );
                sheet.a(totalLabel);

                /** negative balance */
                totalLabel = new b.e.d(
                        3,
                        row,
                        Formats.formatDuration(totalDurationBalances) + "\n" + AppUtils.formatCurrency(totalCostBalances),
                        totalDurationBalances < 0 ? balanceTFormat : totalFormat
                );
                sheet.a(totalLabel);

                /** powered-by footer */
                final j fontFt = new j(j.b_6, 10, j.f, false,
                o.a, e.ac);
                final i formatFt = new i(fontFt);

                // row still points at the totals row, so the footer sits three empty rows below
                // it.
                b.e.d ftLabel = new b.e.d(
                        0,
                        row + 4,
                        AppUtils.getStringResource(R.string.poweredBy) + " " + AppUtils.getStringResource(R.string.app_name) + " - "
                                + AppUtils.getStringResource(R.string.app_description),
                        formatFt);
                sheet.a(ftLabel);
            } catch (bu rowsExceededException) {
                rowsExceededException.printStackTrace();
            } catch (b.e.n writeException) {
                writeException.printStackTrace();
            }
            // Reached whether or not the cell block threw one of its two caught types. Any other
            // exception skips both calls.
            workbook.c();
            try {
                workbook.b();
            } catch (b.e.n writeException) {
                writeException.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return docFile;
    }
}
