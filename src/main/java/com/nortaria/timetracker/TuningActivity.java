/*
 * Edits a report's filter and display settings, which arrive as the "tuning" bundle, and returns
 * the edited bundle as the "tuning" result. Focusing the client, project or task field opens a
 * picker with request code 1, 2 or 3. onActivityResult then writes the chosen ids into settings
 * and clears dependent choices, so a task never outlives its project and a project never outlives
 * its client. Optional controls appear only when their show* flag is non-zero, and Save copies
 * back values from visible controls only. The working bundle is saved and restored when the
 * activity is recreated.
 */
package com.nortaria.timetracker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import java.util.ArrayList;

public class TuningActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Working copy of the settings: ids are written here as soon as a pick or clear happens, while
     * the names are read back from the text fields only at save time.
     */
    SettingsBundle settings;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            EditText clientEdit = (EditText) findViewById(R.id.client_edit);
            EditText projectEdit = (EditText) findViewById(R.id.project_edit);
            EditText taskEdit = (EditText) findViewById(R.id.task_edit);

            // A new client invalidates the project and the task, so both are cleared, in their
            // text and in their ids.
            if (requestCode == 1) {
                settings.putLong("clientId", data.getLongExtra("id", 0));
                clientEdit.setText(data.getStringExtra("name"));
                projectEdit.setText("");
                taskEdit.setText("");
                settings.putLong("projectId", 0);
                settings.putLong("taskId", 0);
            }
            // When no client has been chosen yet, the project's clientId and clientName extras
            // fill it in; the task is reset in every case.
            if (requestCode == 2) {
                settings.putLong("projectId", data.getLongExtra("id", 0));
                projectEdit.setText(data.getStringExtra("name"));
                if (clientEdit.getText().toString().isEmpty()) {
                    settings.putLong("clientId", data.getLongExtra("clientId", 0));
                    clientEdit.setText(data.getStringExtra("clientName"));
                }
                taskEdit.setText("");
                settings.putLong("taskId", 0);
            }
            // Choosing a task leaves the client and the project as they are.
            if (requestCode == 3) {
                settings.putLong("taskId", data.getLongExtra("id", 0));
                taskEdit.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuning);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        Intent intent = getIntent();
        settings = new SettingsBundle();
        settings.setBundle(intent.getBundleExtra("tuning"));
        // The toolbar title stays empty; the heading is tune_details, which shows the settings
        // label and the passed title on two lines.
        setTitle("");
        String detailsTitle = settings.getString("title");
        TextView settingsTV = (TextView) findViewById(R.id.tune_details);
        settingsTV.setText(AppUtils.getStringResource(R.string.action_settings) + System.getProperty("line.separator") + detailsTitle);
        final EditText clientEdit = (EditText) findViewById(R.id.client_edit);
        // Focus, not a click, launches the picker; null is passed because the picker methods do
        // not use their View argument.
        clientEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if ((v == clientEdit) && hasFocus){
                    selectClient(null);
                }
            }
        });
        clientEdit.setText(settings.getString("clientName"));
        final EditText projectEdit = (EditText) findViewById(R.id.project_edit);
        projectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if ((v == projectEdit) && hasFocus){
                    selectProject(null);
                }
            }
        });
        projectEdit.setText(settings.getString("projectName"));
        final EditText taskEdit = (EditText) findViewById(R.id.task_edit);
        taskEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if ((v == taskEdit) && hasFocus){
                    selectTask(null);
                }
            }
        });
        taskEdit.setText(settings.getString("taskName"));

        // The clear buttons cascade the same way as onActivityResult: clearing the client also
        // clears project and task, and clearing the project also clears the task.
        ImageView clientDelete = (ImageView) findViewById(R.id.client_delete);
        clientDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.putLong("clientId", 0);
                settings.putLong("projectId", 0);
                settings.putLong("taskId", 0);
                clientEdit.setText("");
                projectEdit.setText("");
                taskEdit.setText("");
            }
        });

        ImageView projectDelete = (ImageView) findViewById(R.id.project_delete);
        projectDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.putLong("projectId", 0);
                settings.putLong("taskId", 0);
                projectEdit.setText("");
                taskEdit.setText("");
            }
        });

        ImageView taskDelete = (ImageView) findViewById(R.id.task_delete);
        taskDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.putLong("taskId", 0);
                taskEdit.setText("");
            }
        });

        int showDescriptions = settings.getInt("showDescriptions");
        CheckBox descriptionsView = (CheckBox) findViewById(R.id.showDescriptions);
        // A zero showDescriptions hides the checkbox; otherwise it is checked when
        // showDescriptionsValue is 20, which is the value Save writes for checked (10 for
        // unchecked).
        if (showDescriptions == 0) {
            descriptionsView.setVisibility(View.GONE);
        }
        else {
            int descriptionsValue = settings.getInt("showDescriptionsValue");
            descriptionsView.setChecked(descriptionsValue == 20);
        }

        TextView hoursLabelView = (TextView) findViewById(R.id.values_label);
        Spinner hoursValuesView = (Spinner) findViewById(R.id.hoursValues);
        int showHours = settings.getInt("showHours");
        if (showHours == 0) {
            hoursLabelView.setVisibility(View.GONE);
            hoursValuesView.setVisibility(View.GONE);
        }
        else {
            // Save stores the selected position back as hoursValue, so the order of the entries
            // defines the stored numbers: 0 all, 1 billable, 2 non.
            int hoursValue = settings.getInt("hoursValue");

            ArrayList<String> values = new ArrayList<String>();

            values.add(AppUtils.getStringResource(R.string.hours_all));
            values.add(AppUtils.getStringResource(R.string.hours_billable));
            values.add(AppUtils.getStringResource(R.string.hours_non));
            // The action bar's themed context gives the spinner items the toolbar's styling.
            hoursValuesView.setAdapter(new ArrayAdapter(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, values));
            hoursValuesView.setSelection(hoursValue);
        }

        int showNotes = settings.getInt("showNotes");
        CheckBox notesView = (CheckBox) findViewById(R.id.showNotes);
        if (showNotes == 0) {
            notesView.setVisibility(View.GONE);
        }
        else {
            int notesValue = settings.getInt("showNotesValue");
            notesView.setChecked(notesValue == 20);
            notesView.setVisibility(View.VISIBLE);
        }

        TextView orderLabelView = (TextView) findViewById(R.id.order_label);
        Spinner orderValuesView = (Spinner) findViewById(R.id.order_values);
        int showOrder = settings.getInt("showOrder");
        if (showOrder == 0) {
            orderLabelView.setVisibility(View.GONE);
            orderValuesView.setVisibility(View.GONE);
        }
        else {
            // The mapping works like the hours spinner: position 0 is ascending date, 1 is
            // descending date.
            int orderValue = settings.getInt("orderValue");

            ArrayList<String> values = new ArrayList<String>();

            values.add(AppUtils.getStringResource(R.string.asc_date));
            values.add(AppUtils.getStringResource(R.string.desc_date));
            orderValuesView.setAdapter(new ArrayAdapter(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal, values));
            orderValuesView.setSelection(orderValue);

            orderLabelView.setVisibility(View.VISIBLE);
            orderValuesView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialog_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id =item.getItemId();
        switch (id) {
            // Only the names are written here, because the ids were already updated as each pick
            // or clear happened.
            case R.id.action_save: {
                EditText clientEdit = (EditText) findViewById(R.id.client_edit);
                EditText projectEdit = (EditText) findViewById(R.id.project_edit);
                EditText taskEdit = (EditText) findViewById(R.id.task_edit);

                settings.putString("clientName", clientEdit.getText().toString());
                settings.putString("projectName", projectEdit.getText().toString());
                settings.putString("taskName", taskEdit.getText().toString());

                CheckBox descriptionsView = (CheckBox) findViewById(R.id.showDescriptions);
                // Hidden controls were never loaded from settings, so skipping them leaves their
                // stored values untouched.
                if (descriptionsView.getVisibility() == View.VISIBLE) {
                    // A checked box stores 20 and an unchecked one 10, matching the test in
                    // onCreate.
                    int newValue = (descriptionsView.isChecked()) ? 20 : 10;
                    settings.putInt("showDescriptionsValue", newValue);
                }

                Spinner hoursValuesView = (Spinner) findViewById(R.id.hoursValues);
                if (hoursValuesView.getVisibility() == View.VISIBLE) {
                    settings.putInt("hoursValue", hoursValuesView.getSelectedItemPosition());
                }

                CheckBox notesView = (CheckBox) findViewById(R.id.showNotes);
                if (notesView.getVisibility() == View.VISIBLE) {
                    int newValue = (notesView.isChecked()) ? 20: 10;
                    settings.putInt("showNotesValue", newValue);
                }

                Spinner orderValuesView = (Spinner) findViewById(R.id.order_values);
                if (orderValuesView.getVisibility() == View.VISIBLE) {
                    settings.putInt("orderValue", orderValuesView.getSelectedItemPosition());
                }

                // The whole bundle goes back under "tuning", the same key the caller supplied.
                Intent i = new Intent();
                i.putExtra("tuning", settings.getBundle());
                setResult(RESULT_OK, i);
                finish();
                break;
            }
            // The up button finishes without setting a result, so the caller gets the default
            // cancelled result and the edits are discarded.
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Runs after onCreate, so settings already exists. The saved copy, which holds picks and
     * clears made before recreation, replaces the bundle read from the launch intent; super
     * restores the fields' text from the views' own state.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("tuning")) {
            settings.setBundle(savedInstanceState.getBundle("tuning"));
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("tuning", settings.getBundle());
        super.onSaveInstanceState(outState);
    }

    /**
     * A picker that cannot be resolved is simply not launched, and errors are logged rather than
     * thrown.
     */
    public void selectClient(View view) {
        Intent intent = new Intent(this, ClientPickActivity.class);
        try {
            PackageManager packageManager = getPackageManager();
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, 1);
            }
        }
        catch (Exception e) {
            AppUtils.logError("TuningActivity.selectClient", e);
        }
    }

    public void selectProject(View view) {
        Intent intent = new Intent(this, ProjectPickActivity.class);
        try {
            PackageManager packageManager = getPackageManager();
            if (intent.resolveActivity(packageManager) != null) {
                // The current client id goes to the project picker, 0 when no client is chosen.
                intent.putExtra("clientId", settings.getLong("clientId"));
                startActivityForResult(intent, 2);
            }
        }
        catch (Exception e) {
            AppUtils.logError("TuningActivity.selectProject", e);
        }
    }

    public void selectTask(View view) {
        Intent intent = new Intent(this, TasksActivity.class);
        try {
            PackageManager packageManager = getPackageManager();
            if (intent.resolveActivity(packageManager) != null) {
                final EditText clientEdit = (EditText) findViewById(R.id.client_edit);
                final EditText projectEdit = (EditText) findViewById(R.id.project_edit);

                // The task picker receives the current project id, the names shown in the fields,
                // and pick set to true.
                intent.putExtra("projectId", settings.getLong("projectId"));
                intent.putExtra("projectName", projectEdit.getText().toString());
                intent.putExtra("clientName", clientEdit.getText().toString());
                intent.putExtra("pick", true);

                startActivityForResult(intent, 3);
            }
        }
        catch (Exception e) {
            AppUtils.logError("TuningActivity.selectTask", e);
        }
    }
}
