/*
 * Shows a jobs report in a list and exports it as an Excel file to share or open. The toolbar
 * period spinner, the tuning screen (request 3) and the custom range dialog each restart loader 0
 * with the tuning bundle. JobsLoader reads by-job or by-date rows from JobReportTable, and
 * onLoadFinished prepends title and totals rows before handing the list to JobsReportAdapter. The
 * export button and preview item share permission request 100 and ExportTask, with exportMode
 * choosing share or view. The restoring flag makes the first spinner callback after menu creation
 * keep the stored period instead of the spinner position.
 */
package com.nortaria.timetracker.reports.report_jobs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.AppUtils.DateRangeDialog;
import com.nortaria.timetracker.nortaria.FragmentCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.nortaria.timetracker.nortaria.AppUtils.getIntPref;
import static com.nortaria.timetracker.nortaria.AppUtils.getLongPref;
import static com.nortaria.timetracker.nortaria.AppUtils.getPeriodNames;
import static com.nortaria.timetracker.nortaria.AppUtils.getStringResource;
import static com.nortaria.timetracker.nortaria.AppUtils.logError;
import static com.nortaria.timetracker.nortaria.AppUtils.periodLabel;
import static com.nortaria.timetracker.nortaria.AppUtils.putIntPref;
import static com.nortaria.timetracker.nortaria.AppUtils.putLongPref;
import static com.nortaria.timetracker.nortaria.AppUtils.shareFile;
import static com.nortaria.timetracker.nortaria.AppUtils.showSimpleDialog;

public class ReportJobsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<JobRow>>, FragmentCallback {
    private SettingsBundle tuning;
    /**
     * Last list given to the adapter, title and totals rows included; it stays null until the
     * first load finishes.
     */
    ArrayList<JobRow> jobs;
    private JobsReportAdapter adapter;
    /**
     * Set at menu creation and after a custom range is picked; while set, the next spinner
     * callback keeps filterPeriod rather than taking the spinner position and never opens the
     * range dialog, then clears it.
     */
    private boolean restoring;
    /**
     * Index into the period names shown by the spinner; 9 is the entry that opens the custom range
     * dialog.
     */
    private int filterPeriod;
    /**
     * Custom range bounds in milliseconds, from preferences or saved state; they are copied into
     * the tuning bundle on every spinner selection.
     */
    private long periodStart, periodEnd;
    /**
     * Read by ExportTask only after the file is written, so the mode in force at that moment
     * decides between sharing and viewing.
     */
    private int exportMode = 1 ;        //1 export, 2 view

    @Override
    public Loader<List<JobRow>> onCreateLoader(int id, Bundle args) {
        // args is the tuning bundle passed to restartLoader; the loader reads byDates from it.
        return new JobsLoader(this, args);
    }

    @Override
    public void onLoaderReset(Loader<List<JobRow>> loader) {
        // Empties the list so the adapter keeps no rows from a loader that is going away.
        if (adapter != null) {
            adapter.setItems(new ArrayList<JobRow>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<JobRow>> loader, List<JobRow> reportJobs) {
        // Each result builds a fresh list: title row (type 4) first, totals row (type 5) second,
        // then the loaded rows in the loader's order.
        jobs = new ArrayList<JobRow>();
        jobs.add(new JobRow("title",0, 0, 4, 0, false));

        // The header selection comes from the tuning bundle's client, project and task ids and
        // names, not from the loaded rows.
        adapter.setSelection(new PlanningInfo(
                tuning.getLong("clientId"),
                tuning.getLong("projectId"),
                tuning.getLong("taskId"),
                0,  0,
                tuning.getString("clientName"),
                tuning.getString("projectName"),
                tuning.getString("taskName"),
                0));

        JobRow total = new JobRow("totals", 0, 0, 5, 0, false);
        jobs.add(total);

        // Totals go into the totals row already in the list, so it shows the sums without being
        // added again.
        float totalAmount = 0;
        long totalDuration = 0;
        if (reportJobs != null) {
            for (JobRow job : reportJobs) {
                jobs.add(job);
                // By job, only visible type 3 rows count; by dates, only type 1 rows count, hidden
                // or not. Example by job: visible type 3 rows with durations 2 and 3 plus a hidden
                // one with 1 give a total duration of 5.
                if (tuning.getInt("byDates") == 0) {
                    if (job.getType() == 3 && !job.isHidden()) {
                        totalAmount += job.getAmount();
                        totalDuration += job.getDuration();
                    }
                }
                else {
                    if (job.getType() == 1) {
                        totalAmount += job.getAmount();
                        totalDuration += job.getDuration();
                    }
                }
            }
        }
        total.setAmount(totalAmount);
        total.setDuration(totalDuration);
        if (adapter != null) {
            adapter.setItems(jobs);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves the tuning as it was.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 3) {
            // The tuning screen returns the whole edited bundle, which replaces the current one
            // before the report reloads with it.
            tuning.setBundle(data.getBundleExtra("tuning"));
            getSupportLoaderManager().restartLoader(0, tuning.getBundle(), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_jobs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView rvJobs = (RecyclerView) findViewById(R.id.rv);
        rvJobs.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Created here, before the menu spinner can start the loader, because onLoadFinished calls
        // the adapter directly.
        adapter = new JobsReportAdapter();
        rvJobs.setAdapter(adapter);

        FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportMode = 1;     //EXPORT
                // Below Android 6.0 the storage permission is granted at install, so export runs
                // at once; otherwise a missing grant goes through request 100 and
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    new ExportTask().execute(jobs);
                }
            }
        });

        // The tuning bundle carries the report options to the loader, the tuning screen, the
        // exporter and the range dialog.
        tuning = new SettingsBundle();
        tuning.putString("title",getStringResource(R.string.reportJobs));
        tuning.putInt("showDescriptionsValue", 10);

        // byDates is put only when the caller asks for it; the loader treats a missing key as the
        // by-job report.
        if (getIntent().getBooleanExtra("byDates", false)) {
            tuning.putInt("byDates", 1);
            setTitle(getStringResource(R.string.reportJobsDates));
        }
        else {
            setTitle(getStringResource(R.string.reportJobs));
        }

        // Stored preferences give the starting period; saved instance state, when present,
        // overrides them.
        filterPeriod = getIntPref("ReportsPeriod");
        periodStart = getLongPref("ReportsPeriodStart");
        periodEnd = getLongPref("ReportsPeriodEnd");

        if (savedInstanceState != null) {
            filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built after onCreate, so the spinner callback caused by setSelection below
        // is a restore that keeps the stored period.
        restoring = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.report_menu, menu);
        MenuItem item = menu.findItem(R.id.action_preview);
        if (item != null) {
            item.setVisible(true);
        }

        View view = menu.findItem(R.id.nortaria_filter).getActionView();
        if (view instanceof SpinnerPlus) {
            final SpinnerPlus spinner = (SpinnerPlus) view;
            ArrayList<String> items = getPeriodNames();
            SpinAdapterPlus adapter = new SpinAdapterPlus(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, items);
            spinner.setAdapter(adapter);

            final ReportJobsActivity callback = this;
            spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // On restore the stored period wins; on a user pick the position becomes the
                    // new period, which is then written to preferences.
                    if (restoring) {
                        tuning.putInt("filter", filterPeriod);
                    } else {
                        tuning.putInt("filter", position);
                        filterPeriod = position;
                    }
                    putIntPref("ReportsPeriod", filterPeriod);
                    tuning.putLong("filterPeriodStart", periodStart);
                    tuning.putLong("filterPeriodEnd", periodEnd);
                    // Picking position 9 opens the range dialog instead of loading, and the load
                    // comes later from onFragmentCallback; on restore the stored range is used
                    // directly.
                    if (filterPeriod == 9 && !restoring) {
                        DateRangeDialog dialog = new DateRangeDialog();
                        dialog.setListener(callback);
                        dialog.setUseFragmentHost(false);
                        dialog.setSavedState(tuning.getBundle());
                        dialog.setStartMillis(periodStart);
                        dialog.setEndMillis(periodEnd);
                        dialog.setSpinner(spinner);
                        dialog.show(getSupportFragmentManager(), "CustomPeriod");
                    } else {
                        getSupportLoaderManager().restartLoader(0, tuning.getBundle(), callback);
                    }
                    // Cleared only after the branch above, so a restore never opens the dialog.
                    if (restoring) {
                        restoring = false;      //restoring - already set
                    }

                    // Lets the spinner's adapter show the current custom range.
                    SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                    if (adapter != null) {
                        adapter.setRange(periodStart, periodEnd);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Selecting the stored period fires the listener with restoring still true, which
            // starts the first load.
            if (restoring) {
                spinner.setSelection(filterPeriod);
            }
            return super.onCreateOptionsMenu(menu);
        }
        // When the filter view is not a SpinnerPlus no listener is set, so nothing here starts the
        // loader.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }else if (id == R.id.action_tune) {
            Intent intent = new Intent(this, TuningActivity.class);
            // The tuning screen is asked to show description and hour options; its result returns
            // through onActivityResult with request 3.
            tuning.putInt("showDescriptions", 1);
            tuning.putInt("showHours", 1);
            intent.putExtra("tuning", tuning.getBundle());
            try {
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            }
            catch (Exception e) {
                logError("ReportJobsActivity.onOptionsItemSelected", e);
            }
        }
        else if (id == R.id.action_preview) {
            exportMode = 2;     //VIEW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } else {
                new ExportTask().execute(jobs);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
        if (requestCode == 100) {
            // Permission request 100 comes from both the export button and the preview item;
            // exportMode decides which result follows. grantResults is empty when the request is
            // cancelled, which counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ExportTask().execute(jobs);
            } else {
                showSimpleDialog(this, "", getStringResource(R.string.message_permissionExternal));
            }
        }
    }

    /*  Filter */
    @Override
    public void onFragmentCallback(android.support.v4.app.DialogFragment fragment) {
        // Called by the range dialog after the user confirms a range.
        DateRangeDialog dialog = (DateRangeDialog) fragment;
        if (dialog == null) {
            return;
        }
        long start = dialog.getStartMillis();
        long finish = dialog.getEndMillis();
        Bundle data = dialog.getSavedState();
        // A zero bound or missing saved state means no usable range, and the report is left as it
        // was.
        if (start != 0 && finish != 0 && data != null) {
            periodStart = start;
            periodEnd = finish;
            putLongPref("ReportsPeriodStart", periodStart);
            putLongPref("ReportsPeriodEnd", periodEnd);
            // The dialog's saved copy of the tuning bundle gets the new bounds and becomes the
            // loader arguments.
            data.putLong("filterPeriodStart", periodStart);
            data.putLong("filterPeriodEnd", periodEnd);
            SpinnerPlus spinner = dialog.getSpinner();
            if (spinner != null) {
                SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                // Setting restoring before re-setting the adapter and selection means the
                // listener, when it runs, treats this as a restore: period 9 is kept and the
                // dialog does not reopen.
                restoring = true;
                spinner.setAdapter(adapter);
                spinner.setSelection(filterPeriod);
            }
            getSupportLoaderManager().restartLoader(0, data, this);
        }
    }

    /**
     * Static, so it holds no reference to the activity while loading in the background through
     * ListLoader.
     */
    public static class JobsLoader extends ListLoader<List<JobRow>> {
        Bundle arguments;
        public JobsLoader(Context context, Bundle args) {
            super(context);
            arguments = args;
        }
        @Override
        protected List<JobRow> createList() {
            int byDates = 0;
            // A missing byDates key leaves the by-job report.
            if (arguments.containsKey("byDates")) {
                byDates = arguments.getInt("byDates");
            }
            if (byDates == 1) {
                return new JobReportTable().getRecordsByDate(0, 0, arguments);
            }
            else {
                return new JobReportTable().getAllRecords(0, 0, arguments);
            }
        }
    }

    /**
     * Writes the row list to an Excel file off the main thread, then on the main thread shares or
     * opens it according to exportMode.
     */
    class ExportTask extends AsyncTask<ArrayList<JobRow>, Integer, File> {
        protected File doInBackground(ArrayList<JobRow>[] jobs) {
            // jobs is null before the first load finishes; returning null then leads to the
            // failure toast.
            if (jobs[0] == null) {
                return null;
            }
            JobsReportExporter exporter = new JobsReportExporter(tuning);
            return exporter.exportToExcel(jobs[0]);
        }
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            // No file was made (no rows yet, or the file could not be written): say so.
            if (file == null) {
                Toast.makeText(App.getAppContext(), getStringResource(R.string.reports_export_failed), Toast.LENGTH_LONG).show();
            }
            else if (exportMode == 1) {
                //EXPORT
                int period = tuning.getInt("filter");
                // The share subject names the selected period, built from the filter index and the
                // range stored in the tuning bundle.
                Bundle data = tuning.getBundle();
                String prefix = getStringResource(R.string.period);
                String periodString = periodLabel(period, prefix, data);
                shareFile(ReportJobsActivity.this, file, getStringResource(R.string.report_completion) + ", " + periodString, "application/vnd.ms-excel");
            }
            else {
                //VIEW
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file URI goes to any app that can view Excel files; with none a toast
                    // says so, and any exception while starting it is logged and shown as the
                    // export-failed toast.
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, "application/vnd.ms-excel");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Context context = App.getAppContext();
                        Toast.makeText(context, getStringResource(R.string.no_excel_view), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    logError("ReportJobsActivity.onPostExecute2", e);
                    Toast.makeText(App.getAppContext(), getStringResource(R.string.reports_export_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate rebuilt tuning from defaults, so the saved bundle replaces it here along with
        // the period values.
        filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
        periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
        periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        tuning.setBundle(savedInstanceState.getBundle("tuning"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("filterPeriod", filterPeriod);
        savedInstanceState.putLong("filterPeriodStart", periodStart);
        savedInstanceState.putLong("filterPeriodEnd", periodEnd);
        // The whole tuning bundle is saved so options from the tuning screen and the chosen period
        // survive recreation.
        savedInstanceState.putBundle("tuning", tuning.getBundle());
        super.onSaveInstanceState(savedInstanceState);
    }


}
