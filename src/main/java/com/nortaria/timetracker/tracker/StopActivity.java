/*
 * Lets the user review the client, project and task of an entry and adjust its end date and time
 * before saving. onCreate fills the shared activityData bundle from the launching Intent, or from
 * saved state on recreation, shows the names and end time, and wires the two edit fields to date
 * and time picker fragments seeded with the current end time. The picker callbacks onDateSet and
 * onTimeSet rewrite the endTime value in that bundle and refresh the matching field. The save menu
 * item copies every value into a result Intent, and onSaveInstanceState stores the bundle so edits
 * survive recreation.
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
import com.nortaria.timetracker.nortaria.DatePickerFragment;
import com.nortaria.timetracker.nortaria.TimePickerFragment;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class StopActivity extends android.support.v7.app.AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Holds all screen state: the three ids, the three names, endTime in epoch milliseconds and
     * position. The click handlers and picker callbacks read it, and the save and state-saving
     * paths write it out.
     */
    Bundle activityData;

    /**
     * Builds the label from the device's medium date format, then a space, then the abbreviated
     * weekday name (pattern EEE). The date part follows the system settings, while the weekday
     * uses the locale returned by CurrencyInfo.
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

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop);


        // inflate the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        toolbar.setBackground(ContextCompat.getDrawable(this, R.color.colorPrimary));
        setTitle(R.string.save_task);
        if (toolbar != null) {
            toolbar.setSubtitle(R.string.save_task2);
        }

        // Starts empty, so if saved state lacks the key, getString yields null names and getLong
        // yields an end time of 0.
        activityData = new Bundle();
        TextView clientView = (TextView) findViewById(R.id.clientLabel);
        TextView projectView = (TextView) findViewById(R.id.projectLabel);
        TextView taskView = (TextView) findViewById(R.id.taskLabel);


        // On recreation the saved bundle replaces the Intent values, which are not read again, so
        // an end time picked before a rotation is not reset to the launch value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                activityData = savedInstanceState.getBundle("activityData");
            }
        } else {
            // initialize fields from arguments
            Intent intent = getIntent();
            // Missing extras fall back to 0 or null. The position is kept only so it can be echoed
            // back unchanged in the save result.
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
                activityData.putLong("endTime", intent.getLongExtra("endTime",
                        0L));
                activityData.putInt("position", intent.getIntExtra("position",
                        0));
            }
        }

        clientView.setText(activityData.getString("clientName"));
        projectView.setText(activityData.getString("projectName"));
        taskView.setText(activityData.getString("taskName"));

        EditText endDateEdit = (EditText) findViewById(R.id.end_date_edit);
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                Bundle args = new Bundle();
                // The stored end time goes to the picker as its mDate argument; with no stored
                // value, getLong falls back to 0.
                if (activityData != null) {
                    long endTime = activityData.getLong("endTime", 0);
                    args.putLong("mDate", endTime);
                }
                newFragment.setArguments(args);
                // The tag separates this dialog from the time picker dialog in the fragment
                // manager.
                newFragment.show(getFragmentManager(), "end date picker");
            }
        });

        EditText endTimeEdit = (EditText) findViewById(R.id.end_time_edit);
        endTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new TimePickerFragment();
                Bundle args = new Bundle();
                if (activityData != null) {
                    long endTime = activityData.getLong("endTime", 0);
                    args.putLong("mDate", endTime);
                }
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "end time picker");
            }
        });


        // Both fields are filled once here from the stored end time. Later changes refresh one
        // field each, through onTimeSet or onDateSet.
        endTimeEdit.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("endTime")));
        endDateEdit.setText(formatDateWithDay(activityData.getLong("endTime")));


    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialog_common, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Starts from the stored end time, so hour and minute are kept, then replaces year, month
     * (zero-based, as in Calendar) and day. The result is stored without comparing it to the
     * current time.
     */
    @Override
    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day) {
        // get activity data
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(activityData.getLong("endTime"));

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        // For example, an end of 16:42:31.250 moved to another day becomes 16:42:00.000 on that
        // day.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        activityData.putLong("endTime", cal.getTimeInMillis());
        EditText endDateEdit = (EditText) findViewById(R.id.end_date_edit);
        endDateEdit.setText(formatDateWithDay(activityData.getLong("endTime")));

    }


    /**
     * Returns true for the two handled items. Home finishes without calling setResult, so the
     * caller gets the default cancelled result. Save copies all eight values, including the
     * possibly edited endTime, into the result under the same keys they arrived with.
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
            data.putExtra("endTime", activityData.getLong("endTime"));
            data.putExtra("clientName", activityData.getString("clientName"));
            data.putExtra("projectName", activityData.getString("projectName"));
            data.putExtra("taskName", activityData.getString("taskName"));
            data.putExtra("position", activityData.getInt("position"));
            setResult(RESULT_OK, data);
            finish();
        } else {
            return_OK = super.onOptionsItemSelected(item);
        }

        return return_OK;
    }


    @Override
    protected void onSaveInstanceState(final Bundle state) {
        // Uses the key that onCreate checks, so the restore branch finds the bundle.
        state.putBundle("activityData", activityData);
        super.onSaveInstanceState(state);
    }

    /**
     * Keeps the stored date and replaces only hour and minute, zeroing seconds and milliseconds.
     * For example, a stored end at 14:37:52 with 9:05 picked becomes 09:05:00 on the same day, and
     * only the time field is refreshed.
     */
    @Override
    public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
        // get activity data
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(activityData.getLong("endTime"));

        // update time
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // put date back together
        activityData.putLong("endTime", cal.getTimeInMillis());
        EditText endTimeEdit = (EditText) findViewById(R.id.end_time_edit);

        endTimeEdit.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("endTime")));

    }
}
