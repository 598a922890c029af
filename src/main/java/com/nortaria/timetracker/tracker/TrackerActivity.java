/*
 * Lets the user review the client, project and task of a time entry and change its start date and
 * time, refusing any value later than the current moment. onCreate fills the shared activityData
 * bundle from the launching Intent or from saved state, shows the names and start time, and opens
 * date and time picker fragments seeded with the stored start. onDateSet and onTimeSet rebuild the
 * start from the stored value plus the picked fields and check it against now with isNotAfter.
 * Only a value that passes is stored and shown. Saving returns every value, including id, running
 * and pos, in a result Intent.
 */
package com.nortaria.timetracker.tracker;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.DatePickerFragment;
import com.nortaria.timetracker.nortaria.TimePickerFragment;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TrackerActivity extends android.support.v7.app.AppCompatActivity implements DatePickerDialog
        .OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Holds all screen state: the three ids and names, startTime in epoch milliseconds, the entry
     * id, the running flag and pos. Pickers, callbacks, save and state saving all share it.
     */
    Bundle activityData;

    /**
     * Shows the medium date in the system format followed by the abbreviated weekday (pattern EEE)
     * in the locale from CurrencyInfo.
     */
    private String formatDateWithDay(final long longDate) {
       // date/time formatting for locale

        CurrencyInfo currencyInfo = new CurrencyInfo();
        Locale locale = currencyInfo.getLocale();
        SimpleDateFormat sdfday = new SimpleDateFormat("EEE", locale);
        String stringDate;
        stringDate = DateFormat.getMediumDateFormat(this).format(longDate);
                stringDate = stringDate + " " + sdfday.format(longDate);
        return stringDate;
    }

    /**
     * Converts both epoch-millisecond values with AppUtils.toDate and returns true when the first
     * is earlier than or equal to the second. Equal times count as not after, so a start at
     * exactly the current millisecond passes.
     */
    private boolean isNotAfter(final long time1, final long time2) {
        boolean isNotAfter;

        Date date1 = AppUtils.toDate(time1);
        Date date2 = AppUtils.toDate(time2);
        isNotAfter = !date1.after(date2);

        return isNotAfter;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker);


        // inflate the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        toolbar.setBackground(ContextCompat.getDrawable(this, R.color.colorPrimary));
        setTitle(R.string.timeTracker);

        activityData = new Bundle();
        TextView clientView = (TextView) findViewById(R.id.clientLabel);
        TextView projectView = (TextView) findViewById(R.id.projectLabel);
        TextView taskView = (TextView) findViewById(R.id.taskLabel);


        // Saved state takes priority, and the Intent is not read again, so a start edited before
        // recreation survives.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                activityData = savedInstanceState.getBundle("activityData");
            }
        } else {
            // initialize fields from arguments
            Intent intent = getIntent();
            // Missing extras become 0, false or null. The id, running flag and pos are not shown
            // on screen but are carried through to the save result.
            if (intent != null) {
                activityData.putLong("clientId",
                        intent.getLongExtra("clientId", 0L));
                activityData.putLong("projectId",
                        intent.getLongExtra("projectId", 0L));
                activityData.putLong("taskId",
                        intent.getLongExtra("taskId", 0L));
                activityData.putString("clientName", intent.getStringExtra("clientName"));
                activityData.putString("projectName", intent.getStringExtra("projectName"));
                activityData.putString("taskName", intent.getStringExtra("taskName"));
                activityData.putLong("startTime", intent.getLongExtra("startTime",
                        0L));
                activityData.putLong("id", intent.getLongExtra("id",
                        0L));
                activityData.putBoolean("running", intent.getBooleanExtra("running",
                        false));
                activityData.putInt("pos", intent.getIntExtra("pos",
                        0));
            }
        }

        clientView.setText(activityData.getString("clientName"));
        projectView.setText(activityData.getString("projectName"));
        taskView.setText(activityData.getString("taskName"));

        EditText startDateEdit = (EditText) findViewById(R.id.start_date_edit);
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                Bundle args = new Bundle();
                // The picker gets the stored start as its mDate argument; with no stored value,
                // getLong falls back to 0.
                if (activityData != null) {
                    long startTime = activityData.getLong("startTime", 0);
                    args.putLong("mDate", startTime);
                }
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "start date picker");
            }
        });

        EditText startTimeEdit = (EditText) findViewById(R.id.start_time_edit);
        startTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new TimePickerFragment();
                Bundle args = new Bundle();
                if (activityData != null) {
                    long startTime = activityData.getLong("startTime", 0);
                    args.putLong("mDate", startTime);
                }
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "start time picker");
            }
        });


        // Fills both fields once from the stored start. Afterwards each callback refreshes only
        // its own field, and only when the new value is accepted.
        startTimeEdit.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("startTime")));
        startDateEdit.setText(formatDateWithDay(activityData.getLong("startTime")));


    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialog_common, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Builds the candidate start from the stored start, replacing year, month and day while
     * keeping hour and minute.
     */
    @Override
    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day) {
        // get activity data
        Calendar cal = GregorianCalendar.getInstance();
        // Read inside the callback, so the limit is the moment the user confirmed the picker, not
        // when the screen opened.
        Calendar now = GregorianCalendar.getInstance();
        cal.setTimeInMillis(activityData.getLong("startTime"));

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        // Zeroing seconds and milliseconds means a start in the current minute passes the check
        // below: with now at 10:15:40, a candidate of 10:15:00 is not after it. A rejected date
        // changes neither activityData nor the field, and no message is shown.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // validate no future date in time entry
        if (isNotAfter(cal.getTimeInMillis(), now.getTimeInMillis())) {


            // put date back together
            activityData.putLong("startTime", cal.getTimeInMillis());
            EditText startDateEdit = (EditText) findViewById(R.id.start_date_edit);
            startDateEdit.setText(formatDateWithDay(activityData.getLong("startTime")));

        }
    }


    /**
     * Returns true for home and save. Home finishes without a result, so the caller gets the
     * default cancelled result. Save returns all ten values under the same keys they arrived with,
     * with startTime possibly edited.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean return_OK;
        return_OK = true;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save) {
            Intent data = new Intent();
            data.putExtra("clientId", activityData.getLong("clientId"));
            data.putExtra("projectId", activityData.getLong("projectId"));
            data.putExtra("taskId", activityData.getLong("taskId"));
            data.putExtra("startTime", activityData.getLong("startTime"));
            data.putExtra("running", activityData.getBoolean("running"));
            data.putExtra("clientName", activityData.getString("clientName"));
            data.putExtra("projectName", activityData.getString("projectName"));
            data.putExtra("taskName", activityData.getString("taskName"));
            data.putExtra("id", activityData.getLong("id"));
            data.putExtra("pos", activityData.getInt("pos"));
            setResult(RESULT_OK, data);
            finish();
        } else {
            return_OK = super.onOptionsItemSelected(item);
        }

        return return_OK;
    }


    @Override
    protected void onSaveInstanceState(final Bundle state) {
        // Stores the whole bundle under the key onCreate checks when restoring.
        state.putBundle("activityData", activityData);
        super.onSaveInstanceState(state);
    }

    /**
     * Keeps the stored date and replaces hour and minute, so the future check depends on that
     * date. With a stored start of yesterday and now at 10:00, picking 23:00 is accepted as
     * yesterday 23:00. On today's date the same pick is rejected and nothing changes.
     */
    @Override
    public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
        // get activity data
        Calendar cal = GregorianCalendar.getInstance();
        Calendar now = GregorianCalendar.getInstance();
        cal.setTimeInMillis(activityData.getLong("startTime"));

        // update time
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // validate no future date in time entry
        if (isNotAfter(cal.getTimeInMillis(), now.getTimeInMillis())) {

            // put date back together
            activityData.putLong("startTime", cal.getTimeInMillis());
            // Only the time field is refreshed; the date field already matches the unchanged
            // stored date.
            EditText startTimeEdit = (EditText) findViewById(R.id.start_time_edit);
            startTimeEdit.setText(DateFormat.getTimeFormat(this).
                    format(activityData.getLong("startTime")));


        }
    }
}
