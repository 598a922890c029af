/*
 * Lists payment records in a RecyclerView fed by loader 0, which reads PaymentTable using a filter
 * bundle, and lets the user add, edit, copy, delete and export them. The filter state lives in
 * filters, periodFilter, periodStart and periodEnd. onActivityCreated builds it from preferences
 * and then from saved instance state, and the period spinner, the tuning screen and the date range
 * dialog each change it and restart loader 0 with it. onLoadFinished puts filter entries ahead of
 * the loaded rows and hands the list to the adapter, and ExportTask writes that same list to a
 * spreadsheet. Edits happen in PaymentActivity, whose results come back through onActivityResult
 * and go to PaymentTable together with loader 0.
 */
package com.nortaria.timetracker.payments;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jxl.write.biff.RowsExceededException;
import jxl.write.WritableWorkbook;
import jxl.WorkbookSettings;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.AppUtils.DateRangeDialog;
import com.nortaria.timetracker.nortaria.FragmentCallback;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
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

/**
 * Serves as its own callback for loader 0, as the listener handed to PaymentAdapter, and as the
 * listener of the DateRangeDialog it opens.
 */
public class PaymentsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<PaymentItem>>,
        TrackerCallback, FragmentCallback, LongItemListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the results apart by these
     * values, so they must stay distinct. The floating button and copyItem both use
     * REQUEST_CREATE_ITEM.
     */
    private static final int REQUEST_CREATE_ITEM = 1;
    private static final int REQUEST_UPDATE_ITEM = 2;
    private static final int REQUEST_TUNE = 3;

    /**
     * Rebuilt by each onLoadFinished with the filter entries first. It is null until the first
     * load finishes, and ExportTask then writes nothing.
     */
    ArrayList<PaymentItem> payments;
    private PaymentAdapter adapter;
    /**
     * Created in onActivityCreated, so every reader below depends on that having run. Its bundle
     * is the args for every restart of loader 0 and holds keys such as "filter",
     * "filterPeriodStart" and "filterPeriodEnd".
     */
    private SettingsBundle filters;
    /**
     * Spinner position of the chosen period, stored in the preference "paymentsPeriod" and in
     * saved state as "filterPeriod".
     */
    private int periodFilter;
    /**
     * True while the code itself sets the spinner selection, so the listener restores periodFilter
     * instead of taking the position as a user choice.
     */
    private boolean suppressFilterEvent;
    /**
     * Bounds of the custom range in milliseconds, as handed to DateRangeDialog. onFragmentCallback
     * stores them in preferences.
     */
    private long periodStart, periodEnd;
    /**
     * Holds the item picked in onItemPicked so that openItem and copyItem can read it back after a
     * bottom sheet action.
     */
    private BottomSheet bottomSheet;

    /**
     * Each restartLoader goes through onCreateLoader and builds a new loader holding the new
     * filter bundle, and createList reads the records with it.
     */
    public static class PaymentsLoader extends ListLoader<List<PaymentItem>> {
        Bundle bundle;

        public PaymentsLoader(Context ctx, Bundle b) {
            super(ctx);
            bundle = b;
        }

        @Override
        protected List<PaymentItem> createList() {
            return new PaymentTable().getAllRecords(0, 0, bundle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment contributes items to the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_payments, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on, so a cancelled screen changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CREATE_ITEM) {
                long clientId = data.getLongExtra("clientId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                long taskId = data.getLongExtra("taskId", 0);
                long docDate = data.getLongExtra("docDate", 0);
                long duration = data.getLongExtra("duration", 0);
                // A null or non-numeric "cost" extra makes parseFloat throw, and the empty catch
                // leaves cost at 0. For example "12.5" gives 12.5f and "abc" gives 0.
                float cost = 0;
                try {
                    cost = Float.parseFloat(data.getStringExtra("cost"));
                } catch (Exception e) { }
                String notes = data.getStringExtra("notes");
                // A result with zero or negative duration is dropped without saving or notice.
                if (duration > 0) {
                    // Id 0 marks a new record, and the names stay empty because only the ids are
                    // passed.
                    PaymentItem p = new PaymentItem(0, clientId, "", projectId, "", taskId, "", docDate, notes, 0, duration, cost);
                    PaymentTable.add(p, getLoaderManager().getLoader(0));
                }
            } else {
                // Same fields as the create path, plus the row id taken from the "id" extra that
                // openItem sent.
                if (requestCode == REQUEST_UPDATE_ITEM) {
                    long id = data.getLongExtra("id", 0);
                    long clientId = data.getLongExtra("clientId", 0);
                    long projectId = data.getLongExtra("projectId", 0);
                    long taskId = data.getLongExtra("taskId", 0);
                    long docDate = data.getLongExtra("docDate", 0);
                    long duration = data.getLongExtra("duration", 0);
                    float cost = 0;
                    try {
                        cost = Float.parseFloat(data.getStringExtra("cost"));
                    } catch (Exception e) { }
                    String notes = data.getStringExtra("notes");
                    if (duration > 0) {
                        PaymentItem p = new PaymentItem(id, clientId, "", projectId, "", taskId, "", docDate, notes, 0, duration, cost);
                        PaymentTable.update(p, getLoaderManager().getLoader(0));
                    }
                } else {
                    // The tuning screen sends back a full bundle that replaces the filters, and
                    // loader 0 is rebuilt with it.
                    if (requestCode == REQUEST_TUNE) {
                        filters.setBundle(data.getBundleExtra("tuning"));
                        getLoaderManager().restartLoader(0, filters.getBundle(), this);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 100 is the request code that onOptionsItemSelected passes to requestPermissions.
        if (requestCode == 100) {
            // An empty grantResults array is treated as a denial, which shows the permission
            // message instead of exporting.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ExportTask().execute(payments);
            } else {
                AppUtils.showSimpleDialog(getActivity(), "", AppUtils.getStringResource(R.string.message_permissionExternal));
            }
        }
    }

    /**
     * Writes the payment list to an .xls file off the main thread and shares it only when every
     * row was written and the workbook closed without error.
     */
    class ExportTask extends AsyncTask<ArrayList<PaymentItem>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<PaymentItem>... params) {
            // Only the first argument is read, the list passed to execute().
            ArrayList<PaymentItem> items = params[0];
            if (items != null) {
                // The file name comes from the payments string resource, and the file goes into
                // the app's external cache directory.
                String strName = AppUtils.getStringResource(R.string.payments).trim() + ".xls";
                File file = new File(App.getAppContext().getExternalCacheDir(),strName);
                WorkbookSettings settings = new WorkbookSettings();

                // The workbook locale comes from CurrencyInfo, with en-US used when that gives
                // none.
                if (new CurrencyInfo().getLocale() != null) {
                    settings.setLocale(new CurrencyInfo().getLocale());
                } else {
                    settings.setLocale(new Locale("en", "US"));
                }

                // Set once every row is added; a failure after that clears it, and only a complete
                // file is shared.
                boolean complete = false;
                WritableWorkbook workbook;
                try {
                    workbook = jxl.Workbook.createWorkbook(file, settings);
                    // create a new sheet in the workbook
                    jxl.write.WritableSheet sheet = workbook.createSheet(
                            AppUtils.getStringResource(R.string.app_name), 0);
                    try {
                        // Row 0 is the header, with seven columns in the order the data rows below
                        // use.
                        sheet.addCell(new jxl.write.Label(0, 0,
                                AppUtils.getStringResource(R.string.date)));
                        sheet.addCell(new jxl.write.Label(1, 0,
                                AppUtils.getStringResource(R.string.client)));
                        sheet.addCell(new jxl.write.Label(2, 0,
                                AppUtils.getStringResource(R.string.project)));
                        sheet.addCell(new jxl.write.Label(3, 0,
                                AppUtils.getStringResource(R.string.task)));
                        sheet.addCell(new jxl.write.Label(4, 0,
                                AppUtils.getStringResource(R.string.minutes)));
                        sheet.addCell(new jxl.write.Label(5, 0,
                                AppUtils.getStringResource(R.string.cost)));
                        sheet.addCell(new jxl.write.Label(6, 0,
                                AppUtils.getStringResource(R.string.realnotes)));
                        // onLoadFinished puts a filter entry built from the filter values at the
                        // head of payments (two on large layouts), each with id 0, so those are skipped.
                        boolean firstLine = true; // Skip the leading filter entry
                        // count is the sheet row of the next data item, and skipped entries don't
                        // advance it. With [filter, A, B], A goes to row 1 and B to row 2.
                        int count = 1;
                        for (PaymentItem item : items) {
                            // The first element is skipped whatever its id, and any later element
                            // only when its id is 0.
                            if (firstLine || item.getId() == 0) {
                                firstLine = false;
                                continue;
                            }
                            // The date is formatted as text using the device's default locale, not
                            // the workbook locale.
                            jxl.write.Label label = new jxl.write.Label(
                                    0,
                                    count,
                                    DateFormat.getDateTimeInstance(
                                            DateFormat.SHORT,
                                            DateFormat.SHORT).format(
                                            item.getDocDate()));
                            sheet.addCell(label);
                            label = new jxl.write.Label(1, count, item.getClientName());
                            sheet.addCell(label);
                            label = new jxl.write.Label(2, count, item.getProjectName());
                            sheet.addCell(label);
                            label = new jxl.write.Label(3, count, item.getTaskName());
                            sheet.addCell(label);
                            // Duration and cost are written as text labels, so 90 becomes "90" and
                            // 12.5f becomes "12.5".
                            label = new jxl.write.Label(4, count, Long.toString(item.getDuration()));
                            sheet.addCell(label);
                            label = new jxl.write.Label(5, count, Float.toString(item.getCost()));
                            sheet.addCell(label);
                            label = new jxl.write.Label(6, count, item.getNotes());
                            sheet.addCell(label);
                            count++;
                        }
                        // Reached only when every addCell call succeeded. A cell failure jumps to
                        // the catches with complete still false, but the workbook is still written
                        // and closed.
                        complete = true;
                    } catch (RowsExceededException e) {
                        e.printStackTrace();
                    } catch (jxl.write.WriteException e) {
                        e.printStackTrace();
                    }
                    // The workbook is closed even when writing fails.
                    try {
                        // An IOException from write still runs the finally close before it reaches
                        // the outer catch.
                        workbook.write();
                    } finally {
                        try {
                            workbook.close();
                        } catch (jxl.write.WriteException e) {
                            e.printStackTrace();
                            complete = false;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    complete = false;
                }
                // The share text names the period from the "filter" value and the filter bundle.
                String description = AppUtils.periodLabel(filters.getInt("filter"), AppUtils.getStringResource(R.string.period), filters.getBundle());
                if (complete)
                    AppUtils.shareFile(getActivity(), file, AppUtils.getStringResource(R.string.app_name) + ", " + AppUtils.getStringResource(R.string.payments) + ", " + description, "*/xls");
            }
            // Nothing is returned, and no onPostExecute runs on the main thread.
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The current filters go to TuningActivity, and its result comes back as REQUEST_TUNE.
        if (id == R.id.action_tune) {
            Intent intent = new Intent(getActivity(), TuningActivity.class);
            intent.putExtra("tuning", filters.getBundle());
            try {
                // The activity is started only when something can handle the intent, so
                // startActivityForResult is not called when nothing can.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_TUNE);
                }
            } catch (Exception e) {
                AppUtils.logError("PaymentsFragment.onOptionsItemSelected", e);
            }
        } else if (id == R.id.action_export) {
            // On M and later the storage permission is requested at runtime first, and the export
            // then starts from onRequestPermissionsResult. On earlier versions it starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] strings = new String[1];
                strings[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                requestPermissions(strings, 100);
            } else {
                new ExportTask().execute(payments);
            }
        }
        // Every menu item, handled or not, falls through to the base class result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onToggled(long itemId, boolean isChecked) {
        // empty
    }

    @Override
    public void onItemRemoved(final Object item, long id) {
        // Only the id is filled in, and every other field of this item is zero or empty.
        PaymentTable.delete(new PaymentItem(id, 0, "", 0, "", 0, "", 0, "", 0, 0, 0), getLoaderManager().getLoader(0));
        // Notify the user about the item being deleted
        // With the possibility to undo
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        Snackbar.make(fab, AppUtils.getStringResource(R.string.payment) + " " +
                AppUtils.getStringResource(R.string.deleted_fm), Snackbar.LENGTH_LONG)
                .setAction(AppUtils.getStringResource(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PaymentTable.add((PaymentItem) item, getLoaderManager().getLoader(0));
                    }
                })
                .show();
    }

    @Override
    public android.support.v4.content.Loader<List<PaymentItem>> onCreateLoader(int id, Bundle args) {

        // The loader id is ignored, and every loader is a PaymentsLoader with args as its filter
        // bundle.
        return new PaymentsLoader(getActivity(), args);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<PaymentItem>> loader) {
        // The loader is being reset, so clear the adapter's data.
        if (adapter != null) {
            // An empty list, not null, is set so the adapter always holds a list.
            adapter.setItems(new ArrayList<PaymentItem>());
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<PaymentItem>> loader, List<PaymentItem> list) {
        LinearLayout emptyState = (LinearLayout)getActivity().findViewById(R.id.empty_state);
        // For a null list the help text appears only when AppUtils.incrementCounter returns 1 for
        // "paymentsEmptyState". Otherwise the empty-state view is left as it was.
        if (list == null) {
            if (AppUtils.incrementCounter("paymentsEmptyState") == 1) {
                TextView tvEmptyText = (TextView)getActivity().findViewById(R.id.empty_state_text);
                tvEmptyText.setText(AppUtils.getStringResource(R.string.help_payments));
                emptyState.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-null list hides the empty state even when it has no rows.
            emptyState.setVisibility(View.GONE);
        }

        // A new list on each load, so a running export keeps the list it was given. The filter
        // entry carries the filter ids and names with id 0 and date 0.
        payments = new ArrayList<PaymentItem>();
        payments.add(new PaymentItem(0, filters.getLong("clientId"), filters.getString("clientName"),
                filters.getLong("projectId"), filters.getString("projectName"), filters.getLong("taskId"),
                filters.getString("taskName"), 0, "", 0, 0, 0.0f));
        // Large layouts use the two-column grid set up in onActivityCreated(), and a second copy of the filter
        // entry is added there.
        if (getResources().getBoolean(R.bool.large_layout)) {
            payments.add(new PaymentItem(0, filters.getLong("clientId"), filters.getString("clientName"),
                    filters.getLong("projectId"), filters.getString("projectName"), filters.getLong("taskId"),
                    filters.getString("taskName"), 0, "", 0, 0, 0.0f));
        }
        // Loaded rows follow the filter entries, so on large layouts the first loaded row is at
        // index 2.
        if (list != null) {
            for (PaymentItem item : list) {
                payments.add(item);
            }
        }
        // Set the new data in the adapter.
        if (adapter != null) {
            // adapter is null until onActivityCreated has run, and the list is then kept only in
            // payments.
            adapter.setItems(payments);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Set before the spinner is built so that the setSelection call below restores the stored
        // period instead of counting as a user choice.
        suppressFilterEvent = true;
        inflater.inflate(R.menu.job_menu, menu);
        final MenuItem nortaria_filter = menu.findItem(R.id.nortaria_filter);
        View view = nortaria_filter.getActionView();
        if (view instanceof SpinnerPlus) {
            final SpinnerPlus spinner = (SpinnerPlus) view;
            ArrayList<String> periods = AppUtils.getPeriodNames();
            // The support action bar's themed context makes the spinner items match the toolbar.
            SpinAdapterPlus adapter = new SpinAdapterPlus(((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, periods);
            spinner.setAdapter(adapter);
            // This listener fires even when the same position is chosen again, so choosing the
            // custom range a second time reopens the dialog.
            spinner.setOnItemSelectedEvenIfUnchangedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (suppressFilterEvent) {
                                filters.putInt("filter", periodFilter);
                            } else {
                                filters.putInt("filter", position);
                                periodFilter = position;
                            }
                            // The period is stored in preferences, and the current range is copied
                            // into filters so the loader sees it.
                            AppUtils.putIntPref("paymentsPeriod", periodFilter);
                            filters.putLong("filterPeriodStart", periodStart);
                            filters.putLong("filterPeriodEnd", periodEnd);

                            // When the user picks position 9, the date range dialog opens and the
                            // reload waits for onFragmentCallback. On the code-driven call the
                            // stored range is reloaded directly.
                            if (periodFilter == 9  && !suppressFilterEvent) {
                                DateRangeDialog d = new DateRangeDialog();
                                d.setListener(PaymentsFragment.this);
                                d.setUseFragmentHost(true);
                                d.setSavedState(filters.getBundle());
                                d.setStartMillis(periodStart);
                                d.setEndMillis(periodEnd);
                                d.setSpinner(spinner);
                                d.show(getFragmentManager(),"CustomPeriod");
                            } else {
                                getLoaderManager().restartLoader(0, filters.getBundle(), PaymentsFragment.this);
                            }
                            // Cleared after the first code-driven event so later selections count
                            // as the user's.
                            if (suppressFilterEvent) {
                                suppressFilterEvent = false;
                            }
                            SpinAdapterPlus adapter = (SpinAdapterPlus)spinner.getAdapter();
                            if (adapter != null) {
                                // The adapter gets the current range for its label.
                                adapter.setRange(periodStart, periodEnd);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // nothing
                        }
                    });
            // Loader 0 is started in this class only by restartLoader calls, so the first load on
            // display comes from the listener run that this selection triggers.
            if (suppressFilterEvent) {
                spinner.setSelection(periodFilter);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.payments);
        // The floating button opens an empty PaymentActivity, and its result is handled as
        // REQUEST_CREATE_ITEM.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        PaymentActivity.class);
                startActivityForResult(intent, REQUEST_CREATE_ITEM);
            }
        });
        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        LinearLayoutManager llm;
        // Use a linear layout manager
        llm = new LinearLayoutManager(getActivity()
                .getApplicationContext());
        // Large layouts get a two-column grid, and the others get the linear manager.
        rv.setLayoutManager(getResources().getBoolean(R.bool.large_layout) ?
                new android.support.v7.widget.GridLayoutManager(getActivity(), 2) : llm);

        // Create the adapter for the payment items
        adapter = new PaymentAdapter(this, this, getActivity());

        // Set it as the adapter for the RecyclerView.
        rv.setAdapter(adapter);

        // Swiping toward START removes an item through the adapter.
        SwipeItemCallback swipeItemCallback = new SwipeItemCallback(adapter, false, true, android.support.v7.widget.helper.ItemTouchHelper.START);
        android.support.v7.widget.helper.ItemTouchHelper itemtouchhelper = new android.support.v7.widget.helper.ItemTouchHelper(swipeItemCallback);
        itemtouchhelper.attachToRecyclerView(rv);

        // Preference values are read first so that saved instance state, when present, overrides
        // them on recreation.
        filters = new SettingsBundle();
        filters.putString("title", AppUtils.getStringResource(R.string.payments));
        periodFilter = AppUtils.getIntPref("paymentsPeriod");
        periodStart = AppUtils.getLongPref("paymentsPeriodStart");
        periodEnd = AppUtils.getLongPref("paymentsPeriodEnd");
        if(savedInstanceState != null) {
            // Restore saved instance
            periodFilter = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
            // The saved filter bundle replaces the fresh one, dropping the "title" put above
            // unless the saved bundle has it.
            filters.setBundle(savedInstanceState.getBundle("tuning"));
        }


        // Bottom Sheet Dialog for the Recycler View items
        bottomSheet = new BottomSheet(getActivity());
        // Inflated with no parent because the view is handed to the BottomSheet as its content.
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.nortaria_bottom_sheet, null);
        rv = (RecyclerView) sheetView.findViewById(R.id.bs_rv);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        ArrayList<BottomSheetItem> itemList = new ArrayList<>();
        // The action codes 1 and 2 are the ones onItemClick checks below.
        itemList.add(new BottomSheetItem(R.drawable.ic_edit_black_24dp, AppUtils.getStringResource(R.string.edit), 1));
        itemList.add(new BottomSheetItem(R.drawable.ic_content_copy_black_24dp, AppUtils.getStringResource(R.string.copy), 2));
        BottomSheetAdapter bsAdapter = new BottomSheetAdapter(itemList, new BottomSheetAdapter.BottomSheetItemListener() {
            @Override
            public void onItemClick(BottomSheetItem item) {
                // The sheet is dismissed before the action runs, and the item it holds is still
                // read by openItem and copyItem.
                bottomSheet.dismiss();
                if (item.getAction() == 1) {
                    // Edit
                    openItem();
                }  else if (item.getAction() == 2) {
                    // Copy
                    copyItem();
                }
            }
        });
        rv.setAdapter(bsAdapter);
        bottomSheet.setContentView(sheetView);
    }

    /**
     * Sends every field and the row id to PaymentActivity. The result is handled as
     * REQUEST_UPDATE_ITEM and updates that row.
     */
    void openItem() {
        try {
            PaymentItem item = (PaymentItem)bottomSheet.getItem();
            if (item != null) {
                Intent intent = new Intent(getActivity(),
                        com.nortaria.timetracker.payments.PaymentActivity.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("clientId", item.getClientId());
                intent.putExtra("clientName", item.getClientName());
                intent.putExtra("projectId", item.getProjectId());
                intent.putExtra("projectName", item.getProjectName());
                intent.putExtra("taskId", item.getTaskId());
                intent.putExtra("taskName", item.getTaskName());
                intent.putExtra("docDate", item.getDocDate());
                intent.putExtra("duration", item.getDuration());
                intent.putExtra("cost", item.getCost());
                intent.putExtra("notes", item.getNotes());
                startActivityForResult(intent, REQUEST_UPDATE_ITEM);
            }
        } catch (Exception e) {
            AppUtils.logError("PaymentsFragment.openItem", e);
        }
    }

    /**
     * Sends the fields without an id and with "newCopy" set. The result is handled as
     * REQUEST_CREATE_ITEM, so the copy is saved as a new record.
     */
    void copyItem() {
        try {
            PaymentItem item = (PaymentItem)bottomSheet.getItem();
            if (item != null) {
                Intent intent = new Intent(getActivity(),
                        com.nortaria.timetracker.payments.PaymentActivity.class);
                intent.putExtra("newCopy", true);
                intent.putExtra("clientId", item.getClientId());
                intent.putExtra("clientName", item.getClientName());
                intent.putExtra("projectId", item.getProjectId());
                intent.putExtra("projectName", item.getProjectName());
                intent.putExtra("taskId", item.getTaskId());
                intent.putExtra("taskName", item.getTaskName());
                intent.putExtra("docDate", item.getDocDate());
                intent.putExtra("duration", item.getDuration());
                intent.putExtra("cost", item.getCost());
                intent.putExtra("notes", item.getNotes());
                startActivityForResult(intent, REQUEST_CREATE_ITEM);
            }
        } catch (Exception e) {
            AppUtils.logError("PaymentsFragment.copyItem", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onActivityCreated() when the state is restored.
        outState.putInt("filterPeriod", periodFilter);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        // The full filter bundle is saved so that the tuning choices survive recreation.
        outState.putBundle("tuning", filters.getBundle());

    }

    @Override
    public void onItemPicked(long itemId, NamedEntry item) {
        // Called when a list item is chosen. It keeps the item in the sheet for the edit and copy
        // actions.
        bottomSheet.setItem(item);
        bottomSheet.show();
    }

    @Override
    public void onItemMoved(long itemId1, long itemId2, long itemId1Secondary, long itemId2Secondary) {
    }

    /**
     * Called by the DateRangeDialog opened from the spinner listener once a custom range is
     * entered.
     */
    @Override
    public void onFragmentCallback(android.support.v4.app.DialogFragment parentFragment) {
        // Custom period was typed in
        // Retrieve the start and end dates here
        DateRangeDialog dialog = (DateRangeDialog)parentFragment;
        if (dialog != null) {
            long start = dialog.getStartMillis();
            long end = dialog.getEndMillis();
            Bundle savedState = dialog.getSavedState();
            // The range is taken only when both bounds are non-zero and the dialog has saved
            // state, and nothing changes otherwise.
            if (start != 0 && end != 0 && savedState != null) {
                periodStart = start;
                periodEnd = end;
                // Stored so that the next onActivityCreated reads this range.
                AppUtils.putLongPref("paymentsPeriodStart", periodStart);
                AppUtils.putLongPref("paymentsPeriodEnd", periodEnd);
                // The dialog's saved state bundle gets the new range and becomes the loader args
                // below.
                savedState.putLong("filterPeriodStart", periodStart);
                savedState.putLong("filterPeriodEnd", periodEnd);

                // Update range label
                SpinnerPlus spinner = dialog.getSpinner();
                if (spinner != null) {
                    SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                    // Setting the adapter and selection again with the flag set reruns the
                    // listener as a code-driven event. That refreshes the range label without
                    // reopening the dialog.
                    suppressFilterEvent = true;
                    spinner.setAdapter(adapter);
                    spinner.setSelection(periodFilter);
                }

                // Loader 0 is rebuilt with the dialog's bundle, which now holds the new range.
                getLoaderManager().restartLoader(0, savedState, this);
            }
        }
    }
}
