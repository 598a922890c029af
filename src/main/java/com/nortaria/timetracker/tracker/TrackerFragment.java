/*
 * Shows tracked time entries as a client → project → task tree in a RecyclerView. The tree is
 * reloaded by a background LoadReportTask whenever the period spinner, the custom date-range
 * dialog, an "update" broadcast or a returned activity result changes the data. The period index
 * and the range bounds (period, filterPeriodStart, filterPeriodEnd) are shared state: they are
 * restored from preferences and saved instance state, changed by the spinner and the dialog, and
 * packed into the Bundle that every reload passes to TrackerQueries. A finished load either shows
 * the empty state or hands a copy of the tree to the adapter, refreshes the dashboard summary and
 * restarts a one-minute timer that advances entries in place. Selecting an entry posts or cancels
 * its ongoing notification and starts or stops NotifyService, while task and project creation
 * results are written off the main thread before a reload.
 */
package com.nortaria.timetracker.tracker;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.NotificationReceiver;
import com.nortaria.timetracker.NotifyService;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.TrackerAppWidgetProvider;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.intro.CustomIntro;
import com.nortaria.timetracker.nortaria.FragmentCallback;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.projects.ProjectActivity;
import com.nortaria.timetracker.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TrackerFragment extends Fragment implements TrackerCallback, FragmentCallback, IndexedItemListener{

    /**
     * Created in onActivityCreated; holds the nested client → project → task map that showReport
     * fills and the minute timer walks and mutates.
     */
    private TrackerAdapter trackAdapter;
    /**
     * Index into AppUtils.getPeriodNames(), saved under "trackerPeriod"; the value 9 makes the
     * spinner open the custom range dialog.
     */
    private int period;
    /**
     * Custom range bounds in milliseconds from the date-range dialog; they are persisted as
     * preferences and sent with every reload, whatever the period.
     */
    private long filterPeriodStart;
    private long filterPeriodEnd;
    /**
     * Raised before the spinner is set in code, so the next selection callback keeps the current
     * period instead of taking the position and skips the dialog; the callback lowers it again.
     */
    private boolean ignoreSelection;
    /**
     * At most one live timer: startTimer cancels the previous one before scheduling a new one.
     */
    private Timer refreshTimer;
    /**
     * Registered on the activity in onActivityCreated and unregistered in onDestroy; each "update"
     * broadcast triggers a reload.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * Dashboard bottom sheet, built at the end of onActivityCreated; it gets results for request
     * codes 50–52 and a summary load after each report load.
     */
    com.nortaria.timetracker.dashboard.DashboardController bottomSheet;
    /**
     * Restored from saved state and handed to the DashboardController constructor; on first
     * creation the sheet starts shown and collapsed.
     */
    private boolean bottomSheetHidden;
    private boolean bottomSheetCollapsed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracker, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Code 1 returns a new task, code 2 a new project (code 2
        // is also the request the empty-state button starts), code 3 an edited start time, code 4
        // a stop time for a row, and codes 50–52 dashboard records.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                new CreateTaskTask().execute(data);
            } else if (requestCode == 2) {
                new CreateProjectTask().execute(data);
            } else if (requestCode == 3) {
                // Missing extras fall back to 0 for both the task id and the time.
                long taskId = data.getLongExtra("taskId", 0);
                long startTime = data.getLongExtra("startTime", 0);
                TrackerQueries tq = new TrackerQueries();
                // The write runs on this thread and finishes before the reload is queued, so the
                // reload already reads the new start time.
                tq.updateStartTime(startTime, taskId);
                Bundle args = new Bundle();
                args.putInt("period", period);
                args.putLong("filterPeriodStart", filterPeriodStart);
                args.putLong("filterPeriodEnd", filterPeriodEnd);
                new LoadReportTask().execute(args);
            } else if (requestCode == 4) {
                long stopTime = data.getLongExtra("endTime", 0);
                int position = data.getIntExtra("position", 0);
                // The adapter toggles the row at the returned position, using the returned end
                // time; a missing position extra selects row 0.
                trackAdapter.toggleTimer(position, stopTime);
            } else if (requestCode == 50) {
                // The bottom sheet exists only after onActivityCreated, so each dashboard result
                // is dropped if it is still null.
                if (bottomSheet != null){
                    bottomSheet.saveJob(data);
                }
            } else if (requestCode == 51) {
                if (bottomSheet != null){
                    bottomSheet.savePayment(data);
                }
            }  else if (requestCode == 52) {
                if (bottomSheet != null){
                    bottomSheet.savePlan(data);
                }
            }
        }
    }

    @Override
    public void onItemMoved (long startTime, long endTime, long start, long end) {

    }

    @Override
    public void onFragmentCallback(android.support.v4.app.DialogFragment df) {
        // The only dialog that reports here is the date-range dialog shown from the spinner
        // listener; a null argument casts to null and skips everything.
        AppUtils.DateRangeDialog dateRangePicker = (AppUtils.DateRangeDialog) df;

        if (dateRangePicker != null) {
            long start = dateRangePicker.getStartMillis();
            long end = dateRangePicker.getEndMillis();
            Bundle state = dateRangePicker.getSavedState();
            // A zero bound, or a dialog without its saved Bundle, means no range was confirmed;
            // the fields, preferences and list then stay unchanged.
            if (start != 0 && end != 0 && state != null) {
                filterPeriodStart = start;
                filterPeriodEnd = end;
                // Stored so the next onActivityCreated starts from this range even without saved
                // instance state.
                AppUtils.putLongPref("trackerPeriodStart", filterPeriodStart);
                AppUtils.putLongPref("trackerPeriodEnd", filterPeriodEnd);
                // state is the args Bundle the spinner listener gave the dialog, so it already
                // carries the period; only the new bounds are added before it drives the reload.
                state.putLong("filterPeriodStart", filterPeriodStart);
                state.putLong("filterPeriodEnd", filterPeriodEnd);
                SpinnerPlus spinner = dateRangePicker.getSpinner();
                if (spinner != null) {
                    SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                    // Resetting the adapter and reselecting period with ignoreSelection raised
                    // lets the listener run without changing period or opening the dialog again,
                    // and that pass pushes the new range into the adapter.
                    ignoreSelection = true;
                    spinner.setAdapter(adapter);
                    spinner.setSelection(period);
                }

                new LoadReportTask().execute(state);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Raised before the menu is built, so the selection made while the spinner is being set up
        // restores the saved period rather than overwriting it.
        ignoreSelection = true;
        inflater.inflate(R.menu.tracker_menu, menu);
        MenuItem item = menu.findItem(R.id.nortaria_filter);
        final View view = item.getActionView();
        // Only a SpinnerPlus action view gets the period adapter and listener.
        if (view instanceof SpinnerPlus) {
            final SpinnerPlus spinner = (SpinnerPlus) view;
            ArrayList<String> names = AppUtils.getPeriodNames();
            spinner.setAdapter(new SpinAdapterPlus(((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, names));
            // Captured because inside the anonymous listener `this` refers to the listener and not
            // to the fragment.
            final TrackerFragment fragment = this;
            spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // With ignoreSelection raised, the position is ignored and the current period
                    // is kept; either way the period is written back to preferences.
                    if (!ignoreSelection) {
                        period = position;
                    }
                    AppUtils.putIntPref("trackerPeriod", period);
                    Bundle args = new Bundle();
                    args.putInt("period", period);
                    args.putLong("filterPeriodStart", filterPeriodStart);
                    args.putLong("filterPeriodEnd", filterPeriodEnd);
                    // Period 9 is the custom range, picked in a dialog
                    if (period == 9 && !ignoreSelection) {
                        AppUtils.DateRangeDialog dateRangePicker = new AppUtils.DateRangeDialog();
                        dateRangePicker.setListener((FragmentCallback) fragment);
                        dateRangePicker.setUseFragmentHost(true);
                        dateRangePicker.setSavedState(args);
                        dateRangePicker.setStartMillis(filterPeriodStart);
                        dateRangePicker.setEndMillis(filterPeriodEnd);
                        dateRangePicker.setSpinner(spinner);
                        dateRangePicker.show(getFragmentManager(), "CustomPeriod");
                    } else {
                        new LoadReportTask().execute(args);
                    }
                    // The flag covers a single callback, so later picks by the user change the
                    // period again.
                    if (ignoreSelection) {
                        ignoreSelection = false;
                    }
                    // Keeps the range shown by the spinner adapter in step with the current bounds
                    // after every selection.
                    SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                    if (adapter != null) {
                        adapter.setRange(filterPeriodStart, filterPeriodEnd);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The listener has not run yet, so the flag is still raised. For example, a saved
            // period of 3 gives setSelection(3); the listener keeps period 3, reloads and lowers
            // the flag.
            if (ignoreSelection) {
                spinner.setSelection(period);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onItemRemoved(Object view, long objectId) {

    }

    @Override
    public void onIndexedItemSelected(int position, int id, NamedEntry item) {
        // Only TimeEntry items reach this listener; a null item does nothing.
        TimeEntry te = (TimeEntry) item;
        if(te != null) {
            // When isBillable() is true a notification is posted; otherwise the notification is
            // cancelled and the job is handed to NotificationReceiver.
            if (te.isBillable()) {
                Intent intent = new Intent(getActivity(), MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Tapping the notification brings MainActivity forward, reusing an existing
                // instance instead of stacking a new one.
                PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
                Intent stopIntent = new Intent();
                // The "stop" broadcast is limited to this app's package and carries the task id,
                // so the receiver knows which task to stop.
                stopIntent.setAction("stop");
                stopIntent.setPackage(getActivity().getPackageName());
                stopIntent.putExtra("taskId", te.getTask().getId());
                // The task id, cast to int, is both the request code here and the notification id,
                // so every task gets its own notification and stop action. FLAG_CANCEL_CURRENT
                // replaces an earlier stop intent for the same task.
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getActivity(), (int) te.getTask().getId(), stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(te.getTask().getName())
                        .setSubText(te.getClient().getName())
                        .setTicker(te.getTask().getName())
                        .setOngoing(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .addAction(R.drawable.ic_stop_white_24dp, AppUtils.getStringResource(R.string.stop), stopPendingIntent)
                        .setContentText(te.getProject().getName());
                NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // For example, task id 42 posts notification 42, and the else branch removes it
                // with cancel(42).
                mNotificationManager.notify((int) te.getTask().getId(), builder.build());
                // Home-screen widgets are refreshed and NotifyService is started alongside the new
                // ongoing notification.
                TrackerAppWidgetProvider.updateWidgets();
                getActivity().startService(new Intent(this.getActivity(), NotifyService.class));
            } else {
                NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel((int) te.getTask().getId());
                // Passes the task id and the entry's start time to NotificationReceiver.loadJob.
                new NotificationReceiver().loadJob(te.getTask().getId(), te.getStartTime());
                TrackerQueries tq = new TrackerQueries();
                // The service is stopped only when checkRunningTasks reports that no task is left
                // running.
                boolean taskRunning = tq.checkRunningTasks();
                if (!taskRunning) {
                    getActivity().stopService(new Intent(this.getActivity(), NotifyService.class));
                }
            }
        }
    }

    @Override
    public void onToggled(long taskId, boolean state) {
        // Marks the task completed through StopTaskTask, so the database write stays off the main
        // thread.
        new StopTaskTask().execute(taskId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and the period spinner gets built.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.timeTracker);
        // The list is looked up through the activity, because by this point the layout inflated in
        // onCreateView is part of the activity's view hierarchy.
        RecyclerView recyclerView = (RecyclerView)getActivity().findViewById(R.id.tracker_rv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        trackAdapter = new TrackerAdapter(this, this, this);
        recyclerView.setAdapter(trackAdapter);
        // The swipe handling is attached to the same adapter that receives the data, with
        // ItemTouchHelper.START as the direction argument.
        SwipeItemCallback swipeItemCallback = new SwipeItemCallback(trackAdapter, false, true,
                android.support.v7.widget.helper.ItemTouchHelper.START);
        android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(swipeItemCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Preferences supply the starting filter; saved instance state, when present, overrides
        // all three values. That Bundle stores the period under "filterPeriod", not under the
        // preference key.
        period = AppUtils.getIntPref("trackerPeriod");
        filterPeriodStart = AppUtils.getLongPref("trackerPeriodStart");
        filterPeriodEnd = AppUtils.getLongPref("trackerPeriodEnd");

        // Missing keys in a saved Bundle fall back to 0 for the period and both bounds.
        if (savedInstanceState != null) {
            period = savedInstanceState.getInt("filterPeriod", 0);
            filterPeriodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            filterPeriodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
        }

        IntentFilter intentFilter = new IntentFilter("update");
        // Each "update" broadcast reloads with the filter current at that moment, not the one in
        // place at registration.
        updateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                Bundle args = new Bundle();
                args.putInt("period", period);
                args.putLong("filterPeriodStart", filterPeriodStart);
                args.putLong("filterPeriodEnd", filterPeriodEnd);
                new LoadReportTask().execute(args);
            }
        };
        getActivity().registerReceiver(updateReceiver, intentFilter);
        if (savedInstanceState != null) {
            bottomSheetHidden = savedInstanceState.getBoolean("bottomSheetHidden");
            bottomSheetCollapsed = savedInstanceState.getBoolean("bottomSheetCollapsed");
        } else {
            bottomSheetHidden = false;
            bottomSheetCollapsed = true;
        }
        bottomSheet = new com.nortaria.timetracker.dashboard.DashboardController(this, bottomSheetHidden, bottomSheetCollapsed);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onActivityCreated.
        outState.putInt("filterPeriod", period);
        outState.putLong("filterPeriodStart", filterPeriodStart);
        outState.putLong("filterPeriodEnd", filterPeriodEnd);
        // The bottom sheet's state is read live from the controller at save time, so it is
        // restored exactly as the user left it.
        outState.putBoolean("bottomSheetHidden", bottomSheet.isHidden());
        outState.putBoolean("bottomSheetCollapsed", bottomSheet.isCollapsed());
    }

    @Override
    public void onDestroy() {
        if (updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
        }
        // The minute timer holds this fragment and its adapter; it ends with the screen.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        super.onDestroy();
    }

    private void refreshItem(int position) {
        // Positions outside 0 to size − 1 of the visible rows are skipped; with 5 visible rows,
        // position 5 does nothing.
        if(position < trackAdapter.getVisibleItems().size() && position >= 0) {
            trackAdapter.refreshItem(position);
        }
    }

    // Every minute, advances the running entries and their groups and refreshes their rows
    private void startTimer() {
        // A reload calls this again each time, so the old timer is cancelled first to keep a
        // single minute tick.
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        // The Handler is bound to the calling thread (the main thread, from onPostExecute), so the
        // posted work runs where views may be touched. TimerTask itself runs on the Timer's own
        // thread.
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>> data = trackAdapter.getItems();
                            if (data != null) {
                                for (TimeEntry clientEntry : data.keySet()) {
                                    LinkedHashMap<TimeEntry, ArrayList<TimeEntry>> projects = data.get(clientEntry);
                                    for (TimeEntry projectEntry : projects.keySet()) {
                                        ArrayList<TimeEntry> tasks = projects.get(projectEntry);
                                        for (TimeEntry taskEntry : tasks) {
                                            // Only entries whose isBillable() is true advance;
                                            // each of them also advances its project and client.
                                            if (taskEntry.isBillable()) {
                                                // endTime grows by 1 per tick, so it counts minutes;
                                                // after 90 ticks a value of 0 reaches 90, which is
                                                // then formatted as a duration.
                                                taskEntry.setEndTime(taskEntry.getEndTime() + 1);
                                                if (projectEntry.isRunning() && clientEntry.isRunning()) {
                                                    long duration = taskEntry.getEndTime();
                                                    taskEntry.setStartText(Formats.formatDuration(duration));
                                                    float price = 0;
                                                    // Money accrues only when both the task and its
                                                    // project are billable; otherwise the price stays 0
                                                    // and the total shows as zero currency.
                                                    boolean billable = taskEntry.getTask().isBillable();
                                                    if (!taskEntry.getProject().isBillable()) {
                                                        billable = false;
                                                    }
                                                    if (billable) {
                                                        Bundle hourlyRateQuery = new Bundle();
                                                        hourlyRateQuery.putLong("clientId", taskEntry.getClient().getId());
                                                        hourlyRateQuery.putLong("projectId", taskEntry.getProject().getId());
                                                        hourlyRateQuery.putLong("taskId", taskEntry.getTask().getId());
                                                        PriceTable pt = new PriceTable();
                                                        // The hourly rate is looked up by client, project
                                                        // and task id on every tick.
                                                        price = pt.getPrice(hourlyRateQuery);
                                                    }
                                                    // The total is rate times hours. For example, a rate
                                                    // of 20 and a minutesToHours(90) result of 1.5 show
                                                    // 30 as currency.
                                                    float total = price * AppUtils.minutesToHours(duration);
                                                    taskEntry.setEndText(AppUtils.formatCurrency(total));
                                                }
                                                // A project and its client gain 1 for each advancing
                                                // task below them, so a project with two advancing
                                                // tasks gains 2 per tick.
                                                projectEntry.setEndTime(projectEntry.getEndTime() + 1);
                                                // The project row is redrawn only while its client
                                                // is running, while the client row is redrawn on
                                                // every pass.
                                                if (clientEntry.isRunning()) {
                                                    refreshItem(projectEntry.getPosition());
                                                }
                                                clientEntry.setEndTime(clientEntry.getEndTime() + 1);
                                                refreshItem(clientEntry.getPosition());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        };
        refreshTimer = new Timer();
        // The first tick comes 60000 ms after scheduling and then repeats every 60000 ms, matching
        // the one-minute steps above.
        refreshTimer.schedule(doAsynchronousTask, 60000, 60000);
    }

    class LoadReportTask extends AsyncTask<Bundle, Void, LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>>> {
        /**
         * Kept from doInBackground so showReport can pass the same filter Bundle to the dashboard
         * summary.
         */
        private Bundle bundle;

        @Override
        protected LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>> doInBackground(Bundle... params) {
            return loadReport(params);
        }

        @Override
        protected void onPostExecute(LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>> result) {
            showReport(result);
        }

        protected LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>> loadReport(Bundle... params) {
            // Only the first Bundle is used; it carries the period and both bounds for
            // TrackerQueries.getAllRecords.
            bundle = params[0];
            TrackerQueries tq = new TrackerQueries();
            return tq.getAllRecords(bundle);
        }

        protected void showReport(LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry >>> result) {
            super.onPostExecute(result);
            // getActivity() is null once the fragment is detached; views are then skipped and only
            // a non-null result goes on to the adapter.
            if(getActivity() != null) {
                LinearLayout emptyState = (LinearLayout) getActivity().findViewById(R.id.empty_state);
                if (emptyState != null) {
                    // A null result stands for no records: the empty state is shown with an intro
                    // button and a project button, and the adapter keeps its old items.
                    if (result != null) {
                        emptyState.setVisibility(View.GONE);
                    } else {
                        Button introButton = (Button) getActivity().findViewById(R.id.intro_button);
                        introButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), CustomIntro.class);
                                startActivity(intent);
                            }
                        });
                        Button entityButton = (Button) getActivity().findViewById(R.id.files_button);
                        entityButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(App.getAppContext(), ProjectActivity.class);
                                // Request code 2 routes the created project to CreateProjectTask
                                // in onActivityResult.
                                startActivityForResult(intent, 2);
                            }
                        });
                        emptyState.setVisibility(View.VISIBLE);
                        return;
                    }
                } else {
                    if (result == null) {
                        return;
                    }
                }
            } else {
                if (result == null) {
                    return;
                }
            }
            // LinkedHashMap.clone gives a new top-level map but shares the entries and inner maps,
            // so the timer's in-place changes still reach what the adapter shows.
            LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry >>> newData = (LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>>) result.clone();
            if (trackAdapter != null) {
                trackAdapter.setItems(newData);
                if (bottomSheet != null) {
                    // The summary is loaded with the same filter Bundle that produced these items.
                    bottomSheet.loadSummary(bundle);
                }
                // The timer restarts only when the adapter exists to receive the new items, and
                // not for a load that ends after the screen has gone (onDestroy stopped it).
                if (getActivity() != null)
                    startTimer();
            }
        }
    }

    class StopTaskTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            return stopTask(params);
        }

        protected Void stopTask(Long... params) {
            TaskTable tt = new TaskTable();
            // The Task is built from the given task id plus fixed values, and updateCompleted
            // receives it.
            Task tsk = new Task("", 0, false, 0, true, "", "", params[0], 0);
            tt.updateCompleted(tsk);
            return null;
        }
    }

    class CreateTaskTask extends AsyncTask<Intent, Void, Void> {

        @Override
        protected Void doInBackground(Intent... params) {
            return createTask(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onTaskCreated(result);
        }

        protected Void createTask(Intent... intent) {
            // The extras come from the task editor; billable defaults to true and the color
            // defaults to a fixed opaque value.
            String name = intent[0].getStringExtra("name");
            long projectId = intent[0].getLongExtra("projectId", 0);
            boolean billable = intent[0].getBooleanExtra("billable", true);
            int color = intent[0].getIntExtra("color", Color.argb(255, 244, 67, 54));
            TaskTable tt = new TaskTable();
            Task tsk = new Task(name, projectId, billable, color, false, "", "");
            tt.insertTask(tsk);
            return null;
        }

        protected void onTaskCreated(Void result) {
            super.onPostExecute(result);
            // The counter's first increment returns 1, so the analytics event and the hint dialog
            // appear only for the very first task. This runs in onPostExecute, on the main thread,
            // where a dialog can be shown.
            int firstTask = AppUtils.incrementCounter("FirstTask");
            if (firstTask == 1){
                AppUtils.trackEvent("Create_first_task");
                AppUtils.showSimpleDialog(getActivity(), AppUtils.getStringResource(R.string.hint), AppUtils.getStringResource(R.string.helpfortask));
            }
            // The reload passes the period with its range bounds, as the other reloads do.
            Bundle args = new Bundle();
            args.putInt("period", period);
            args.putLong("filterPeriodStart", filterPeriodStart);
            args.putLong("filterPeriodEnd", filterPeriodEnd);
            new LoadReportTask().execute(args);
        }
    }

    class CreateProjectTask extends AsyncTask<Intent, Void, Void> {
        @Override
        protected Void doInBackground(Intent... params) {
            return createProject(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onProjectCreated(result);
        }

        protected Void createProject(Intent... intent) {
            Intent in = intent[0];
            String name = in.getStringExtra("name");
            long clientId = in.getLongExtra("clientId", 0);
            // A missing id extra gives 0, which is passed to the Project constructor unchanged.
            long id = in.getLongExtra("id", 0);
            boolean billable = in.getBooleanExtra("billable", true);
            int color = in.getIntExtra("color", Color.argb(255, 244, 67, 54));
            ProjectTable pt = new ProjectTable();
            Project pr = new Project(name, clientId, "", billable, color, false, id, 0);
            pt.insert(pr);
            // The first-project counter and event run here on the background thread; no dialog
            // follows them.
            int firstProject = AppUtils.incrementCounter("FirstProject");
            if (firstProject == 1){
                AppUtils.trackEvent("Create_first_project");
            }
            return null;
        }

        protected void onProjectCreated(Void result) {
            super.onPostExecute(result);

            // The reload uses the same period and range fields as every other reload, so the new
            // project appears in the current view.
            Bundle args = new Bundle();
            args.putInt("period", period);
            args.putLong("filterPeriodStart", filterPeriodStart);
            args.putLong("filterPeriodEnd", filterPeriodEnd);
            new LoadReportTask().execute(args);
        }
    }

}
