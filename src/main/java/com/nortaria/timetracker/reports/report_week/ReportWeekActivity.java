/*
 * Shows one week of logged job time as a list, with a column per day and a row per job. The
 * activity keeps every query setting, including the week start under mStartDate, in a
 * SettingsBundle and passes its bundle to loader 0, whose loader fetches the rows through
 * ReportWeekTable. When loading finishes, onLoadFinished builds a title, a header and a totals
 * row, appends the loaded rows, sums the type 1 rows into the totals and hands the list to
 * ReportWeekAdapter. Picking a date or returning from TuningActivity replaces settings and
 * restarts the loader. The bundle is saved and restored across recreation, and on a restore the
 * loader is started from the restored bundle.
 */
package com.nortaria.timetracker.reports.report_week;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.DatePicker;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.DatePickerFragment;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.reports.report_jobs.JobRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ReportWeekActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, LoaderManager.LoaderCallbacks<List<JobRow>> {

    /**
     * Holds the list last built by onLoadFinished, which is also the list the adapter shows.
     */
    ArrayList<JobRow> rows;
    private ReportWeekAdapter adapter;
    /**
     * Every loader argument and every planning value the adapter shows is read from this bundle.
     */
    private SettingsBundle settings;

    @Override
    public Loader<List<JobRow>> onCreateLoader(int id, Bundle args) {
        // args is the bundle given to initLoader or restartLoader, so each new loader queries with
        // the settings current at that call.
        return new ReportWeekLoader(this, args);
    }

    @Override
    public void onLoaderReset(Loader<List<JobRow>> loader) {
        // Clears the list so the adapter keeps no rows from a loader that is being discarded.
        if (adapter != null) {
            adapter.setItems(new ArrayList<JobRow>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<JobRow>> loader, List<JobRow> data) {

        // A new list is built on each load, so rows from an earlier week never stay behind.
        rows = new ArrayList<>();
        rows.add(new JobRow("title", 0, 0, 4, 0, false));

        // The planning must be set before setItems. The adapter's title row formats its date range
        // from planning.getId(), which is also the start date that the header, totals and job rows
        // read.
        adapter.setPlanning(new PlanningInfo(
                settings.getLong("clientId"),
                settings.getLong("projectId"),
                settings.getLong("taskId"),
                0,
                0,
                settings.getString("clientName"),
                settings.getString("projectName"),
                settings.getString("taskName"),
                settings.getLong("mStartDate")));

        // The header must come right after the title and right before the totals row, because the
        // adapter's header binding reads the row at the next position.
        JobRow header = new JobRow("header", 0, 0, 6, 0, false);
        rows.add(header);

        JobRow totals = new JobRow("totals", 0, 0, 5, 0, false);
        rows.add(totals);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(settings.getLong("mStartDate"));
        // Totals are keyed by the start-of-day millis of each day, the same keys bindTotals looks
        // up, so a duration stored under any other time of day would not be shown.
        calendar.setTimeInMillis(AppUtils.startOfDay(calendar).getTimeInMillis());

        // a zero total for each of the seven days
        totals.getExtras().put(calendar.getTimeInMillis(), Long.valueOf(0));
        calendar.add(Calendar.DATE, 1);
        totals.getExtras().put(calendar.getTimeInMillis(), Long.valueOf(0));
        calendar.add(Calendar.DATE, 1);
        totals.getExtras().put(calendar.getTimeInMillis(), Long.valueOf(0));
        calendar.add(Calendar.DATE, 1);
        totals.getExtras().put(calendar.getTimeInMillis(), Long.valueOf(0));
        calendar.add(Calendar.DATE, 1);
        totals.getExtras().put(calendar.getTimeInMillis(), Long.valueOf(0));
        calendar.add(Calendar.DATE, 1);
        totals.getExtras().put(calendar.getTimeInMillis(), Long.valueOf(0));
        calendar.add(Calendar.DATE, 1);
        totals.getExtras().put(calendar.getTimeInMillis(), Long.valueOf(0));

        // A null result still shows the title, the header and a totals row of seven zeros.
        if (data != null) {
            for (JobRow row : data) {
                rows.add(row);
                // only rows of type 1 are summed into the totals
                if (row.getType() == 1) {
                    for (Long day : row.getExtras().keySet()) {
                        // A day key outside the seven seeded days is added as a new entry rather
                        // than dropped. Example: two type 1 rows holding 3600000 and 1800000 for
                        // the first day give that day a total of 5400000.
                        if (totals.getExtras().get(day) == null) {
                            totals.getExtras().put(day, row.getExtras().get(day));
                        } else {
                            totals.getExtras().put(day, totals.getExtras().get(day) + row.getExtras().get(day));
                        }
                    }
                }
            }
        }

        if (adapter != null) {
            adapter.setItems(rows);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other code, such as a cancelled tuning screen, leave the settings as
        // they are.
        if (resultCode == RESULT_OK) {
            // Request code 3 matches the startActivityForResult call for the tune action.
            if (requestCode == 3) {
                settings.setBundle(data.getBundleExtra("tuning"));
                // The whole bundle is replaced by the one TuningActivity returns, and
                // restartLoader is used so that the new arguments take effect instead of the old
                // loader's cached data.
                getSupportLoaderManager().restartLoader(0, settings.getBundle(), this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_week);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(AppUtils.getStringResource(R.string.reportWeek));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv);

        // LinearLayoutManager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        // adapter
        adapter = new ReportWeekAdapter();
        recyclerView.setAdapter(adapter);

        // settings starts empty on every creation; after recreation onRestoreInstanceState fills
        // it before the loader starts.
        settings = new SettingsBundle();
        settings.putString("title", AppUtils.getStringResource(R.string.reportWeek));

        // Only a fresh start defaults to the current week, because a recreated activity starts its
        // loader in onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            Calendar today = Calendar.getInstance();
            settings.putLong("mStartDate", AppUtils.startOfWeek(today.getTimeInMillis()));
            getSupportLoaderManager().initLoader(0, settings.getBundle(), this);
        }

        // On screens whose large_layout resource is false the activity is forced into landscape.
        if (!getResources().getBoolean(R.bool.large_layout)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tune_date_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The calendar starts at the current time, and only the date fields are replaced;
        // startOfWeek then snaps the picked day to the start of its week. monthOfYear is
        // zero-based like Calendar.MONTH, so it is used unchanged.
        GregorianCalendar greg = new GregorianCalendar();
        greg.set(Calendar.YEAR, year);
        greg.set(Calendar.MONTH, monthOfYear);
        greg.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        settings.putLong("mStartDate", AppUtils.startOfWeek(greg.getTimeInMillis()));
        getSupportLoaderManager().restartLoader(0, settings.getBundle(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_tune) {

            Intent intent = new Intent(this, TuningActivity.class);
            intent.putExtra("tuning", settings.getBundle());

            // The tuning screen is started only if an activity resolves for the intent; a failure
            // is logged and not rethrown.
            try {
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            } catch (Exception e) {
                AppUtils.logError("ReportWeekActivity.onOptionsItemSelected", e);
            }

        } else if (id == R.id.action_week) {
            // chosenDay opens the picker on the shown week, or on the current week when mStartDate
            // is zero.
            long current = AppUtils.startOfWeek(Calendar.getInstance().getTimeInMillis());
            long chosenDay = current;
            if (settings.getLong("mStartDate") != 0) {
                chosenDay = AppUtils.startOfWeek(settings.getLong("mStartDate"));
            }

            DatePickerFragment dialog = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putLong("mDate", chosenDay);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "start date picker");
        }
        // The tune and week actions also fall through to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same "tuning" key that onSaveInstanceState writes.
        settings.setBundle(savedInstanceState.getBundle("tuning"));
        // initLoader reuses an existing loader 0 and its data when there is one, and ignores these
        // args in that case.
        getSupportLoaderManager().initLoader(0, settings.getBundle(), this);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle("tuning", settings.getBundle());
        super.onSaveInstanceState(outState);
    }

    public static class ReportWeekLoader extends ListLoader<List<JobRow>> {
        Bundle args;

        public ReportWeekLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<JobRow> createList() {
            // The query receives the activity's settings bundle, including mStartDate, as its
            // arguments.
            return new ReportWeekTable().getAllRecords(0, 0L, args);
        }
    }

}
