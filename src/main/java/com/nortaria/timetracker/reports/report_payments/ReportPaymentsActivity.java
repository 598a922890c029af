/*
 * Shows the payments report, grouped by client or by date depending on the "byDates" intent extra,
 * with a period spinner in the toolbar and a settings screen. Every change of period, custom date
 * range or settings ends in restartLoader with a bundle of filter values, and PaymentsLoader reads
 * the rows on a worker thread. onLoadFinished puts a title row and a totals row in front of the
 * loaded rows and hands the list to the adapter. The ignoreSelection flag lets the spinner be set
 * from code without acting as a user choice. The period and its bounds survive restarts through
 * preferences and the saved instance state.
 */
package com.nortaria.timetracker.reports.report_payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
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
import com.nortaria.timetracker.nortaria.AppUtils.DateRangeDialog;
import com.nortaria.timetracker.nortaria.FragmentCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;

import java.util.ArrayList;
import java.util.List;

/*****************************************************************************************************************
* Отчет по платежам
 *****************************************************************************************************************/
public class ReportPaymentsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<PaymentItem>>, FragmentCallback{
    private PaymentReportAdapter adapter;

    private SettingsBundle params;
    private int filterPeriod;
    private long periodStart;
    private long periodEnd;
    private boolean ignoreSelection;

    /**
     * Rebuilt on each load with the title row at index 0 and the totals row at index 1, followed
     * by the loaded rows.
     */
    ArrayList<PaymentItem> rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_payments);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);

        LinearLayoutManager llm= new LinearLayoutManager(getApplicationContext());
        rv.setLayoutManager(llm);

        adapter= new PaymentReportAdapter();
        rv.setAdapter(adapter);

        params= new SettingsBundle();
        params.putString("title", AppUtils.getStringResource(R.string.reportPayments));
        params.putInt("showNotesValue", 10);

        Intent intent= getIntent();
        boolean byDates= intent.getBooleanExtra("byDates", false);

        // The key is put only in the by-dates mode; PaymentsLoader and onLoadFinished both branch
        // on it.
        if (byDates)
            params.putInt("byDates", 1);

        if (byDates) { //по датам
            setTitle(AppUtils.getStringResource(R.string.reportPaymentsDates));

        } else { //общие итоги
            setTitle(AppUtils.getStringResource(R.string.reportPayments));
        }

        //загрузка параметров, если активити уже выполнялся
        filterPeriod= AppUtils.getIntPref("ReportsPeriod");
        // The last period and custom range come from preferences first, and a saved instance state
        // overrides them after a rotation or restart.
        periodStart= AppUtils.getLongPref("ReportsPeriodStart");
        periodEnd= AppUtils.getLongPref("ReportsPeriodEnd");

        if (savedInstanceState!=null){
            filterPeriod= savedInstanceState.getInt("filterPeriod", 0);
            periodStart= savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd= savedInstanceState.getLong("filterPeriodEnd", 0);
        }
    }

//*****************************************************************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //сохраняем период выборки и настройки
        outState.putInt("filterPeriod", filterPeriod);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        // The whole filter bundle is saved so the settings from TuningActivity are not lost on a
        // restart.
        outState.putBundle("tuning", params.getBundle());

        super.onSaveInstanceState(outState);
    }

//*****************************************************************************************************************
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        filterPeriod= savedInstanceState.getInt("filterPeriod", 0);
        periodStart= savedInstanceState.getLong("filterPeriodStart", 0);
        periodEnd= savedInstanceState.getLong("filterPeriodEnd", 0);
        // The params object was already created in onCreate, which runs before this method, so
        // only its contents are replaced here.
        params.setBundle(savedInstanceState.getBundle("tuning"));

        super.onRestoreInstanceState(savedInstanceState);
    }

//*****************************************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's first spinner selection is set from code below, so it must restore the saved
        // period instead of being handled as a new choice.
        ignoreSelection=true;
        getMenuInflater().inflate(R.menu.report_menu, menu);

        //спиннер выбора периода
        final MenuItem periodItem = menu.findItem(R.id.nortaria_filter);
        View actionView = periodItem.getActionView();

        // Without the custom spinner there is no period control, and no load is started from here.
        if (!(actionView instanceof SpinnerPlus)) {
            return true;
        }

        final SpinnerPlus spinner = (SpinnerPlus) actionView;
        ArrayList<String> periods= AppUtils.getPeriodNames();

        SpinAdapterPlus dataAdapter;
        dataAdapter = new SpinAdapterPlus(getSupportActionBar().getThemedContext(),
                R.layout.nortaria_spinner_item,
                periods);

        spinner.setAdapter(dataAdapter);
        // This listener also fires when the same item is chosen again, so picking the custom range
        // a second time reopens the dialog.
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // During a programmatic selection the stored period is used whatever position the
                // spinner reports, which keeps a restored custom range from being replaced.
                if (ignoreSelection){
                    params.putInt("filter", filterPeriod);

                } else {
                    params.putInt("filter", position);
                    filterPeriod= position;
                }

                // The period is written to preferences each time, so the next launch of a report
                // starts with it.
                AppUtils.putIntPref("ReportsPeriod", filterPeriod);
                params.putLong("filterPeriodStart", periodStart);
                params.putLong("filterPeriodEnd", periodEnd);

                // The code's own comment marks 9 as the custom period; it opens the range dialog
                // only for a real user choice, while a restored 9 loads straight away with the
                // saved bounds.
                if (filterPeriod==9 && !ignoreSelection){ //выбор произвольного периода

                    AppUtils.DateRangeDialog dialog = new DateRangeDialog();
                    dialog.setListener(ReportPaymentsActivity.this);
                    dialog.setUseFragmentHost(false);
                    // The dialog keeps the filter bundle and the spinner and gives both back in
                    // onFragmentCallback.
                    dialog.setSavedState(params.getBundle());
                    dialog.setStartMillis(periodStart);
                    dialog.setEndMillis(periodEnd);
                    dialog.setSpinner(spinner);
                    dialog.show(getSupportFragmentManager(), "CustomPeriod");

                } else { //стандартный период
                    getSupportLoaderManager().restartLoader(0, params.getBundle(), ReportPaymentsActivity.this);
                }

                // The flag is cleared only after the branch above, so just the single programmatic
                // selection is skipped.
                if (ignoreSelection)
                    ignoreSelection=false;

                //значения границы выборки
                SpinAdapterPlus adapter= (SpinAdapterPlus)spinner.getAdapter();
                // The adapter gets the current bounds, presumably so the spinner can show the
                // custom range.
                if (adapter!=null)
                    adapter.setRange(periodStart,periodEnd);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // This selection triggers the listener with ignoreSelection still set, which starts the
        // first load.
        if (ignoreSelection)
            spinner.setSelection(filterPeriod);

        return super.onCreateOptionsMenu(menu);
    }

//*******************************************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id==android.R.id.home){
            finish();
            return true;

        } else if (id == R.id.action_tune){ //настройки
            Intent intent = new Intent(ReportPaymentsActivity.this, TuningActivity.class);

            // This flag goes into the same params bundle that is then sent to TuningActivity.
            params.putInt("showNotes", 1);

            intent.putExtra("tuning", params.getBundle());

            try{
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Request code 3 is the one onActivityResult checks to take the returned
                    // settings.
                    startActivityForResult(intent, 3);
                }

            } catch (Exception e){
                AppUtils.logError("ReportPaymentsActivity.onOptionsItemSelected", e);
            }
        }

        return super.onOptionsItemSelected(item);
    }

//*******************************************************************************************************************
    /***
     * Получение результатов настройки параметров
     * @param requestCode код запроса
     * @param resultCode код результата
     * @param data данные с настройками
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //обрабатываем результат настройки
        if (resultCode==RESULT_OK){
            if (requestCode==3){

                // The returned bundle replaces all filter values, and a new load uses them right
                // away.
                params.setBundle(data.getBundleExtra("tuning"));
                getSupportLoaderManager().restartLoader(0, params.getBundle(), this);
            }
        }
    }

//*******************************************************************************************************************
    /***
     * Обработчик произвольного периода
     * @param fragment ссылка на закрываемый фрагмент
     */
    @Override
    public void onFragmentCallback(DialogFragment fragment) {
        DateRangeDialog dialog= (DateRangeDialog)fragment;

        // The dialog is used only when the cast yields an instance; a zero bound or missing state
        // below means the range was not confirmed, so nothing changes.
        if (dialog==null)
            return;

        long dateStart= dialog.getStartMillis();
        long dateEnd= dialog.getEndMillis();

        Bundle bundle= dialog.getSavedState();

        if (dateStart==0 || dateEnd==0 || bundle==null)
            return;

        periodStart= dateStart;
        periodEnd= dateEnd;

        //сохраняем период выборки
        AppUtils.putLongPref("ReportsPeriodStart", periodStart);
        AppUtils.putLongPref("ReportsPeriodEnd", periodEnd);

        // The new bounds go into the dialog's copy of the filters, which is the bundle passed to
        // the loader below.
        bundle.putLong("filterPeriodStart", periodStart);
        bundle.putLong("filterPeriodEnd", periodEnd);

        //изменяем спинер в меню
        SpinnerPlus spinner= dialog.getSpinner();
        if (spinner!=null){
            SpinAdapterPlus dataAdapter= (SpinAdapterPlus)spinner.getAdapter();

            // Setting the adapter and selection again refreshes the spinner's label; the flag
            // stops that selection from reopening the dialog, and the listener also restarts the
            // loader.
            ignoreSelection=true;
            spinner.setAdapter(dataAdapter);
            spinner.setSelection(filterPeriod);
        }

        //инициализируем загрузчик
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }

//******************************************************************************************************************
    @Override
    public Loader<List<PaymentItem>> onCreateLoader(int id, Bundle args) {
        return new PaymentsLoader(this, args);
    }

//*****************************************************************************************************************
    static public class PaymentsLoader extends ListLoader<List<PaymentItem>> {
        Bundle args;

        public PaymentsLoader(Context context, Bundle args) {
            super(context);

            this.args= args;
        }

        @Override
        protected List<PaymentItem> createList() {
            int byDates=0;
            // The key exists only for the by-dates mode, so without it the report groups by
            // client.
            if (args.containsKey("byDates"))
                byDates=args.getInt("byDates");

            if (byDates==1) //данные по датам
                return new PaymentReportLoader().loadRecordsByDate(0,0, args);
            else
                return new PaymentReportLoader().loadRecordsByClient(0,0, args);
        }
    }

//******************************************************************************************************************
    @Override
    public void onLoadFinished(Loader<List<PaymentItem>> loader, List<PaymentItem> list) {
        rows= new ArrayList<>();

        //добавляем строку заголовка
        rows.add(new PaymentItem("title",0,0,4,0,false));
        // The title row is built from the client, project and task currently in the filters.
        adapter.setJob(new PlanningInfo(
                params.getLong("clientId"),
                params.getLong("projectId"),
                params.getLong("taskId"),
                0,0,
                params.getString("clientName"),
                params.getString("projectName"),
                params.getString("taskName"),
                0
        ));

        //строка итогов
        long durationTotal= 0;
        float amountTotal=0;
        // The totals row goes into the list before its values are known; setting them after the
        // loop works because the list holds this same object.
        PaymentItem totals= new PaymentItem("totals",0,0,5,0,false);
        rows.add(totals);

        if (list!=null)
            for (PaymentItem item : list) {
                rows.add(item);

                //ветка в зависимости от "режима" вывода список
                if (params.getInt("byDates")==0){

                    //попадаем под подсчет, если строка не помечена, иначе пропускаем
                    if (item.getType()==3 && !item.isMarked()) {
                        // In the by-client mode only unmarked type 3 rows are summed; for example,
                        // unmarked 10 and marked 5 give a total of 10.
                        amountTotal = amountTotal+item.getCost();
                        durationTotal = durationTotal+item.getDuration();
                    }

                } else {
                    // In the by-dates mode only type 1 rows are summed, which keeps rows of other
                    // types from being counted again.
                    if (item.getType()==1){
                        amountTotal+=item.getCost();
                        durationTotal+=item.getDuration();
                    }
                }
            }

        totals.setCost(amountTotal);
        totals.setDuration(durationTotal);

        if (adapter!=null) {
            // The adapter gets the freshly built list; the title and totals rows are always
            // present, even when the loader returned null.
            adapter.setRows(rows);
        }
    }

//*******************************************************************************************************************
    @Override
    public void onLoaderReset(Loader<List<PaymentItem>> loader) {
        if (adapter != null) {
            // An empty list clears the screen so the adapter holds no rows from a loader that is
            // being reset.
            adapter.setRows(new ArrayList<>());
        }
    }
}
