/*
 * Shows the plan-versus-fact report in a RecyclerView backed by ReportPFAAdapter, filled from
 * loader 0; ReportLoader passes the loader's bundle to ReportPFAQuery.queryRecords. Three things
 * restart that loader: the toolbar period spinner, the date range dialog callback and a result
 * from TuningActivity. onCreate starts no load itself. The fields filterPeriod, periodStart and
 * periodEnd are kept both in preferences and in the saved instance state, and are copied into the
 * shared tuning bundle before each reload. onLoadFinished puts a title row and a summary row ahead
 * of the query rows before handing the list to the adapter.
 */
package com.nortaria.timetracker.reports.report_pfa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.FragmentCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;
import com.nortaria.timetracker.reports.report_jobs.JobRow;

import java.util.ArrayList;
import java.util.List;

public class ReportPFAActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<JobRow>>,
        FragmentCallback {

    /**
     * Rebuilt on every finished load and passed to the adapter as is, so it is the same list the
     * adapter shows.
     */
    ArrayList<JobRow> reportRows;
    private ReportPFAAdapter adapter;
    /**
     * The filter.
     */
    private int filterPeriod;
    /**
     * Set to true before the spinner selection is changed from code, so that the next selection
     * event keeps the stored filterPeriod instead of taking the position, and does not open the
     * date range dialog; the listener clears it after one event.
     */
    private boolean suppressFilterEvent;
    /**
     * Custom range bounds in milliseconds, kept under the ReportsPeriodStart and ReportsPeriodEnd
     * preferences and under filterPeriodStart and filterPeriodEnd in saved state and in the tuning
     * bundle.
     */
    private long periodStart;
    private long periodEnd;
    /**
     * Хранение данных тюнинга (конфигурации).
     */
    private SettingsBundle tuning;
    /**
     * Создание объекта загрузчика данных для LoaderManager
     *
     * @param id   the id of requesting loader
     * @param args the Bundle passed while initializes or restarts lm
     * @return the loader
     */
    @Override
    public Loader<List<JobRow>> onCreateLoader(final int id, Bundle args) {
        // args is whatever bundle the restartLoader call passed, either the tuning bundle or the
        // dialog's saved state, so the query always reads its filters from it.
        return new ReportLoader(this, args);
    }

    /**
     * onFragmentCallback: called when date range dialog closes.
     */
    @Override
    public void onFragmentCallback(android.support.v4.app.DialogFragment callbackFragment) {
        // get a range dates
        final AppUtils.DateRangeDialog dialog = (AppUtils.DateRangeDialog) callbackFragment;
        // A null callbackFragment casts to null, so nothing is reloaded in that case.
        if (dialog != null) {
            long start = dialog.getStartMillis();
            long end = dialog.getEndMillis();
            final Bundle bundle = dialog.getSavedState();
            // A range with a zero bound, or a dialog without saved state, is ignored, which keeps
            // the previous range and the current report.
            if (start != 0L && end != 0L && bundle != null) {
                periodStart = start;
                periodEnd = end;
                AppUtils.putLongPref("ReportsPeriodStart", periodStart);
                AppUtils.putLongPref("ReportsPeriodEnd", periodEnd);
                // The reload below uses this bundle, so it must carry the new bounds under the
                // same keys that the spinner listener writes into tuning.
                bundle.putLong("filterPeriodStart", periodStart);
                bundle.putLong("filterPeriodEnd", periodEnd);
                SpinnerPlus spinner = dialog.getSpinner();
                if (spinner != null) {
                    SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                    // With the flag set, a selection event caused here keeps filterPeriod,
                    // restarts the loader from tuning rather than reopening the dialog, and
                    // updates the spinner adapter's range to the new bounds.
                    suppressFilterEvent = true;
                    spinner.setAdapter(adapter);
                    spinner.setSelection(filterPeriod);
                }
                // Loader id 0 is the only id used, so restarting it replaces any previous result
                // for the report.
                getSupportLoaderManager().restartLoader(0, bundle, this);
            }
        }
    }

    /**
     * Действия при сбросе загрузчика.
     *
     * @param loader the Loader which is reset
     */
    @Override
    public void onLoaderReset(Loader<List<JobRow>> loader) {
        // Clears the displayed rows so the adapter keeps no reference to data from the reset
        // loader.
        if (adapter != null) {
            adapter.setItems(new ArrayList<JobRow>());
        }
    }

    /**
     * Действия при завершении загрузки данных.
     *
     * @param loader the Loader associated with this listener, used to load data
     * @param data   the Object which contains loaded data
     */
    @Override
    public void onLoadFinished(Loader<List<JobRow>> loader, List<JobRow> data) {
        // Создать набор данных (список строк)
        reportRows = new ArrayList<>();
        // Строка заголовка
        reportRows.add(new JobRow("title", 0L, 0f, 4, 0, false));
        // Сохраним в списке используемые фильтры
        PlanningInfo filterPlanInfo = new PlanningInfo(
                tuning.getLong("clientId"),
                tuning.getLong("projectId"),
                tuning.getLong("taskId"),
                0L,
                0,
                tuning.getString("clientName"),
                tuning.getString("projectName"),
                tuning.getString("taskName"),
                0L
        );
        // Must be set before setItems below, because binding the type 4 row reads the plan entry's
        // names.
        adapter.setPlanEntry(filterPlanInfo);
        // Строка итога
        JobRow summaryRow = new JobRow(AppUtils.getStringResource(R.string.total), 0L, 0f, 5, 0, false);
        reportRows.add(summaryRow);
        // Значение итога еще неизвестно - заполним его позже
        long totalDuration = 0;
        long totalPlan = 0;
        if (data != null) {
            for (JobRow row : data) {
                reportRows.add(row);
                // Only type 3 (task) rows are summed, because type 1 and 2 rows carry sums over
                // the same plans; for a project with tasks of 60 and 30 planned, totalPlan is 90,
                // not 180.
                if (row.getType() == 3) {
                    totalPlan += row.getAmount();
                    totalDuration += row.getDuration();
                }
            }
        }
        // Итоговые значения переносим в строку итога
        summaryRow.setAmount(totalPlan);
        // When data is null, the list holds only the title and a summary with zero totals.
        summaryRow.setDuration(totalDuration);
        if (adapter != null) {
            adapter.setItems(reportRows);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 matches the startActivityForResult call for action_tune; the returned
        // tuning bundle replaces the settings and the report reloads with it.
        if (resultCode == RESULT_OK && requestCode == 3) {
            tuning.setBundle(data.getBundleExtra("tuning"));
            getSupportLoaderManager().restartLoader(0, tuning.getBundle(), this);
        }
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState the Bundle containing the activity's previously
     *                           frozen saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_pfa);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(AppUtils.getStringResource(R.string.reportPFA));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(llm);
        adapter = new ReportPFAAdapter();
        recyclerView.setAdapter(adapter);
        // Задание конфигурации отчета
        tuning = new SettingsBundle();
        tuning.putString("title", AppUtils.getStringResource(R.string.reportPFA));
        // check for last saved state
        filterPeriod = AppUtils.getIntPref("ReportsPeriod");
        periodStart = AppUtils.getLongPref("ReportsPeriodStart");
        periodEnd = AppUtils.getLongPref("ReportsPeriodEnd");
        if (savedInstanceState != null) {
            filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0L);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0L);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The flag is set before the spinner exists, so that the selection made at the end of this
        // method is treated as coming from code: it restores the stored period and performs the
        // first load without opening the date range dialog, even when that period is 9.
        suppressFilterEvent = true;
        getMenuInflater().inflate(R.menu.report_menu, menu);
        // поддержка фильтра (spinner) в тулбаре
        final MenuItem filterMenu = menu.findItem(R.id.nortaria_filter);
        View view = filterMenu.getActionView();
        // Without a SpinnerPlus action view no listener is attached, so no load is started from
        // here.
        if (!(view instanceof SpinnerPlus))
            return true;
        // инициализация спиннера
        final ReportPFAActivity activity = this;
        final SpinnerPlus spinner = (SpinnerPlus) view;
        // Spinner positions index this list, and the selected position is stored as filterPeriod
        // and under the tuning key "filter".
        ArrayList<String> items = AppUtils.getPeriodNames();
        SpinAdapterPlus adapter = new SpinAdapterPlus(getSupportActionBar().getThemedContext(),
                R.layout.nortaria_spinner_item, items);
        spinner.setAdapter(adapter);
        // событие при выборе пункта спиннера
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Сохранить выбранное значение в конфигурации
                if (suppressFilterEvent) {
                    tuning.putInt("filter", filterPeriod);
                } else {
                    tuning.putInt("filter", position);
                    filterPeriod = position;
                }
                AppUtils.putIntPref("ReportsPeriod", filterPeriod);
                tuning.putLong("filterPeriodStart", periodStart);
                tuning.putLong("filterPeriodEnd", periodEnd);
                // For period 9 picked by the user, the dialog opens with the current range and the
                // tuning bundle; the reload then happens in onFragmentCallback after the dialog
                // closes, not here.
                if ((filterPeriod == 9) && (!suppressFilterEvent)) {
                    // calendar dialog
                    AppUtils.DateRangeDialog dlgDate = new AppUtils.DateRangeDialog();
                    dlgDate.setListener(activity);
                    dlgDate.setUseFragmentHost(false);
                    dlgDate.setSavedState(tuning.getBundle());
                    dlgDate.setStartMillis(periodStart);
                    dlgDate.setEndMillis(periodEnd);
                    dlgDate.setSpinner(spinner);
                    dlgDate.show(activity.getSupportFragmentManager(), "CustomPeriod");
                } else {
                    getSupportLoaderManager().restartLoader(0, tuning.getBundle(), activity);
                }
                // The flag covers exactly one selection event, so the next user choice is handled
                // normally.
                if (suppressFilterEvent) {
                    suppressFilterEvent = false;
                }
                // set range to adapter
                SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                if (adapter != null) {
                    adapter.setRange(periodStart, periodEnd);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Select a desired item in spinner
        if (suppressFilterEvent)
            spinner.setSelection(filterPeriod);
        // Reached only when a SpinnerPlus was found; the earlier return skips the superclass call.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // обработать возврат на панель навиации
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // The current tuning bundle goes to TuningActivity; its answer arrives in onActivityResult
        // with request code 3. If no activity resolves the intent, nothing happens, and exceptions
        // are only logged.
        if (id == R.id.action_tune) {
            Intent intent = new Intent(this, TuningActivity.class);
            intent.putExtra("tuning", tuning.getBundle());
            try {
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            } catch (Exception ex) {
                AppUtils.logError("ReportPFAActivity.onOptionsItemSelected", ex);
            }
        }
        // Also reached after action_tune, so that item still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore values from current state
        filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
        periodStart = savedInstanceState.getLong("filterPeriodStart", 0L);
        periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0L);
        tuning.setBundle(savedInstanceState.getBundle("tuning"));
        // call inherited method
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Сохранение состояния при изменении содержимого.
     *
     * @param outState the Bundle in which we must save the state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the same ones that onCreate and onRestoreInstanceState read
        // back.
        outState.putInt("filterPeriod", filterPeriod);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        outState.putBundle("tuning", tuning.getBundle());
        super.onSaveInstanceState(outState);
    }
    /**
     * Контекстный загрузчик данных для отчета по плановым заданиям.
     */
    public static class ReportLoader extends ListLoader<List<JobRow>> {
        Bundle args;

        public ReportLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<JobRow> createList() {
            ReportPFAQuery query = new ReportPFAQuery();
            return query.queryRecords(0, 0L, args);
        }
    }

}
