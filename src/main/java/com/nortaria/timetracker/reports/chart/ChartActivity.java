/*
 * Draws a pie chart of tracked duration per client, or per project or task when the filter names
 * one, for a chosen period. The action-bar period spinner, the custom date range dialog and the
 * tuning screen each update filterParams and restart loader 0 with its bundle. ChartLoader runs
 * ChartJobsQuery, and onLoadFinished passes the rows to showChart. Period index and bounds come
 * from preferences, and saved instance state overrides them. initializingSpinner marks selection
 * events caused by code, so those events keep the stored period and never open the date dialog.
 */
package com.nortaria.timetracker.reports.chart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.FragmentCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class ChartActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Job>>, FragmentCallback {
    /**
     * Position in the list from AppUtils.getPeriodNames; 9 is the custom range that opens
     * DateRangeDialog.
     */
    private int periodIndex;
    /**
     * Custom range bounds in milliseconds, copied into filterParams as filterPeriodStart and
     * filterPeriodEnd on every spinner selection.
     */
    private long periodStart;
    private long periodEnd;
    /**
     * Arguments handed to the loader: period index, custom bounds, tuning values such as clientId
     * and projectId, and the chart title.
     */
    private SettingsBundle filterParams;
    /**
     * True while a spinner selection comes from code (menu creation or the date dialog) rather
     * than from the user.
     */
    private boolean initializingSpinner;

    /**
     * Pick specific color index or generate random otherwise
     */
    public static int pickColor(int index, long colorId) {
        // Fixed color palette:
        int[] colors = {Color.argb(255, 0, 188, 212), Color.argb(255, 76, 175, 80), Color.argb(255, 0, 150, 136),
                Color.argb(255, 33, 150, 243), Color.argb(255, 156, 39, 176), Color.argb(255, 63, 81, 181),
                Color.argb(255, 188, 170, 164), Color.argb(255, 121, 85, 72), Color.argb(255, 96, 125, 139),
                Color.argb(255, 233, 30, 99), Color.argb(255, 244, 67, 54), Color.argb(255, 255, 235, 59)
        };
        // Indexes 0 to 11 get a palette color; from 12 on, a color is generated.
        int color;
        if (index >= colors.length) {
            // Generate random:
            Random random = new Random();
            // The seed mixes the current time with colorId, so a generated color can differ from
            // one draw to the next; each channel stays between 20 and 239.
            random.setSeed(Calendar.getInstance().getTimeInMillis() + colorId);
            color = Color.argb(255, random.nextInt(220) + 20,random.nextInt(220) + 20, random.nextInt(220) + 20);
        } else {
            color = colors[index];
        }
        return color;
    }

    private void showChart(List<Job> jobs) {
        final DefaultRenderer renderer;
        LinearLayout chart = (LinearLayout) findViewById(R.id.ll);
        chart.removeAllViews();
        TextView textView = (TextView) findViewById(R.id.noData);
        // Show no data find:
        if (jobs == null) {
            textView.setText(AppUtils.getStringResource(R.string.noData));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);

            // Calculate totalDuration:
            long totalDuration = 0;
            for (Job job : jobs) {
                totalDuration += job.getDuration();
            }

            // Generating data and fill it with data:
            final CategorySeries series = new CategorySeries("");
            renderer = new DefaultRenderer();

            int i = 0;
            for (Job job : jobs) {
                // Calculate individual percent:
                int percent = (totalDuration == 0) ? 0 : Math.round((float) job.getDuration() / totalDuration * 100.0f);
                series.add(job.getClientName() + "( " + Formats.formatDuration(job.getDuration()) + " )", percent);
                // Generate color for this item:
                SimpleSeriesRenderer serRenderer = new SimpleSeriesRenderer();
                // One series renderer is added per slice, in the same order as the series values,
                // so renderer i colors slice i.
                serRenderer.setColor(pickColor(i, job.getClientId()));
                renderer.addSeriesRenderer(serRenderer);
                i++;
            }

            // Show chart title according to the filter:
            if (filterParams.getLong("clientId") == 0) {
                renderer.setChartTitle(AppUtils.getStringResource(R.string.clients));
            } else if (filterParams.getLong("projectId") != 0) {
                renderer.setChartTitle(filterParams.getString("projectName"));
            } else {
                renderer.setChartTitle(filterParams.getString("clientName"));
            }

            renderer.setChartTitleTextSize(50.0f);
            renderer.setShowLabels(true);
            renderer.setLabelsTextSize(40.0f);
            renderer.setShowLegend(true);
            renderer.setLegendTextSize(40.0f);
            renderer.setFitLegend(true);
            renderer.setScale(1.0f);
            renderer.setAntialiasing(true);

            renderer.setClickEnabled(true);
            renderer.setDisplayValues(true);
            renderer.setApplyBackgroundColor(true);
            final GraphicalView mChartView = ChartFactory.getPieChartView(this, series, renderer);
            chart.addView(mChartView);

            // Add a listener to interactive for selection:
            mChartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
                    if (seriesSelection != null) {
                        for (int i = 0; i < series.getItemCount(); i++) {
                            renderer.getSeriesRendererAt(i).setHighlighted(i == seriesSelection.getPointIndex());
                        }
                        mChartView.repaint();
                    }
                }
            });
        }
    }

    @Override
    public void onFragmentCallback(DialogFragment dialogFragment) {
        // Only a DateRangeDialog is expected here; any other fragment type would fail this cast.
        AppUtils.DateRangeDialog dialog = (AppUtils.DateRangeDialog)dialogFragment;
        if(dialog != null) {
            long start = dialog.getStartMillis();
            long end = dialog.getEndMillis();
            Bundle savedState = dialog.getSavedState();
            // A zero start or end, or a missing saved state, leaves the period and the chart
            // unchanged.
            if (start != 0 && end != 0 && savedState != null) {
                periodStart = start;
                periodEnd = end;
                // The new bounds go to preferences, which onCreate reads again, and into the
                // dialog's saved-state bundle, which is passed to the loader below.
                AppUtils.putLongPref("ReportsPeriodStart", periodStart);
                AppUtils.putLongPref("ReportsPeriodEnd", periodEnd);
                savedState.putLong("filterPeriodStart", periodStart);
                savedState.putLong("filterPeriodEnd", periodEnd);
                SpinnerPlus spinner = dialog.getSpinner();
                if(spinner != null) {
                    SpinAdapterPlus adapter = (SpinAdapterPlus)spinner.getAdapter();
                    // With initializingSpinner set, any selection event this triggers keeps
                    // periodIndex and does not reopen the dialog.
                    initializingSpinner = true;
                    spinner.setAdapter(adapter);
                    spinner.setSelection(periodIndex);
                }
                // TODO: test if this is enough and we don't need to call spinner.onItemSelected()
                getSupportLoaderManager().restartLoader(0, savedState, this);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.chart);
        filterParams = new SettingsBundle();
        filterParams.putString("title", AppUtils.getStringResource(R.string.chart));
        // Preferences supply the last period and range; a saved instance state overrides all
        // three.
        periodIndex = AppUtils.getIntPref("ReportsPeriod");
        periodStart = AppUtils.getLongPref("ReportsPeriodStart");
        periodEnd = AppUtils.getLongPref("ReportsPeriodEnd");
        if (savedInstanceState != null) {
            periodIndex = savedInstanceState.getInt("filterPeriod",0);
            periodStart = savedInstanceState.getLong("filterPeriodStart",0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd",0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present:
        initializingSpinner = true;
        getMenuInflater().inflate(R.menu.report_menu, menu);

        // 'Period' spinner:
        MenuItem spinnerItem = menu.findItem(R.id.nortaria_filter);
        View actionView = spinnerItem.getActionView();
        // Without a SpinnerPlus action view the period filter is not wired, and no load starts
        // from here.
        if (!(actionView instanceof SpinnerPlus)) {
            return true;
        }
        final SpinnerPlus spinner = (SpinnerPlus) actionView;
        ArrayList<String> periods = AppUtils.getPeriodNames();
        spinner.setAdapter(new SpinAdapterPlus(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, periods));
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Selections made by code keep the stored period, and user picks replace it;
                // either way the period and bounds are copied into filterParams before loading.
                if (initializingSpinner) {
                    filterParams.putInt("filter", periodIndex);
                } else {
                    filterParams.putInt("filter", selectedItemPosition);
                    periodIndex = selectedItemPosition;
                }
                AppUtils.putIntPref("ReportsPeriod", periodIndex);
                filterParams.putLong("filterPeriodStart", periodStart);
                filterParams.putLong("filterPeriodEnd", periodEnd);

                // Custom period case handling:
                if(periodIndex == 9 && !initializingSpinner) {
                    AppUtils.DateRangeDialog rangeDialog = new AppUtils.DateRangeDialog();
                    rangeDialog.setListener(ChartActivity.this);
                    rangeDialog.setUseFragmentHost(false);
                    rangeDialog.setSavedState(filterParams.getBundle());
                    rangeDialog.setStartMillis(periodStart);
                    rangeDialog.setEndMillis(periodEnd);
                    rangeDialog.setSpinner(spinner);
                    rangeDialog.show(getSupportFragmentManager(), "CustomPeriod");
                }
                else {
                    getSupportLoaderManager().restartLoader(0, filterParams.getBundle(), ChartActivity.this);
                }
                // Cleared after the first event, so later selections count as user picks.
                if (initializingSpinner) {
                    initializingSpinner = false;
                }
                // The adapter receives the current range on every selection, including selections
                // made by code.
                SpinAdapterPlus adapter = (SpinAdapterPlus)spinner.getAdapter();
                if(adapter != null) {
                    adapter.setRange(periodStart, periodEnd);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        if (initializingSpinner) {
            spinner.setSelection(periodIndex);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_tune) {
            Intent intent = new Intent(this, TuningActivity.class);
            // The tuning screen receives the whole filter bundle with showHours set to 1, and its
            // edited bundle comes back in onActivityResult under request code 3.
            filterParams.putInt("showHours", 1);
            intent.putExtra("tuning", filterParams.getBundle());
            try {
                // The screen starts only when an activity resolves the intent; this item, like
                // every other, also falls through to the default handling.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            } catch (Exception ex) {
                AppUtils.logError("ChartActivity.onOptionsItemSelected", ex);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                // Restart data recalculation:
                filterParams.setBundle(data.getBundleExtra("tuning"));
                getSupportLoaderManager().restartLoader(0, filterParams.getBundle(), this);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the keys that onSaveInstanceState writes; the tuning bundle is restored only here,
        // because onCreate starts filterParams fresh.
        periodIndex = savedInstanceState.getInt("filterPeriod",0);
        periodStart = savedInstanceState.getLong("filterPeriodStart",0);
        periodEnd = savedInstanceState.getLong("filterPeriodEnd",0);
        filterParams.setBundle(savedInstanceState.getBundle("tuning"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("filterPeriod", periodIndex);
        savedInstanceState.putLong("filterPeriodStart", periodStart);
        savedInstanceState.putLong("filterPeriodEnd", periodEnd);
        savedInstanceState.putBundle("tuning", filterParams.getBundle());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Loader<List<Job>> onCreateLoader(int id, Bundle args) {
        // Every load uses id 0, so restartLoader replaces the running loader with one built from
        // the new filter bundle.
        return new ChartLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<List<Job>> loader, List<Job> data) {
        showChart(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Job>> loader) {
        // On reset an empty list is drawn, which hides the no-data text and clears the old chart.
        showChart(new ArrayList<Job>());
    }

    public static class ChartLoader extends ListLoader<List<Job>> {
        Bundle filterArgs;
        public ChartLoader(Context context, Bundle args) {
            super(context);
            filterArgs = args;
        }
        @Override
        protected List<Job> createList() {
            // ChartJobsQuery may return null, which showChart turns into the no-data message.
            return new ChartJobsQuery().queryJobs(0,0,filterArgs);
        }
    }
}
