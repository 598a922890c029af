/*
 * Shows the stored jobs in a list or a two-column grid and lets the user add, edit, copy, share,
 * swipe-delete (with undo) and export them to a spreadsheet. A period spinner in the action bar
 * and an ordering bundle (`tuning`) are passed as arguments to loader 0, whose `JobsLoader` reads
 * `JobTable`. This file starts or restarts that loader only from the spinner listener, the
 * custom-range dialog callback and the tuning result. `onLoadFinished` puts placeholder rows first
 * and alternates row backgrounds by day. Add and edit go through `JobActivity` with request codes
 * 1 and 2, settings through `TuningActivity` with code 3, and results are written back through
 * `JobTable` together with loader 0. When the "pick" argument is set, the add button and swipe are
 * turned off and a tapped job is handed to the host activity.
 */
package com.nortaria.timetracker.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.FragmentCallback;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.nortaria.bottomsheet.BottomSheet;
import com.nortaria.timetracker.nortaria.bottomsheet.BottomSheetAdapter;
import com.nortaria.timetracker.nortaria.bottomsheet.BottomSheetItem;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JobsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Job>>, TrackerCallback, FragmentCallback, LongItemListener {

    /**
     * Created in onActivityCreated; the loader callbacks check it for null before giving it a
     * list.
     */
    private JobListAdapter adapter;
    /**
     * Keeps the job whose row was last picked outside pick mode; openItem, copyItem and shareItem
     * read that job back with getItem after the sheet is dismissed.
     */
    private BottomSheet bottomSheet;
    /**
     * Loader arguments and sort/filter state; it is also sent to TuningActivity and into the date
     * range dialog, and is saved with the instance state.
     */
    private SettingsBundle tuning;
    /**
     * The list last given to the adapter, placeholders included; export reads it. It is null until
     * the first load finishes, and ExportTask then writes nothing.
     */
    ArrayList<Job> jobs;
    /**
     * Spinner position of the period filter, persisted as "JobsPeriod"; position 9 is the custom
     * range picked in a dialog.
     */
    private int filterPeriod;
    /**
     * Bounds in milliseconds of the custom range; they are kept in preferences and the saved
     * state, and copied into tuning on each spinner selection.
     */
    private long periodStart, periodEnd;
    private boolean pickMode = false;
    /**
     * True while the spinner is being set from code; the listener then keeps filterPeriod instead
     * of taking the position and does not open the range dialog.
     */
    private boolean restoringFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, and that is where the period spinner is wired and
        // the list is first loaded.
        setHasOptionsMenu(true);
    }

    /**
     * The views in this layout are later found through the activity in onActivityCreated, not
     * through the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Инфлэйт макета для этого фрагмента
        return inflater.inflate(
                R.layout.fragment_jobs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the list, swipe handling and action sheet, then restores the filter state; the
        // load itself waits for the spinner set up in onCreateOptionsMenu.
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.jobs);
        // A "pick" argument of true switches to pick mode; a missing bundle or a missing key
        // leaves normal mode.
        Bundle bun = getArguments();
        if (bun != null && bun.getBoolean("pick"))
            pickMode = true;

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_jobs);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is shared with copyItem, so onActivityResult inserts both results
                // as new records.
                Intent intent = new Intent(getActivity(), JobActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        if (pickMode)
            fab.setVisibility(View.GONE);

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.jobs_rv);
        LinearLayoutManager lllm = new LinearLayoutManager(getActivity().getApplicationContext());
        // Large layouts get two columns; onLoadFinished then adds a second placeholder, so the
        // grid's first row holds two placeholders.
        rv.setLayoutManager(
                getResources().getBoolean(R.bool.large_layout)
                        ? new GridLayoutManager(getActivity(), 2)
                        : lllm
        );

        // This fragment is passed as both listener arguments and so receives the adapter's row
        // callbacks.
        adapter = new JobListAdapter(this, this, getActivity(), pickMode);
        rv.setAdapter(adapter);

        SwipeItemCallback swipeCallback = new SwipeItemCallback(adapter, false, true,
                ItemTouchHelper.START);

        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        // Swipe-to-delete is attached only outside pick mode, so onItemRemoved never fires while
        // picking.
        if (!pickMode)
            touchHelper.attachToRecyclerView(rv);

        // The action sheet is a two-column grid with three entries whose action codes 1, 2 and 3
        // are handled in the click listener below.
        bottomSheet = new BottomSheet(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.nortaria_bottom_sheet, null);
        RecyclerView rvBsh = (RecyclerView) view.findViewById(R.id.bs_rv);

        // Константа размера RecyclerView'а
        rvBsh.setHasFixedSize(true);

        // Какой layoutManager будет использоваться для RecyclerView
        rvBsh.setLayoutManager(new GridLayoutManager(getActivity(),2));

        // Создаем массив для адаптера
        ArrayList<BottomSheetItem> itemsList = new ArrayList<>();

        itemsList.add(new BottomSheetItem(R.drawable.ic_edit_black_24dp,
                AppUtils.getStringResource(R.string.edit), 1));
        itemsList.add(new BottomSheetItem(R.drawable.ic_content_copy_black_24dp,
                AppUtils.getStringResource(R.string.copy), 2));
        itemsList.add(new BottomSheetItem(R.drawable.ic_send_black_24dp,
                AppUtils.getStringResource(R.string.export), 3));

        BottomSheetAdapter bottomSheetAdapter = new BottomSheetAdapter(itemsList,
                new BottomSheetAdapter.BottomSheetItemListener() {
                    @Override
                    public void onItemClick(BottomSheetItem item) {
                        // Dismissing does not clear the stored item, which the chosen action
                        // method reads right after.
                        bottomSheet.dismiss();
                        // Code 1 edits, 2 copies, and any other code, here only 3, shares.
                        if (item.getAction() == 1)
                            openItem();
                        else if (item.getAction() == 2)
                            copyItem();
                        else
                            shareItem();
                    }
                });

        rvBsh.setAdapter(bottomSheetAdapter);
        bottomSheet.setContentView(view);

        // Настройки
        tuning = new SettingsBundle();
        // Default tuning for a first start; showOrder 1 and the saved order value are passed to
        // the loader through this bundle.
        tuning.putString("title", AppUtils.getStringResource(R.string.jobs));
        tuning.putInt("showOrder", 1);
        tuning.putInt("orderValue", AppUtils.getIntPref("orderValue"));
        // Preferences give the filter first; when the fragment is recreated, the saved instance
        // state overrides them, with 0 for missing keys.
        filterPeriod = AppUtils.getIntPref("JobsPeriod");
        periodStart = AppUtils.getLongPref("JobsPeriodStart");
        periodEnd = AppUtils.getLongPref("JobsPeriodEnd");
        if (savedInstanceState != null) {
            filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
            // Replacing the bundle also replaces the title, showOrder and orderValue entries put
            // just above.
            tuning.setBundle(savedInstanceState.getBundle("tuning"));
        }
    }

    /**
     * args is the tuning bundle given to restartLoader, and JobsLoader keeps it to filter and
     * order the query.
     */
    @Override
    public Loader<List<Job>> onCreateLoader(int id, Bundle args) {
        // Создаем новый экземпляр Loader'а и возвращаем его
        return new JobsLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Job>> listLoader, List<Job> list) {

        // Подключаем макет с пустым рабочим пространством
        // если БД пуста
        LinearLayout emptyState = (LinearLayout) getActivity().findViewById(R.id.empty_state);

        // A null list is handled as an empty table: the help text shows only when the counter
        // returns 1, so later empty loads leave the empty-state view as it was.
        if(list==null) {

            // Увеличиваем счетчик вывода информационных сообщений
            int count = AppUtils.incrementCounter("jobsEmptyState");
            // Если количество сообщений меньше нужного разрешаем вывод
            if (count == 1) {
                TextView emptyStateTV = (TextView) getActivity().findViewById(R.id.empty_state_text);
                emptyStateTV.setText(AppUtils.getStringResource(R.string.help_jobs));
                emptyState.setVisibility(View.VISIBLE);
            }
        } else emptyState.setVisibility(View.GONE);

        // Добавляем пустую заметку в начало списка
        jobs = new ArrayList<>();
        // The list always starts with a placeholder job built from the tuning's client, project
        // and task. Export skips the placeholders because of this.
        Job job = new Job(tuning.getLong("clientId"), tuning.getString("clientName"),
                tuning.getLong("projectId"), tuning.getString("projectName"),
                tuning.getLong("taskId"), tuning.getString("taskName"),
                0, 0, 0, 0, 0, "", 0, 0);
        jobs.add(job);
        // In the two-column grid a second placeholder fills the other cell of the first row.
        if (getResources().getBoolean(R.bool.large_layout)) {
            job = new Job(tuning.getLong("clientId"), tuning.getString("clientName"),
                    tuning.getLong("projectId"), tuning.getString("projectName"),
                    tuning.getLong("taskId"), tuning.getString("taskName"),
                    0, 0, 0, 0, 0, "", 0, 0);
            jobs.add(job);
        }

        // Добавляем в список элементы БД, чередуя фон по дням
        int res = R.drawable.custom_bg;
        long lastDay = 0, thisDay;
        if (list != null)
            for (Job t : list) {
                thisDay = AppUtils.truncateToDay(t.getStartDate());
                if (thisDay != lastDay) {
                    lastDay = AppUtils.truncateToDay(t.getStartDate());
                    if (res == R.drawable.custom_bg)
                        res = R.drawable.custom_bg2;
                    else
                        res = R.drawable.custom_bg;
                }
                t.background = res;
                jobs.add(t);
            }
        // The list is handed over only when the adapter exists.
        if (adapter != null) {
            adapter.setJobs(jobs);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Job>> listLoader) {
        // The adapter gets an empty list with no placeholders.
        if (adapter != null)
            adapter.setJobs(new ArrayList<Job>());
    }

    /**
     * Being static, the loader holds no reference to the fragment, only the context and the
     * argument bundle.
     */
    static public class JobsLoader extends ListLoader<List<Job>> {

        Bundle args;

        public JobsLoader(Context context, Bundle outState) {
            super(context);
            args = outState;
        }

        @Override
        protected List<Job> createList() {
            // A new JobTable is queried on each load with the bundle passed at restart.
            return new JobTable().getAllRecords(0, 0, args);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Set before the spinner is built so that the selection made from code at the end of this
        // method is handled as a restore.
        restoringFilter = true;
        // Инфлэйт меню; Этот адаптер добавляет пункты в панель действий если она есть
        inflater.inflate(R.menu.job_menu, menu);
        MenuItem item = menu.findItem(R.id.nortaria_filter);
        View customView = item.getActionView();
        // Spinner setup and the super call happen only when the filter item's action view is a
        // SpinnerPlus.
        if (customView instanceof SpinnerPlus) {
            final SpinnerPlus spinner = (SpinnerPlus) customView;
            final ArrayList<String> items = AppUtils.getPeriodNames();
            final SpinAdapterPlus adapter = new SpinAdapterPlus(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, items);
            spinner.setAdapter(adapter);
            final JobsFragment parent = this;
            spinner.setOnItemSelectedEvenIfUnchangedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                            // On restore, a saved filterPeriod of 3 is kept whatever position is
                            // reported; otherwise the reported position becomes the new
                            // filterPeriod.
                            if (restoringFilter) {
                                tuning.putInt("filter", filterPeriod);
                            } else {
                                tuning.putInt("filter", position);
                                filterPeriod = position;
                            }
                            // The period and the current range are written on every selection, so
                            // the loader and preferences always get the latest values.
                            AppUtils.putIntPref("JobsPeriod", filterPeriod);
                            tuning.putLong("filterPeriodStart", periodStart);
                            tuning.putLong("filterPeriodEnd", periodEnd);

                            // Произвольный период выбирается в диалоге
                            if (filterPeriod == 9 && !restoringFilter) {
                                AppUtils.DateRangeDialog periodDialog = new AppUtils.DateRangeDialog();
                                periodDialog.setListener(parent);
                                periodDialog.setUseFragmentHost(true);
                                periodDialog.setSavedState(tuning.getBundle());
                                periodDialog.setStartMillis(periodStart);
                                periodDialog.setEndMillis(periodEnd);
                                periodDialog.setSpinner(spinner);
                                periodDialog.show(getFragmentManager(), "CustomPeriod");
                            } else {
                                getLoaderManager().restartLoader(0, tuning.getBundle(), parent);
                            }
                            // Only the first callback after a restore is treated that way; later
                            // selections count as user choices.
                            if (restoringFilter)
                                restoringFilter = false;
                            // The adapter gets the current range each time, whether it was
                            // restored or just picked.
                            SpinAdapterPlus spinAdapter = (SpinAdapterPlus) spinner.getAdapter();
                            if (spinAdapter != null)
                                spinAdapter.setRange(periodStart, periodEnd);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }
                    });
            if (restoringFilter)
                spinner.setSelection(filterPeriod);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Settings open TuningActivity with request code 3; export asks for the storage permission on
     * Android 6.0 and later, using request code 100, and otherwise starts the export at once on
     * the current jobs list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обработка щелчков пунктов меню и бездействие
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_tune) {
            Intent intent = new Intent(getActivity(), TuningActivity.class);
            intent.putExtra("tuning", tuning.getBundle());
            try {
                // The activity is started only if something can handle the intent, and any error
                // is logged instead of thrown.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivityForResult(intent, 3);
            } catch (Exception e) {
                AppUtils.logError("JobsFragment.onOptionsItemSelected", e);
            }
        } else if (id == R.id.action_export) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The result comes back in onRequestPermissionsResult, which starts the export
                    // if it is granted.
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                } else { // Permission Granted
                    new ExportTask().execute(jobs);
                }
            } else { // Permission Granted
                new ExportTask().execute(jobs);
            }
        }

        // The super result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resData) {
        super.onActivityResult(requestCode, resultCode, resData);
        // Results other than RESULT_OK are ignored; codes 1 and 2 save a job, and code 3 applies
        // new settings.
        Context context = getActivity();

        // возврат при RESULT_OK
        if (resultCode == Activity.RESULT_OK) {
            long id;
            long clientId, projectId, taskId, startDate, endDate, duration;
            // Cost and price start at 0; if the "cost" string is missing or unreadable, parsing
            // throws and price is not read either, so both stay 0.
            float cost = 0, price = 0;
            String notes;

            if (requestCode == 1) {

                clientId = resData.getLongExtra("clientId", 0);
                projectId = resData.getLongExtra("projectId", 0);
                taskId = resData.getLongExtra("taskId", 0);
                startDate = resData.getLongExtra("startDate", 0);
                endDate = resData.getLongExtra("endDate", 0);
                // The duration is derived from the dates; for example, an end equal to the start
                // gives 0, and then nothing is stored.
                duration = AppUtils.minutesBetween(startDate, endDate);
                try {
                    cost = Float.parseFloat(resData.getStringExtra("cost"));
                    price = resData.getFloatExtra("price", 0);
                } catch (Exception ignored) {
                }
                notes = resData.getStringExtra("notes");

                // Добавляем запись в БД
                if (duration > 0) {
                    // Only the ids are carried; names are empty, and the record id is 0 for a new
                    // row.
                    Job job = new Job(clientId, "", projectId, "",
                            taskId, "",
                            0, startDate, endDate, duration, cost, notes, 0, price);
                    JobTable.add(job, getLoaderManager().getLoader(0));
                }
            }

            // возврат при RESULT_OK
            if (requestCode == 2) {

                // Missing extras read as 0, so an edit result without "id" updates with id 0.
                id = resData.getLongExtra("id", 0);
                clientId = resData.getLongExtra("clientId", 0);
                projectId = resData.getLongExtra("projectId", 0);
                taskId = resData.getLongExtra("taskId", 0);
                startDate = resData.getLongExtra("startDate", 0);
                endDate = resData.getLongExtra("endDate", 0);
                try {
                    cost = Float.parseFloat(resData.getStringExtra("cost"));
                    price = resData.getFloatExtra("price", 0);
                } catch (Exception ignored) {
                }
                duration = AppUtils.minutesBetween(startDate, endDate);
                notes = resData.getStringExtra("notes");

                // Сохраняем запись в БД
                if (duration > 0) {
                    Job job = new Job(clientId, "",
                            projectId, "",
                            taskId, "",
                            id, startDate, endDate, duration, cost, notes, 0, price);
                    JobTable.update(job, getLoaderManager().getLoader(0));
                }
            }

            // возврат при RESULT_OK
            if (requestCode == 3) {
                // The returned bundle replaces tuning completely; orderValue is persisted so the
                // next onActivityCreated starts with it, and the loader reloads with the new
                // bundle.
                tuning.setBundle(resData.getBundleExtra("tuning"));
                AppUtils.putIntPref("orderValue", tuning.getInt("orderValue"));
                getLoaderManager().restartLoader(0, tuning.getBundle(), this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request 100 from the export menu item is handled, and only the first grant result
        // is checked.
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ExportTask().execute(jobs);
                } else {
                    // Permission Denied
                    AppUtils.showSimpleDialog(getActivity(), "",
                            AppUtils.getStringResource(R.string.message_permissionExternal));
                }
        }
    }

    /**
     * In pick mode the host activity must implement LongItemListener, or the cast throws;
     * otherwise the job is kept in the action sheet, which is then shown.
     */
    @Override
    public void onItemPicked(long id, NamedEntry item) {
        if (pickMode) {
            ((LongItemListener) getActivity()).onItemPicked(id, item);
        } else {
            bottomSheet.setItem(item);
            bottomSheet.show();
        }
    }

    /**
     * The job is deleted by id alone, using a Job filled with zeros; undo adds back the swiped
     * item object, so it must be a Job.
     */
    @Override
    public void onItemRemoved(Object item, long id) {
        // Удаляем запись из БД
        JobTable.delete(new Job(0, "", 0, "", 0, "", id, 0, 0, 0, 0, "", 0, 0), getLoaderManager().getLoader(0));
        // Создаем ссылку на кнопку и Snackbar
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_jobs);
        Snackbar.make(fab,
                AppUtils.getStringResource(R.string.job)
                        + " " + AppUtils.getStringResource(R.string.deleted_fm), Snackbar.LENGTH_LONG)
                .setAction(AppUtils.getStringResource(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // восстанавливаем запись
                        JobTable.add((Job) item, getLoaderManager().getLoader(0));
                    }
                })
                .show(); // Показываем Snackbar
    }

    /**
     * The callback interface requires this; toggling has no effect on jobs.
     */
    @Override
    public void onToggled(long id, boolean isToggled) {
    }

    /**
     * Moving rows does not reorder stored jobs.
     */
    @Override
    public void onItemMoved(long first, long second, long d1, long d2) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("filterPeriod", filterPeriod);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        outState.putBundle("tuning", tuning.getBundle());
    }

    /**
     * Handles the custom range dialog; a zero start or end, or a missing saved state, leaves the
     * list as last loaded, with filterPeriod still 9 in preferences.
     */
    @Override
    public void onFragmentCallback(DialogFragment fragment) {
        AppUtils.DateRangeDialog period = (AppUtils.DateRangeDialog) fragment;
        if (period != null) {
            long start = period.getStartMillis();
            long end = period.getEndMillis();
            Bundle savedState = period.getSavedState();
            if (start != 0 && end != 0 && savedState != null) {
                periodStart = start;
                periodEnd = end;
                AppUtils.putLongPref("JobsPeriodStart", periodStart);
                AppUtils.putLongPref("JobsPeriodEnd", periodEnd);
                // The dialog's bundle, built from tuning, gets the new range and becomes the
                // argument for the restart below.
                savedState.putLong("filterPeriodStart", periodStart);
                savedState.putLong("filterPeriodEnd", periodEnd);
                SpinnerPlus spinner = period.getSpinner();
                if (spinner != null) {
                    SpinAdapterPlus spinAdapter = (SpinAdapterPlus) spinner.getAdapter();
                    // If the spinner reports the selection again, the listener takes the restore
                    // path: it keeps 9, copies the new range into tuning and reloads without
                    // reopening the dialog.
                    restoringFilter = true;
                    spinner.setAdapter(spinAdapter);
                    spinner.setSelection(filterPeriod);
                }
                getLoaderManager().restartLoader(0, savedState, this);
            }
        }
    }

    /**
     * Request code 1 makes the result an insert, so no id is sent; the copy keeps the client,
     * project, task, dates, cost, price and notes of the picked job.
     */
    void copyItem() {
        try {
            Job job = (Job) bottomSheet.getItem();
            if (job != null) {
                Intent intent = new Intent(getActivity(), JobActivity.class);
                intent.putExtra("newCopy", true);
                intent.putExtra("realCopy", true);
                intent.putExtra("clientId", job.getClientId());
                intent.putExtra("clientName", job.getClientName());
                intent.putExtra("projectId", job.getProjectId());
                intent.putExtra("projectName", job.getProjectName());
                intent.putExtra("taskId", job.getTaskId());
                intent.putExtra("taskName", job.getTaskName());
                intent.putExtra("startDate", job.getStartDate());
                intent.putExtra("endDate", job.getEndDate());
                intent.putExtra("cost", job.getRate());
                intent.putExtra("notes", job.getNotes());
                intent.putExtra("price", job.getPrice());
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            AppUtils.logError("JobsFragment.copyItem", e);
        }
    }

    /**
     * Sends the id with every field, and request code 2 makes onActivityResult update that record.
     */
    void openItem() {
        try {
            Job job = (Job) bottomSheet.getItem();
            if (job != null) {
                Intent intent = new Intent(getActivity(), JobActivity.class);
                intent.putExtra("id", job.getId());
                intent.putExtra("clientId", job.getClientId());
                intent.putExtra("clientName", job.getClientName());
                intent.putExtra("projectId", job.getProjectId());
                intent.putExtra("projectName", job.getProjectName());
                intent.putExtra("taskId", job.getTaskId());
                intent.putExtra("taskName", job.getTaskName());
                intent.putExtra("startDate", job.getStartDate());
                intent.putExtra("endDate", job.getEndDate());
                intent.putExtra("cost", job.getRate());
                intent.putExtra("price", job.getPrice());
                intent.putExtra("notes", job.getNotes());
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            AppUtils.logError("JobsFragment.openItem", e);
        }
    }

    void shareItem() {
        try {
            Job job = (Job) bottomSheet.getItem();
            if (job != null) {
                // The subject is "project, client", and the body is the task name, a blank line,
                // then the notes.
                String text = job.getTaskName() + "\n\n" + job.getNotes();
                AppUtils.shareText(getActivity(), job.getProjectName() + ", " + job.getClientName(), text);
            }
        } catch (Exception e) {
            AppUtils.logError("JobsFragment.sendItem", e);
        }
    }

    /**
     * An inner class, so it reads the fragment's tuning and activity while it runs; the job list
     * arrives as the first execute argument.
     */
    class ExportTask extends AsyncTask<ArrayList<Job>, Void, Void> {

        @Override
        protected Void doInBackground(ArrayList<Job>... jobs) {
            return exportJobs(jobs);
        }

        protected Void exportJobs(ArrayList<Job>[] jobs) {
            // Only the first argument is used; a null list means no file and no share.
            ArrayList<Job> jobList = jobs[0];
            if (jobList != null) {
                File directory = App.getAppContext().getExternalCacheDir();
                // The file is written to the app's external cache directory under the localized
                // "jobs" title with an .xls suffix.
                String fileName = AppUtils.getStringResource(R.string.jobs).trim() + ".xls";
                File file = new File(directory, fileName);
                WorkbookSettings workbookSettings = new WorkbookSettings();

                // The workbook uses the currency locale when CurrencyInfo gives one, and en_US
                // otherwise.
                if (new CurrencyInfo().getLocale() != null)
                    workbookSettings.setLocale(new CurrencyInfo().getLocale());
                else
                    workbookSettings.setLocale(new Locale("en", "US"));

                // Set once every row is added; a failure after that clears it, and only a complete
                // file is shared.
                boolean complete = false;
                WritableWorkbook workbook;
                try {
                    workbook = Workbook.createWorkbook(file, workbookSettings);
                    // create first sheet named "App Name"
                    WritableSheet sheet = workbook.createSheet(AppUtils.getStringResource(R.string.app_name), 0);
                    try {

                        // Header row
                        sheet.addCell(new Label(0, 0, AppUtils.getStringResource(R.string.client)));
                        sheet.addCell(new Label(1, 0, AppUtils.getStringResource(R.string.project)));
                        sheet.addCell(new Label(2, 0, AppUtils.getStringResource(R.string.task)));
                        sheet.addCell(new Label(3, 0, AppUtils.getStringResource(R.string.from)));
                        sheet.addCell(new Label(4, 0, AppUtils.getStringResource(R.string.to)));
                        sheet.addCell(new Label(5, 0, AppUtils.getStringResource(R.string.minutes)));
                        sheet.addCell(new Label(6, 0,
                                AppUtils.getStringResource(R.string.hrate) + ", " + new CurrencyInfo().getSymbol()));
                        sheet.addCell(new Label(7, 0, AppUtils.getStringResource(R.string.cost)));
                        sheet.addCell(new Label(8, 0, AppUtils.getStringResource(R.string.notes)));

                        // the placeholders at the head of the list (two on large layouts) have
                        // id 0 and are skipped
                        // Row 0 holds the header, so data starts at row 1.
                        int row = 1;
                        for (Job element : jobList) {
                            // write data to first sheet
                            if (element.getId() != 0) {
                                sheet.addCell(new Label(0, row, element.getClientName()));
                                sheet.addCell(new Label(1, row, element.getProjectName()));
                                sheet.addCell(new Label(2, row, element.getTaskName()));
                                // Start and end are written as short date-time text in the
                                // device's default locale, not as spreadsheet dates.
                                sheet.addCell(new Label(3, row, DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                        DateFormat.SHORT).format(element.getStartDate())));
                                sheet.addCell(new Label(4, row, DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                        DateFormat.SHORT).format(element.getEndDate())));
                                sheet.addCell(new Label(5, row, Long.toString(element.getDuration())));
                                // Column 6, headed hourly rate, gets getPrice, and column 7,
                                // headed cost, gets getRate, both written as text.
                                sheet.addCell(new Label(6, row, Float.toString(element.getPrice())));
                                sheet.addCell(new Label(7, row, Float.toString(element.getRate())));
                                sheet.addCell(new Label(8, row, element.getNotes()));
                                row++;
                            }
                        }
                        complete = true;
                    } catch (RowsExceededException e) {
                        e.printStackTrace();
                    } catch (WriteException e) {
                        e.printStackTrace();
                    }

                    // Writing and closing the workbook; it is closed even when writing fails
                    try {
                        workbook.write();
                    } finally {
                        try {
                            workbook.close();
                        } catch (WriteException e) {
                            e.printStackTrace();
                            complete = false;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    complete = false;
                }
                int filter = tuning.getInt("filter");
                String period = AppUtils.periodLabel(filter,
                        AppUtils.getStringResource(R.string.period), tuning.getBundle());
                if (complete)
                    AppUtils.shareFile(getActivity(), file, AppUtils.getStringResource(R.string.app_name)
                        + ", " + AppUtils.getStringResource(R.string.jobs) + ", " + period, "*/xls");
            }
            return null;
        }
    }
}
