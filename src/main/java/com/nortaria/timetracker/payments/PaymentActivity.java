/*
 * Edits one payment in a form and hands its fields back to the calling screen as the activity
 * result. onCreate fills the form from intent extras, either for an edit or for a blank copy, or
 * starts empty dated now. The values bundle carries the ids, billable flags and document date
 * between the pickers, the date dialog and save, and it is kept across recreation through instance
 * state. Focusing the client, project or task field opens a picker with request code 1, 2 or 3,
 * and onActivityResult writes the choice back. Save checks the names and minutes, then returns
 * ids, date, duration in minutes, cost text and notes.
 */
package com.nortaria.timetracker.payments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.DatePickerFragment;
import com.nortaria.timetracker.nortaria.DecimalInputFilter;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PaymentActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener{

    /**
     * Shared state for the whole screen: holds id, clientId, projectId, taskId, docDate and the
     * billable flags read at save time; onRestoreInstanceState swaps in the saved copy after
     * onCreate, so picked ids survive rotation even though onCreate rebuilds a fresh bundle first.
     */
    Bundle values;

    /**
     * Prefills hours, minutes and cost with what PaymentTable reports as the task's remaining
     * balance; the minute balance is split for the two fields, e.g. 135 becomes 2 hours and 15
     * minutes. A task id of 0 means no task and leaves the fields unchanged.
     */
    private void loadBalance(long taskId){
        if (taskId != 0L) {
            PaymentTable paymentTable = new PaymentTable();
            Bundle balance = paymentTable.getBalance(taskId);
            long durationBalance = balance.getLong("durationBalance", 0L);
            float costBalance = balance.getFloat("costBalance", 0L);

            long durationHoursBalance = durationBalance/60L;
            long durationMinutesBalance = durationBalance%60L;

            EditText textHours = (EditText) findViewById(R.id.hours_edit);
            EditText textMin = (EditText) findViewById(R.id.min_edit);
            textHours.setText(Long.toString(durationHoursBalance));
            textMin.setText(Long.toString(durationMinutesBalance));

            EditText textCost = (EditText) findViewById(R.id.cost_edit);
            textCost.setText(Float.toString(costBalance));

        }
    }

    /**
     * Raises the soft keyboard only when the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Rejects only a minute value above 59; empty or unparsable text counts as 0 and passes. On
     * failure the error is shown on the layout and the field is focused; on success the error is
     * cleared so an earlier message does not linger.
     */
    private boolean validateMinutes() {
        EditText textMin = (EditText) findViewById(R.id.min_edit);
        TextInputLayout inputLayoutMin = (TextInputLayout) findViewById(R.id.input_layout_name_min);
        String strmin = textMin.getText().toString().trim();
        int intmin = 0;
        try {intmin = Integer.parseInt(strmin);} catch (Exception ignored) {}

        if (intmin > 59) {
            inputLayoutMin.setError(getString(R.string.err_msg_min59));
            focusView(textMin);
            return false;
        } else {
            inputLayoutMin.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent i) {
        super.onActivityResult(request, result, i);

        // A cancelled picker changes nothing, so the previous choice stays in place.
        if (result == RESULT_OK) {

            EditText textClient = (EditText) findViewById(R.id.client_edit);
            EditText textProject = (EditText) findViewById(R.id.project_edit);
            EditText textTask = (EditText) findViewById(R.id.task_edit);
            switch (request) {
                // Client pick: a new client makes the chosen project and task meaningless, so both
                // texts and ids are reset to empty and 0.
                case 1:
                    values.putLong("clientId",i.getLongExtra("id",0L));
                    textClient.setText(i.getStringExtra("name"));

                    textProject.setText("");
                    textTask.setText("");

                    values.putLong("projectId", 0L);
                    values.putLong("taskId",0L);
                    break;
                // Project pick is accepted only when the project is billable; otherwise a toast is
                // shown and the old project stays. If no client was chosen yet, the project's
                // client fills it in, and the task is always reset because it belonged to the
                // previous project.
                case 2:
                    if (i.getBooleanExtra("billable", false)) {
                        values.putLong("projectId", i.getLongExtra("id", 0L));
                        values.putBoolean("billable", i.getBooleanExtra("billable", false));
                        textProject.setText(i.getStringExtra("name"));

                        String clientName = textClient.getText().toString();
                        if (clientName.isEmpty()) {
                            values.putLong("clientId", i.getLongExtra("clientId", 0L));
                            textClient.setText(i.getStringExtra("clientName"));
                        }

                        textTask.setText("");

                        values.putLong("taskId", 0L);
                    }
                    else
                        Toast.makeText(this, AppUtils.getStringResource(R.string.nonbillableproject), Toast.LENGTH_LONG).show();
                    break;
                // Task pick is accepted only when billable; the id is stored, then loadBalance
                // prefills duration and cost from that task's balance, overwriting what was typed.
                case 3:
                    if (i.getBooleanExtra("billable", false)) {
                        values.putLong("taskId", i.getLongExtra("id", 0L));
                        values.putBoolean("taskBillable", i.getBooleanExtra("billable",false));
                        textTask.setText(i.getStringExtra("name"));
                        loadBalance(i.getLongExtra("id",0L));
                    }
                    else
                        Toast.makeText(this, AppUtils.getStringResource(R.string.nonbillabletask), Toast.LENGTH_LONG).show();
                    break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        setTitle(AppUtils.getStringResource(R.string.payment) + " - " + AppUtils.getStringResource(R.string.new_item_fm));

        EditText textClient = (EditText) findViewById(R.id.client_edit);
        // The three name fields are not typed into: gaining focus opens the matching picker, and
        // the view argument is passed as null because the select methods ignore it.
        textClient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == textClient && hasFocus) {
                    selectClient(null);
                }
            }
        });
        EditText textProject = (EditText) findViewById(R.id.project_edit);
        textProject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == textProject && hasFocus) {
                    selectProject(null);
                }
            }
        });
        EditText textTask = (EditText) findViewById(R.id.task_edit);
        textTask.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == textTask && hasFocus) {
                    selectTask(null);
                }
            }
        });

        EditText dateText = (EditText) findViewById(R.id.date_edit);
        // Passes the current docDate to the picker fragment under "mDate"; the activity implements
        // OnDateSetListener, and onDateSet stores and shows the chosen day.
        dateText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putLong("mDate", values.getLong("docDate",0L));
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "date picker");
            }
        });

        // Created after the listeners are attached, but they only read it when triggered, which
        // happens after onCreate has finished.
        values = new Bundle();

        EditText costText = (EditText) findViewById(R.id.cost_edit);
        // The decimal filter is added only for currencies with fraction digits, using that count
        // as the allowed decimals; currencies without fractions keep the layout's own input rules.
        if (new CurrencyInfo().getFractionDigits() > 0) {
            costText.setFilters(new InputFilter[]{new DecimalInputFilter(10, new CurrencyInfo().getFractionDigits())});
        }
        TextView costLabel = (TextView) findViewById(R.id.costLabel);
        costLabel.setText(new CurrencyInfo().getSymbol());

        EditText hoursText = (EditText) findViewById(R.id.hours_edit);
        EditText minutesText = (EditText) findViewById(R.id.min_edit);
        EditText notesText = (EditText) findViewById(R.id.notes_edit);

        Intent myIntent = getIntent();
        long id = myIntent.getLongExtra("id", 0L);
        // A blank copy is prefilled from the extras like an edit but keeps id 0, so it is saved as
        // a new payment and, through the id check below, gets the current date.
        boolean newBlank = myIntent.getBooleanExtra("newCopy", false);
        values.putLong("id", id);
        if (id != 0L || newBlank) {

            // a blank copy keeps the new item title
            if (!newBlank)
                setTitle(AppUtils.getStringResource(R.string.payment) + " - " + AppUtils.getStringResource(R.string.editing_item));

            values.putLong("clientId", myIntent.getLongExtra("clientId", 0L));
            values.putLong("projectId", myIntent.getLongExtra("projectId", 0L));
            values.putLong("taskId", myIntent.getLongExtra("taskId", 0L));
            textClient.setText(myIntent.getStringExtra("clientName"));
            textProject.setText(myIntent.getStringExtra("projectName"));
            textTask.setText(myIntent.getStringExtra("taskName"));

            // The duration extra is in minutes and is split for the two fields, e.g. 95 gives 1
            // hour and 35 minutes; a zero part is left blank instead of showing 0.
            long minutes = myIntent.getLongExtra("duration", 0L);
            long hours = minutes / 60L;
            minutes = minutes % 60L;

            if (hours > 0) hoursText.setText(Long.toString(hours));
            if (minutes > 0L) minutesText.setText(Long.toString(minutes));

            // Cost is always written, so a missing or zero cost shows as 0.0.
            costText.setText(Float.toString(myIntent.getFloatExtra("cost", 0)));
            notesText.setText(myIntent.getStringExtra("notes"));
        }

        if (id == 0L) {
            // New payments are dated at the current time, truncated to the start of the minute.
            long date = AppUtils.startOfMinute(GregorianCalendar.getInstance().getTimeInMillis());
            values.putLong("docDate", date);
            dateText.setText(android.text.format.DateFormat.getDateFormat(this).format(date));
        }
        else {
            // An edited payment keeps its stored date.
            values.putLong("docDate", myIntent.getLongExtra("docDate", 0L));
            dateText.setText(android.text.format.DateFormat.getDateFormat(this).format(values.getLong("docDate")));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_common, menu);
        return true;
    }

    /**
     * Only year, month and day are set on a calendar created at the current time, so the stored
     * docDate keeps the time of day of the moment of picking, not the original time. The month is
     * zero-based as given by DatePicker and is stored as-is.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        EditText dateText = (EditText) findViewById(R.id.date_edit);
        GregorianCalendar myCalendar = new GregorianCalendar();
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH,day);

        long date = myCalendar.getTimeInMillis();

        values.putLong("docDate", date);
        dateText.setText(android.text.format.DateFormat.getDateFormat(this).format(date));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The clear icon finishes without setResult, so the caller receives RESULT_CANCELED and
        // nothing is saved.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_save) {

            // select client
            EditText textClient = (EditText) findViewById(R.id.client_edit);
            // Checks run in order client, project, task, minutes; the first failure shows a
            // message and returns true so the screen stays open.
            if (textClient.getText().toString().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.client), Toast.LENGTH_SHORT).show();
                return true;
            }
            // select project
            EditText textProject = (EditText) findViewById(R.id.project_edit);
            if (textProject.getText().toString().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.project), Toast.LENGTH_SHORT).show();
                return true;
            }
            // select task
            EditText textTask = (EditText) findViewById(R.id.task_edit);
            if (textTask.getText().toString().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.task), Toast.LENGTH_SHORT).show();
                return true;
            }
            // error messages on fields
            if (!validateMinutes()) return true;

            long hours;
            long minutes;
            // duration hours
            long duration;
            EditText textHours = (EditText) findViewById(R.id.hours_edit);
            EditText textMin = (EditText) findViewById(R.id.min_edit);
            hours = 0;
            minutes = 0;
            // If the hours text fails to parse, hours stays 0 and minutes is forced to 0; if only
            // minutes fails, hours is kept. Duration is then total minutes, e.g. 2 hours 15
            // minutes gives 135.
            try {
                if (!textHours.getText().toString().trim().isEmpty())
                    hours = Long.parseLong(textHours.getText().toString().trim());
                if (!textMin.getText().toString().trim().isEmpty())
                    minutes = Long.parseLong(textMin.getText().toString().trim());
            }
            catch (Exception e) {
                minutes = 0;
            }

            duration = hours*60+minutes;

            // duration cost
            String strCost;
            EditText textCost = (EditText) findViewById(R.id.cost_edit);
            // Cost is returned as the raw text, not parsed, so the receiver does the conversion.
            strCost = textCost.getText().toString();

            // note
            EditText textNote = (EditText) findViewById(R.id.notes_edit);

            // has all values
            Intent returnIntent = new Intent();

            returnIntent.putExtra("clientId", values.getLong("clientId"));
            returnIntent.putExtra("projectId", values.getLong("projectId"));
            returnIntent.putExtra("taskId", values.getLong("taskId"));
            // An id of 0 tells the caller this is a new payment rather than an edit.
            returnIntent.putExtra("id", values.getLong("id",0L));
            returnIntent.putExtra("docDate", values.getLong("docDate"));
            returnIntent.putExtra("duration", duration);
            returnIntent.putExtra("cost", strCost);
            returnIntent.putExtra("notes", textNote.getText().toString());

            setResult(RESULT_OK, returnIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Replaces the bundle built in onCreate with the saved one, restoring ids and date picked
        // before recreation.
        if (savedInstanceState.containsKey("activityData")) {
            values = savedInstanceState.getBundle("activityData");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the whole values bundle under one key for onRestoreInstanceState to read back.
        outState.putBundle("activityData", values);
        super.onSaveInstanceState(outState);
    }

    /**
     * Request code 1 is what onActivityResult matches for a client; the picker starts only if it
     * resolves, and any failure is logged instead of thrown.
     */
    public void selectClient(View view) {
        Intent intent = new Intent(this, ClientPickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(intent, 1);
        }
        catch (Exception ex){
            AppUtils.logError("ClientPickActivity.selectClient", ex);
        }

    }

    public void selectProject(View view) {
        Intent intent = new Intent(this, ProjectPickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Sends the current client id, 0 when none is chosen, to the project picker under
                // request code 2.
                intent.putExtra("clientId", values.getLong("clientId"));
                startActivityForResult(intent, 2);
            }
        }
        catch (Exception ex){
            AppUtils.logError("ClientPickActivity.selectProject", ex);
        }
    }

    public void selectTask(View view) {
        Intent intent = new Intent(this, TasksActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {

                EditText textClient = (EditText) findViewById(R.id.client_edit);
                EditText textProject = (EditText) findViewById(R.id.project_edit);

                // Sends the project id and the shown client and project names with the pick flag
                // set; the result comes back under request code 3.
                intent.putExtra("projectId", values.getLong("projectId"));
                intent.putExtra("projectName", textProject.getText().toString());
                intent.putExtra("clientName", textClient.getText().toString());
                intent.putExtra("pick", true);
                startActivityForResult(intent, 3);
            }
        }
        catch (Exception ex){
            AppUtils.logError("ClientPickActivity.selectTask", ex);
        }
    }


}
