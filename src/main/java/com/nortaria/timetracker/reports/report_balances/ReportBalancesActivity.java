/*
 * Shows the balance report as of a chosen day and exports it as a spreadsheet file. A loader runs
 * ReportBalanceTable off the main thread with the current filter bundle. When it finishes, the
 * activity puts a title row and a totals row before the data and hands the list to the adapter.
 * Changing the date or coming back from the tuning screen restarts the loader with the new
 * filters, which are saved and restored when the activity is recreated. Export runs in a
 * background task, after asking for write access to external storage on Android 6.0 and later,
 * then shares or opens the file according to exportMode.
 */
package com.nortaria.timetracker.reports.report_balances;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.DatePickerFragment;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ReportBalancesActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener, LoaderManager.LoaderCallbacks<List<BalanceRow>> {

    private BalanceReportAdapter adapter;
    private SettingsBundle filters;
    /**
     * Last list given to the adapter and the input to export. It stays null until the first load
     * finishes, and the export task then reports a failure.
     */
    ArrayList<BalanceRow> rows;
    /**
     * The share button sets it to 1 and the preview menu sets it to 2, each just before starting
     * an export.
     */
    private int exportMode = 1; // 1=share; 2=view

    @Override
    public android.support.v4.content.Loader<List<BalanceRow>> onCreateLoader(int i, Bundle bundle) {
        // The bundle is the filter set given to initLoader or restartLoader.
        return new BalanceLoader(this, bundle);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<BalanceRow>> loader) {
        // Clears the list so the adapter keeps no rows from a loader that has been reset.
        if (adapter != null)
            adapter.setItems(new ArrayList<BalanceRow>());
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<BalanceRow>> loader, List<BalanceRow> data) {

        // Rebuilt on every load: the title row (level 4) and totals row (level 5) come first, then
        // the loader rows in query order.
        rows = new ArrayList<>();

        rows.add(new BalanceRow("title", 0, 0.0f, 0, 0.0f,
                4, 0, false));

        adapter.setPlanningInfo(new PlanningInfo(filters.getLong("clientId"),
                filters.getLong("projectId"), filters.getLong("taskId"), 0, 0,
                filters.getString("clientName"), filters.getString("projectName"),
                filters.getString("taskName"), 0));

        long totalHoursBilled = 0, totalHoursPaid = 0;
        float totalAmountBilled = 0.0f, totalAmountPaid = 0.0f;
        // Added with zero values and filled in after the loop. The same object is already in the
        // list, so the setters update the shown row in place.
        BalanceRow totalsRow = new BalanceRow("totals", totalHoursBilled, totalAmountBilled,
                totalHoursPaid, totalAmountPaid, 5, 0, false);
        rows.add(totalsRow);

        if (data != null) {
            for (BalanceRow br: data) {
                rows.add(br);
                // Balance totals include only task level rows
                if (br.getLevel() == 3 && !br.isExcluded()) {
                    totalHoursBilled += br.getBilledHours();
                    totalAmountBilled += br.getBilledAmount();
                    totalHoursPaid += br.getPaidHours();
                    totalAmountPaid += br.getPaidAmount();
                }
            }
        }
        totalsRow.setBilledHours(totalHoursBilled);
        totalsRow.setBilledAmount(totalAmountBilled);
        totalsRow.setPaidHours(totalHoursPaid);
        totalsRow.setPaidAmount(totalAmountPaid);

        if (adapter != null)
            adapter.setItems(rows);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reload data when the filter settings are changed
        if (resultCode == RESULT_OK && requestCode == 3) {
            filters.setBundle(intent.getBundleExtra("tuning"));
            // Restarting the loader drops the current result and runs the query again with the new
            // filters.
            getSupportLoaderManager().restartLoader(0, filters.getBundle(), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_balances);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        final RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        rv.setLayoutManager(llm);
        adapter = new BalanceReportAdapter();
        rv.setAdapter(adapter);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportMode = 1;
                // On Android 6.0 and later, export waits for permission. Request code 100 is
                // answered in onRequestPermissionsResult, which starts the export once access is
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);
                        return;
                    }
                }
                new ReportExportTask().execute(rows);
            }
        });

        // Created fresh on each onCreate. After recreation, onRestoreInstanceState fills it from
        // the saved state and starts the loader, so this block runs only on a first start.
        filters = new SettingsBundle();
        filters.putString("title", AppUtils.getStringResource(R.string.reportBalances));
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            // The report defaults to the current moment; the table widens it to the end of the
            // day.
            filters.putLong("mStartDate", cal.getTimeInMillis());
            getSupportLoaderManager().initLoader(0, filters.getBundle(), this);
            String dateText = DateFormat.getDateFormat(App.getAppContext()).format(cal.getTimeInMillis());
            setTitle(dateText + ", " + AppUtils.getStringResource(R.string.reportBalances));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_menu, menu);
        MenuItem miView = menu.findItem(R.id.action_preview);
        if (miView != null)
            miView.setVisible(true);
        MenuItem miDate = menu.findItem(R.id.action_date);
        if (miDate != null)
            miDate.setVisible(true);
        // The filter item from the shared report menu is hidden on this screen.
        MenuItem miNortariaFilter = menu.findItem(R.id.nortaria_filter);
        if (miNortariaFilter != null)
            miNortariaFilter.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Starts from now and changes only the date fields, so the time of day stays. The table
        // then widens it to the end of that day.
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.YEAR, year);
        gc.set(Calendar.MONTH, month);
        gc.set(Calendar.DAY_OF_MONTH, day);
        filters.putLong("mStartDate", gc.getTimeInMillis());
        getSupportLoaderManager().restartLoader(0, filters.getBundle(), this);

        String dateText = DateFormat.getDateFormat(App.getAppContext()).format(filters.getLong("mStartDate"));
        setTitle(dateText + ", " + AppUtils.getStringResource(R.string.reportBalances));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_tune) {
            // Sends the current filters; the edited bundle comes back under the same key in
            // onActivityResult.
            Intent intent = new Intent(this, TuningActivity.class);
            intent.putExtra("tuning", filters.getBundle());
            try {
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            } catch (Exception e) {
                AppUtils.logError("ReportBalancesActivity.onOptionsItemSelected", e);
            }
        } else if (id == R.id.action_preview) {
            exportMode = 2;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            } else {
                new ReportExportTask().execute(rows);
            }
        } else if (id == R.id.action_date) {
            // Seeds the picker with the chosen date, or with now when none is set.
            Calendar cal = Calendar.getInstance();
            long date = cal.getTimeInMillis();
            if (filters.getLong("mStartDate") != 0L) {
                date = filters.getLong("mStartDate");
            }
            DatePickerFragment newFragment = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putLong("mDate", date);
            newFragment.setArguments(args);
            newFragment.show(getFragmentManager(), "start date picker");
        }
        // Reached for every item except home, including ones already handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 100 is the request code from both export entry points. A grant runs the export with
        // whatever exportMode was last set.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ReportExportTask().execute(rows);
            } else {
                AppUtils.showSimpleDialog(this, "",
                        AppUtils.getStringResource(R.string.message_permissionExternal));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Filters were saved under tuning in onSaveInstanceState. initLoader reconnects to a
        // retained loader with id 0 instead of starting a new query.
        filters.setBundle(state.getBundle("tuning"));
        getSupportLoaderManager().initLoader(0, filters.getBundle(), this);
        String dateText = DateFormat.getDateFormat(App.getAppContext()).format(filters.getLong("mStartDate"));
        setTitle(dateText + ", " + AppUtils.getStringResource(R.string.reportBalances));
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle("tuning", filters.getBundle());
        super.onSaveInstanceState(outState);
    }

    class ReportExportTask extends AsyncTask<ArrayList<BalanceRow>, Void, File> {

        @Override
        protected File doInBackground(ArrayList<BalanceRow>... bRows) {
            return buildExcelFile(bRows);
        }

        // Build an Excel file from the report rows.
        protected File buildExcelFile(ArrayList<BalanceRow>... bRows) {
            ArrayList<BalanceRow> rows = bRows[0];
            // Null when no load has finished yet; onPostExecute then shows the export failure
            // message.
            if (rows == null)
                return null;
            BalanceReportExporter exporter =
                    new BalanceReportExporter(filters);
            return exporter.exportToFile(rows);
        }

        @Override
        protected void onPostExecute(File exportFile) {
            showResult(exportFile);
        }

        protected void showResult(File exportFile) {
            super.onPostExecute(exportFile);
            // exportMode is read when the task finishes, not when it starts. No file was made (no
            // rows yet, or the file could not be written): say so.
            if (exportFile == null) {
                Toast.makeText(App.getAppContext(),
                        AppUtils.getStringResource(R.string.reports_export_failed), Toast.LENGTH_LONG).show();
            }
            else if (exportMode == 1) {
                // Share the file
                long batchDate = filters.getLong("mStartDate");
                // The same date also appears in the window title; here it goes into the share
                // subject.
                String dateText = DateFormat.getMediumDateFormat(App.getAppContext()).format(batchDate);
                AppUtils.shareFile(ReportBalancesActivity.this, exportFile,
                        AppUtils.getStringResource(R.string.reportBalances) + ", " + dateText,
                        "application/vnd.ms-excel");
            }
            else {
                // Show the file in a View mode
                try {
                    Intent intentView = new Intent(Intent.ACTION_VIEW);
                    intentView.setDataAndType(Uri.fromFile(exportFile), "application/vnd.ms-excel");
                    // Shows a message instead when no installed app can open spreadsheet files.
                    if (intentView.resolveActivity(getPackageManager()) != null) {
                        startActivity(intentView);
                    }
                    else
                    {
                        Toast.makeText(App.getAppContext(),
                                AppUtils.getStringResource(R.string.no_excel_view), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Exceptions from opening the viewer are logged and told, not rethrown.
                    AppUtils.logError("ReportBalancesActivity.onPostExecute2", e);
                    Toast.makeText(App.getAppContext(),
                            AppUtils.getStringResource(R.string.reports_export_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A static class, so the loader holds no reference to the activity; it keeps only the filter
     * bundle.
     */
    public static class BalanceLoader extends ListLoader<List<BalanceRow>> {

        Bundle arguments;

        public BalanceLoader(Context context, Bundle args) {
            super(context);
            arguments = args;
        }

        @Override
        protected List<BalanceRow> createList() {
            ReportBalanceTable et = new ReportBalanceTable();
            // limit and id are passed as 0; the filters come only from the bundle.
            return et.getAllRecords(0, 0, arguments);
        }
    }
}
