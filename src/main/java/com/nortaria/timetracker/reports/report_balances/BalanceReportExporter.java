/*
 * Writes the balance report as an .xls workbook in the app's external cache directory using the
 * JExcel API. exportToFile lays out one sheet from top to bottom: a title, the report and balance
 * dates, optional client, project and task filter lines from the settings bundle, a bold column
 * header, one row per balance item, a bold total row and a footer. The filters read from the
 * bundle also change the colour and indentation given to project rows and task rows. The first
 * list item is skipped and the second supplies the totals, so callers must order the list that
 * way.
 */
package com.nortaria.timetracker.reports.report_balances;

import android.os.StrictMode;
import android.text.format.DateFormat;

import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.biff.RowsExceededException;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableWorkbook;
import jxl.WorkbookSettings;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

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

    /**
     * Supplies the balance start date and the ids and names of the client, project and task
     * filters. An id of 0 means that filter is off.
     */
    private SettingsBundle bundle;

    public BalanceReportExporter(SettingsBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns null for a null list, or when the file could not be made or written. The two
     * cell-writing exceptions are printed, not rethrown.
     */
    public File exportToFile (ArrayList<BalanceRow> items) {
        // Only a null list is refused. An empty or one-item list still produces a sheet with
        // header, zero totals and footer, because the loop below then never reaches a data row.
        if (items == null) {
            return null;
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // The builder has no detections enabled, so the installed VM policy replaces whatever VM
        // policy the process had before.
        StrictMode.setVmPolicy(builder.build());

        // The name is the localised report name with surrounding spaces trimmed, so "Balances "
        // gives "Balances.xls". Every export reuses that same name in the same directory.
        String docName = AppUtils.getStringResource(R.string.reportBalances).trim() + ".xls";
        File docFile = new File(App.getAppContext().getExternalCacheDir(), docName);
        WorkbookSettings ws = new WorkbookSettings();
        // The workbook locale follows the currency locale and falls back to US English when the
        // currency has none.
        if (new CurrencyInfo().getLocale() != null) {
            ws.setLocale(new CurrencyInfo().getLocale());
        } else {
            ws.setLocale(new Locale("en", "US"));
        }

        try
        {
            // Creating the workbook is where the file is opened. An IOException from here skips
            // the sheet entirely and ends in the null return below.
            final WritableWorkbook workbook = Workbook.createWorkbook(docFile, ws);
            // The sheet is named after the app and placed at index 0, the first tab.
            final WritableSheet sheet = workbook.createSheet(AppUtils.getStringResource(R.string.app_name), 0);

            try {
                /** report title style */
                final WritableFont titleFont = new WritableFont(WritableFont.ARIAL, 16);
                final WritableCellFormat titleFormat = new WritableCellFormat(titleFont);
                titleFormat.setWrap(true);
                // The title takes cell (0,0). Row 1 is left blank, and the report and balance
                // dates fill rows 2 and 3 (rows counted from 0).
                Label titleLabel = new Label(0, 0, AppUtils.getStringResource(R.string.reportBalances), titleFormat);
                sheet.addCell(titleLabel);

                /** print report date */
                long dateVal = Calendar.getInstance().getTimeInMillis();
                // The report date is today in the device's medium date format. The label below has
                // no cell format, so it uses the workbook default.
                java.text.DateFormat df = DateFormat.getMediumDateFormat(App.getAppContext());
                String dateString = df.format(dateVal);
                Label dateLabel = new Label(0, 2, AppUtils.getStringResource(R.string.reportDate) + ": " + dateString);
                sheet.addCell(dateLabel);

                /** print balance date */
                long balanceDateVal = bundle.getLong("mStartDate");
                java.text.DateFormat balanceDf = DateFormat.getMediumDateFormat(App.getAppContext());
                // The bundle's start date is what is printed as the balance date, in the same
                // medium format.
                String balanceDateString = balanceDf.format(balanceDateVal);
                Label balanceDateLabel = new Label(0, 3, AppUtils.getStringResource(R.string.balanceDate) + ": " + balanceDateString);
                sheet.addCell(balanceDateLabel);

                // row tracks the last row written, and each filter line below advances it before
                // writing. With no filters the header lands on row 5, and with a client filter
                // alone on row 6.
                int row = 3;
                /** indentation of type 2 and type 3 rows */
                int projectIndent = 2;
                int taskIndent = 3;

                Colour clientColour = Colour.LIGHT_GREEN;
                Colour projectColour = Colour.VERY_LIGHT_YELLOW;
                Colour taskColour = Colour.WHITE;

                /** client name */
                if (bundle.getLong("clientId") != 0) {
                    row++;
                    String clientName = AppUtils.getStringResource(R.string.client) + ": " + bundle.getString("clientName");
                    Label headerLabel = new Label(0, row, clientName);
                    sheet.addCell(headerLabel);
                    // With a client filter, project rows (type 2) take the client colour instead of
                    // their own, and both indents shrink by two.
                    projectColour = clientColour;
                    projectIndent = 0;
                    taskIndent = 1;
                }

                /** project name */
                if (bundle.getLong("projectId") != 0) {
                    // A project filter removes task indentation. projectIndent keeps any value set
                    // by the client filter, so client and project filters together give 0 and 0.
                    row++;
                    String projectName = AppUtils.getStringResource(R.string.project) + ": " + bundle.getString("projectName");
                    Label headerLabel = new Label(0, row, projectName);
                    sheet.addCell(headerLabel);
                    taskIndent = 0;
                }

                /** task name */
                if (bundle.getLong("taskId") != 0) {
                    // The task filter adds a heading line only and changes no colour or indent.
                    row++;
                    String taskName = AppUtils.getStringResource(R.string.task) + ": " + bundle.getString("taskName");
                    Label headerLabel = new Label(0, row, taskName);
                    sheet.addCell(headerLabel);
                }

                // Leaves one blank row between the last filter line and the column header.
                row += 2;

                /** header style */
                final WritableFont headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
                final WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
                headerFormat.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
                headerFormat.setWrap(true);
                headerFormat.setAlignment(Alignment.CENTRE);
                headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                // JExcel widths are in characters: 37 for the job name column and 16 for each of
                // the three figure columns.
                sheet.setColumnView(0, 37);
                sheet.setColumnView(1, 16);
                sheet.setColumnView(2, 16);
                sheet.setColumnView(3, 16);

                // Columns are job, billed, paid and balance. Each figure column later holds a
                // duration and an amount.
                Label headerLabel = new Label(0, row, AppUtils.getStringResource(R.string.job), headerFormat);
                sheet.addCell(headerLabel);
                headerLabel = new Label(1, row, AppUtils.getStringResource(R.string.billed), headerFormat);
                sheet.addCell(headerLabel);
                headerLabel = new Label(2, row, AppUtils.getStringResource(R.string.paid), headerFormat);
                sheet.addCell(headerLabel);
                headerLabel = new Label(3, row, AppUtils.getStringResource(R.string.balance), headerFormat);
                sheet.addCell(headerLabel);
                row++;

                // Totals are not summed from the rows but copied from the second item, so the
                // total row shows whatever that item holds.
                long totalDurationBilled = 0;
                long totalDurationPaid = 0;
                long totalDurationBalances = 0;
                int itemsCnt = 0;
                float totalCostBilled = 0;
                float totalCostPaid = 0;
                float totalCostBalances = 0;

                /** data style */
                for (BalanceRow item : items) {
                    // itemsCnt counts every item, including the two that produce no sheet row, so
                    // the third item is the first one written.
                    itemsCnt++;

                    /** first item is skipped */
                    if (itemsCnt == 1) {
                        continue;
                    }

                    /** second item holds the report totals */
                    else if (itemsCnt == 2) {
                        totalDurationBilled = item.getBilledHours();
                        totalCostBilled = item.getBilledAmount();
                        totalDurationPaid = item.getPaidHours();
                        totalCostPaid = item.getPaidAmount();
                        totalDurationBalances = item.getHoursRemaining();
                        totalCostBalances = item.getAmountRemaining();
                        continue;
                    }

                    // Fonts and formats are built new for each row, so the background and
                    // indentation set by level below affect only this row's cells.
                    final WritableFont dFont = new WritableFont(WritableFont.ARIAL, 10);

                    final WritableFont boldFont = new WritableFont(WritableFont.ARIAL, 10);
                    // Same face and size as the normal data font but red. It is used only for a
                    // negative balance cell.
                    boldFont.setColour(Colour.RED);

                    final WritableCellFormat nameFormat = new WritableCellFormat(dFont);
                    nameFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
                    nameFormat.setWrap(true);
                    nameFormat.setVerticalAlignment(VerticalAlignment.TOP);

                    final WritableCellFormat durationFormat = new WritableCellFormat(dFont);
                    durationFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
                    durationFormat.setAlignment(Alignment.RIGHT);
                    durationFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                    durationFormat.setWrap(true);

                    final WritableCellFormat balanceDFormat = new WritableCellFormat(boldFont);
                    balanceDFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
                    balanceDFormat.setAlignment(Alignment.RIGHT);
                    balanceDFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                    balanceDFormat.setWrap(true);

                    /** row styles by item type */
                    if (item.getLevel() == 1) {
                        // Types other than 1, 2 and 3 get no colour or indent. Type 3 always uses
                        // the task colour; type 2 colour and indentation depend on the filters
                        // above.
                        nameFormat.setBackground(clientColour);
                        durationFormat.setBackground(clientColour);
                    }
                    else if (item.getLevel() == 2) {
                        nameFormat.setBackground(projectColour);
                        durationFormat.setBackground(projectColour);
                        nameFormat.setIndentation(projectIndent);
                    }
                    else if (item.getLevel() == 3) {
                        nameFormat.setIndentation(taskIndent);

                        nameFormat.setBackground(taskColour);
                        durationFormat.setBackground(taskColour);
                    }

                    // Each figure cell below holds two lines, the duration and then the amount,
                    // joined by a newline. The wrap setting on its format displays them on
                    // separate lines.
                    Label label = new Label(0, row, item.getName(), nameFormat);
                    sheet.addCell(label);
                    label = new Label(
                            1,
                            row,
                            Formats.formatDuration(item.getBilledHours()) + "\n" + AppUtils.formatCurrency(item.getBilledAmount()),
                            durationFormat
                    );
                    sheet.addCell(label);
                    label = new Label(
                            2,
                            row,
                            Formats.formatDuration(item.getPaidHours()) + "\n" + AppUtils.formatCurrency(item.getPaidAmount()),
                            durationFormat
                    );
                    sheet.addCell(label);

                    /** negative balance style */
                    label = new Label(
                            3,
                            row,
                            Formats.formatDuration(item.getHoursRemaining()) + "\n" + AppUtils.formatCurrency(item.getAmountRemaining()),
                            item.getHoursRemaining() < 0 ? balanceDFormat : durationFormat
                    );
                    // The balance turns red only when remaining hours are below zero. A negative
                    // amount with zero or positive hours keeps the normal format.
                    sheet.addCell(label);

                    // Each written item takes exactly one row, so the total row follows the last
                    // data row directly.
                    row++;
                }

                /** totals style */
                final WritableFont totalFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);

                final WritableFont boldTotalFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
                boldTotalFont.setColour(Colour.RED);

                // Unlike the header and data cells, total cells get no border.
                final WritableCellFormat totalFormat = new WritableCellFormat(totalFont);
                totalFormat.setAlignment(Alignment.RIGHT);
                totalFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                totalFormat.setWrap(true);

                final WritableCellFormat balanceTFormat = new WritableCellFormat(boldTotalFont);
                balanceTFormat.setAlignment(Alignment.RIGHT);
                balanceTFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                balanceTFormat.setWrap(true);

                /** total */
                Label totalLabel = new Label(0, row, AppUtils.getStringResource(R.string.total), totalFormat);
                // With a list of two items or fewer, no data rows are written and this total row
                // sits right under the header.
                sheet.addCell(totalLabel);
                totalLabel = new Label(
                        1,
                        row,
                        Formats.formatDuration(totalDurationBilled) + "\n" + AppUtils.formatCurrency(totalCostBilled),
                        totalFormat
                );
                sheet.addCell(totalLabel);
                totalLabel = new Label(
                        2,
                        row,
                        Formats.formatDuration(totalDurationPaid) + "\n" + AppUtils.formatCurrency(totalCostPaid),
                        totalFormat
                );
                sheet.addCell(totalLabel);

                /** negative balance */
                totalLabel = new Label(
                        3,
                        row,
                        Formats.formatDuration(totalDurationBalances) + "\n" + AppUtils.formatCurrency(totalCostBalances),
                        totalDurationBalances < 0 ? balanceTFormat : totalFormat
                );
                // Same rule as for data rows: the total balance is red only when the total
                // remaining hours are negative.
                sheet.addCell(totalLabel);

                /** powered-by footer */
                final WritableFont fontFt = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,
                UnderlineStyle.NO_UNDERLINE, Colour.DARK_GREEN);
                final WritableCellFormat formatFt = new WritableCellFormat(fontFt);

                // The footer goes four rows below the totals, which leaves three blank rows
                // between them.
                Label ftLabel = new Label(
                        0,
                        row + 4,
                        AppUtils.getStringResource(R.string.poweredBy) + " " + AppUtils.getStringResource(R.string.app_name) + " - "
                                + AppUtils.getStringResource(R.string.app_description),
                        formatFt);
                sheet.addCell(ftLabel);
            } catch (RowsExceededException rowsExceededException) {
                // Only these two JExcel exceptions are caught here. Cells added before the failure
                // stay in the sheet, and it is still written below.
                rowsExceededException.printStackTrace();
            } catch (WriteException writeException) {
                writeException.printStackTrace();
            }
            // Reached whether or not the cell block threw one of its two caught types. Any other
            // exception skips both calls. close() runs even when write() fails, so the file is
            // released.
            try {
                workbook.write();
            } finally {
                try {
                    // Its own WriteException is printed and swallowed, so a failed close does not
                    // by itself lead to a null return.
                    workbook.close();
                } catch (WriteException writeException) {
                    writeException.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A file that could not be made or written is not handed out.
            return null;
        }
        // The file is returned after write and close have run, including when a caught exception
        // cut the sheet short.
        return docFile;
    }
}
