/*
 * Edits one plan entry (client, project, task, a duration in hours and minutes, and a period) and
 * hands it back to the caller as a result Intent. onCreate fills the form from the launching
 * Intent when its "id" extra is nonzero. selectClient, selectProject and selectTask start pickers
 * with request codes 1, 2 and 3, and onActivityResult writes the returned ids into planData and
 * the names into the text fields. planData is shared by every method and is saved and restored
 * across recreation under "activityData". Save runs ordered checks and stops at the first failure;
 * only when all pass does it set RESULT_OK with the total minutes and finish.
 */
package com.nortaria.timetracker.planning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.UpgradeActivity;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

import java.util.ArrayList;

public class PlanActivity extends AppCompatActivity {

    /**
     * Holds the record id, the client, project and task ids, the billable flags and the period.
     * The text fields show only the names, so every pick must update both planData and its field
     * together.
     */
    Bundle planData;

    /**
     * The keyboard is forced visible only when the view actually accepted focus.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Returns false only when the minutes field parses to more than 59. For example, "75" sets the
     * error, focuses the field and fails. Empty or unparsable text leaves minutes at 0 and passes.
     */
    private boolean validateMinutes() {
        EditText fieldReference = (EditText) findViewById(R.id.min_edit);
        TextInputLayout textLayout = (TextInputLayout) findViewById(R.id.input_layout_name_min);
        int minutes = 0;
        boolean result = true;

        try {
            minutes = Integer.parseInt(fieldReference.getText().toString().trim());
        } catch (Exception err) {}

        if (minutes > 59) {
            textLayout.setError(getString(R.string.err_msg_min59));
            focusAndShowKeyboard(fieldReference);
            result = false;
        } else {
            // Passing clears any error message left on the field by an earlier failed save.
            textLayout.setErrorEnabled(false);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            EditText fieldReferenceClient = (EditText) findViewById(R.id.client_edit);
            EditText fieldReferenceProject = (EditText) findViewById(R.id.project_edit);
            EditText fieldReferenceTask = (EditText) findViewById(R.id.task_edit);

            // Code 1 is a client pick. A new client makes the earlier project and task stale, so
            // both ids are reset to 0 and their fields are emptied.
            if (requestCode == 1) {
                planData.putLong("clientId", data.getLongExtra("id", 0));
                fieldReferenceClient.setText(data.getStringExtra("name"));
                fieldReferenceProject.setText("");
                fieldReferenceTask.setText("");
                planData.putLong("projectId", 0);
                planData.putLong("taskId", 0);
            } else if (requestCode == 2) {
                // Code 2 is a project pick. It keeps the project's billable flag, defaulting to
                // true when the extra is absent.
                planData.putLong("projectId", data.getLongExtra("id", 0));
                planData.putBoolean("billable", data.getBooleanExtra("billable", true));
                fieldReferenceProject.setText(data.getStringExtra("name"));
                // Only the client's display text is checked. When it is empty, the client that
                // came back with the project fills both the id and the field.
                if (fieldReferenceClient.getText().toString().isEmpty()) {
                    planData.putLong("clientId", data.getLongExtra("clientId", 0));
                    fieldReferenceClient.setText(data.getStringExtra("clientName"));
                }
                // A new project invalidates any chosen task, which is cleared.
                fieldReferenceTask.setText("");
                planData.putLong("taskId", 0);
            } else if (requestCode == 3) {
                // Code 3 is a task pick. It leaves the client and project untouched.
                planData.putLong("taskId", data.getLongExtra("id", 0));
                planData.putBoolean("taskBillable", data.getBooleanExtra("billable", true));
                fieldReferenceTask.setText(data.getStringExtra("name"));
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        // This is the title for a new plan; it is replaced below when an existing record is
        // opened.
        setTitle(AppUtils.getStringResource(R.string.plan) + " - " + AppUtils.getStringResource(R.string.new_item));

        Spinner spinner = (Spinner) findViewById(R.id.period);
        ArrayList<String> periods = Formats.getPeriodNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.nortaria_diloag_spinner_item, periods);
        spinner.setAdapter(adapter);
        // A fresh Bundle is made on every create. onRestoreInstanceState runs later and swaps in
        // the saved copy when one exists.
        planData = new Bundle();
        Intent intent = getIntent();
        // A recordId of 0 marks a new plan. On save, it decides whether the duplicate check runs
        // and tells the caller to add rather than update.
        planData.putLong("recordId", intent.getLongExtra("id", 0));

        if (intent.getLongExtra("id", 0) != 0) {
            setTitle(AppUtils.getStringResource(R.string.plan) + " - " + AppUtils.getStringResource(R.string.editing_item));
            planData.putLong("clientId", intent.getLongExtra("clientId", 0));
            planData.putLong("projectId", intent.getLongExtra("projectId", 0));
            planData.putLong("taskId", intent.getLongExtra("taskId", 0));
            EditText planControl = (EditText) findViewById(R.id.plan_edit);
            EditText minControl = (EditText) findViewById(R.id.min_edit);
            // "plan" is a total in minutes, split into whole hours and the remainder. For example,
            // 135 gives 2 hours and 15 minutes; a part equal to 0 leaves its field empty.
            long planned = intent.getLongExtra("plan", 0);
            long hours = planned / 60;
            long minutes = planned % 60;

            if (hours > 0) {
                planControl.setText(Long.toString(hours));
            }

            if (minutes > 0) {
                minControl.setText(Long.toString(minutes));
            }

            EditText fieldReferenceClient = (EditText) findViewById(R.id.client_edit);
            fieldReferenceClient.setText(intent.getStringExtra("clientName"));
            EditText fieldReferenceProject = (EditText) findViewById(R.id.project_edit);
            fieldReferenceProject.setText(intent.getStringExtra("projectName"));
            EditText fieldReferenceTask = (EditText) findViewById(R.id.task_edit);
            fieldReferenceTask.setText(intent.getStringExtra("taskName"));
            // The stored period is a spinner position, and save returns the position the same way.
            spinner.setSelection(intent.getIntExtra("period", 0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Closing through the home button sets no result, so the caller receives no RESULT_OK.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            EditText fieldReferenceClient = (EditText) findViewById(R.id.client_edit);
            EditText fieldReferenceProject = (EditText) findViewById(R.id.project_edit);
            EditText fieldReferenceTask = (EditText) findViewById(R.id.task_edit);
            EditText planControl = (EditText) findViewById(R.id.plan_edit);
            EditText minControl = (EditText) findViewById(R.id.min_edit);
            Spinner periodControl = (Spinner) findViewById(R.id.period);
            int periodVal = periodControl.getSelectedItemPosition();
            // Purchases decide which spinner positions may be saved. Owning "pro_version" allows
            // any position, "standard_version" allows 1 or 2, and otherwise only 1 is allowed. A
            // blocked position opens UpgradeActivity.
            boolean isSupported = true;

            if (BillingHelper.isOwned("pro_version")) {
                isSupported = true;
            } else if (BillingHelper.isOwned("standard_version")) {
                isSupported = (periodVal == 1) || (periodVal == 2);
            } else {
                isSupported = (periodVal == 1);
            }


            // The checks run in this order, and each failure returns true so that only the first
            // problem is shown.
            if (!isSupported) {
                Intent upgradeIntent = new Intent(this, UpgradeActivity.class);
                startActivity(upgradeIntent);
                return true;
            } else if (fieldReferenceClient.getText().toString().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.client), Toast.LENGTH_SHORT).show();
                return true;
            } else if (fieldReferenceProject.getText().toString().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.project), Toast.LENGTH_SHORT).show();
                return true;
            } else if (fieldReferenceTask.getText().toString().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.task), Toast.LENGTH_SHORT).show();
                return true;
            } else if (!validateMinutes()) {
                return true;
            } else {
                long hours = 0;
                long minutes = 0;

                // Empty fields stay 0. A parse failure in the hours field skips the minutes parse
                // entirely.
                try {
                    if (!planControl.getText().toString().trim().isEmpty())
                        hours = Long.parseLong(planControl.getText().toString().trim());
                    if (!minControl.getText().toString().trim().isEmpty())
                        minutes = Long.parseLong(minControl.getText().toString().trim());
                } catch (Exception err) {}

                // A zero total, such as both fields empty, is refused.
                if ((hours == 0) && (minutes == 0)) {
                    Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.hour) + "(" + getResources().getString(R.string.minute) + ")", Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    // The period goes into planData before checkRecord, so the duplicate check
                    // sees it along with the ids.
                    planData.putInt("period", periodControl.getSelectedItemPosition());
                    //check same
                    if ((planData.getLong("recordId") == 0) && new PlanTable().checkRecord(planData)) {
                        Toast.makeText(this, getResources().getString(R.string.same_record_plan), Toast.LENGTH_SHORT).show();
                        return true;
                    } else {
                        Intent result = new Intent();
                        result.putExtra("clientId", planData.getLong("clientId"));
                        result.putExtra("projectId", planData.getLong("projectId"));
                        result.putExtra("taskId", planData.getLong("taskId"));
                        // Recombines the total in minutes, the inverse of the split in onCreate.
                        // For example, 2 hours and 15 minutes gives 135.
                        result.putExtra("plan", minutes + hours * 60);
                        // Echoes recordId back to the caller: 0 for a new plan, otherwise the id
                        // of the edited record.
                        result.putExtra("id", planData.getLong("recordId"));
                        result.putExtra("period", periodControl.getSelectedItemPosition());
                        setResult(Activity.RESULT_OK, result);
                        finish();
                        return true;
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // planData is replaced only when a saved copy exists; otherwise the Bundle made in
        // onCreate stays.
        if (savedInstanceState.containsKey("activityData"))
            planData = savedInstanceState.getBundle("activityData");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving planData keeps the picked ids and flags across recreation, since the text fields
        // carry only names.
        outState.putBundle("activityData", planData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the client picker under request code 1, which onActivityResult handles. Nothing
     * starts if no activity resolves for the Intent.
     */
    public void selectClient(View view) {
        Intent pickIntent = new Intent(this, ClientPickActivity.class);
        try {
            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(pickIntent, 1);
            }
        } catch (Exception err) {
            AppUtils.logError("PlanActivity.selectClient", err);
        }
    }

    public void selectProject(View view) {
        Intent projectsActivity = new Intent(this, ProjectPickActivity.class);
        try {
            if (projectsActivity.resolveActivity(getPackageManager()) != null) {
                // Sends the current client id, which is 0 when no client has been chosen yet.
                projectsActivity.putExtra("clientId", planData.getLong("clientId"));
                startActivityForResult(projectsActivity, 2);
            }
        } catch (Exception err) {
            AppUtils.logError("PlanActivity.selectProject", err);
        }
    }

    public void selectTask(View view) {
        Intent taskActivity = new Intent(this, TasksActivity.class);
        try {
            // The task picker receives the project id, the client and project names as shown, and
            // "pick" set to true, under request code 3.
            if (taskActivity.resolveActivity(getPackageManager()) != null) {
                EditText fieldReferenceClient = (EditText) findViewById(R.id.client_edit);
                EditText fieldReferenceProject = (EditText) findViewById(R.id.project_edit);
                taskActivity.putExtra("projectId", planData.getLong("projectId"));
                taskActivity.putExtra("projectName", fieldReferenceProject.getText().toString());
                taskActivity.putExtra("clientName", fieldReferenceClient.getText().toString());
                taskActivity.putExtra("pick", true);
                startActivityForResult(taskActivity, 3);
            }
        } catch (Exception err) {
            AppUtils.logError("PlanActivity.selectTask", err);
        }
    }

}
