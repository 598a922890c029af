/*
 * Edits one hourly-rate record through a form with client, project and task fields and a rate
 * field. The client, project and task fields are filled by picker activities, while the chosen ids
 * and billable flags are kept in the `data` Bundle. onCreate seeds that Bundle from the launching
 * Intent, the select methods start pickers with request codes 1, 2 and 3, and onActivityResult
 * writes the picked ids back and clears dependent fields. On save, the billable flags, the three
 * fields and the rate are checked in turn before the ids, rate text and record id are returned as
 * the result. The Bundle survives recreation through onSaveInstanceState and
 * onRestoreInstanceState.
 */
package com.nortaria.timetracker.pricing;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.DecimalInputFilter;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.TasksActivity;

public class PriceActivity extends AppCompatActivity {
    /**
     * Holds recordId, clientId, projectId, taskId, billable and taskBillable. Bundle.getLong
     * returns 0 for a missing key, so an id of 0 means nothing is chosen. The Bundle is built in
     * onCreate and replaced on restore.
     */
    Bundle data;

    /**
     * The window is switched to an always-visible soft keyboard only when the view really took
     * focus; that mode stays set afterwards.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * A blank or whitespace-only rate sets the error text, focuses the field and returns false.
     * Otherwise it returns true, so any non-blank text passes. Only emptiness is checked here.
     */
    private boolean validateRate() {
        EditText rateEdit = (EditText) findViewById(R.id.rate_edit);
        TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.input_layout_name);
        if (rateEdit.getText().toString().trim().isEmpty()) {
            inputLayout.setError(getString(R.string.err_msg_hrate));
            focusAndShowKeyboard(rateEdit);
            return false;
        } else {
            // Hides an error left by an earlier failed save.
            inputLayout.setErrorEnabled(false);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            EditText clientEdit = (EditText) findViewById(R.id.client_edit);
            EditText projectEdit = (EditText) findViewById(R.id.project_edit);
            EditText taskEdit = (EditText) findViewById(R.id.task_edit);
            // A new client invalidates the earlier choices, so the project and task fields are
            // blanked and their ids reset to 0.
            if(requestCode == 1) {
                /// Client selection
                this.data.putLong("clientId", data.getLongExtra("id",0));
                clientEdit.setText(data.getStringExtra("name"));
                projectEdit.setText("");
                taskEdit.setText("");
                this.data.putLong("projectId", 0);
                this.data.putLong("taskId", 0);
            }
            else if (requestCode == 2){
                /// Project selection
                this.data.putLong("projectId", data.getLongExtra("id",0));
                // The picker's billable flag defaults to true when the extra is absent. Save reads
                // it back.
                this.data.putBoolean("billable",data.getBooleanExtra("billable",true));
                projectEdit.setText(data.getStringExtra("name"));
                // When no client is shown yet, the project's own client is adopted. For example,
                // picking a project whose clientId extra is 7 sets clientId 7 and the client name.
                // A client already shown is kept.
                if(clientEdit.getText().toString().isEmpty()) {
                    this.data.putLong("clientId", data.getLongExtra("clientId", 0));
                    clientEdit.setText(data.getStringExtra("clientName"));
                }
                // Picking a project clears any chosen task and its id.
                taskEdit.setText("");
                this.data.putLong("taskId", 0);
            }
            else if (requestCode == 3){
                /// Task selection
                this.data.putLong("taskId", data.getLongExtra("id",0));
                // The task's billable flag defaults to true when absent. Save checks it together
                // with the project flag.
                this.data.putBoolean("taskBillable",data.getBooleanExtra("billable",true));
                taskEdit.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows a clear icon for Up. onOptionsItemSelected finishes without a result when it is
        // pressed.
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        this.setTitle(AppUtils.getStringResource(R.string.hrate) + " - " +
                AppUtils.getStringResource(R.string.new_item_fm));

        // A fresh Bundle is made on every create. After recreation, onRestoreInstanceState runs
        // later and swaps in the saved one.
        data = new Bundle();

        EditText rateEdit = (EditText)findViewById(R.id.rate_edit);
        // The decimal filter is installed only for currencies with fraction digits. It takes 10
        // and the currency's fraction digit count; with zero digits no filter is set.
        if(new CurrencyInfo().getFractionDigits() > 0) {
            rateEdit.setFilters(new InputFilter[]{new DecimalInputFilter(10, new CurrencyInfo().getFractionDigits())});
        }
        TextView label = (TextView)findViewById(R.id.rateLabel);
        // The label beside the rate shows the current currency symbol.
        label.setText((new CurrencyInfo()).getSymbol());

        Intent startIntent = this.getIntent();
        // A recordId of 0 marks a new record. Any other value comes from the list row being edited
        // and is returned as "id" on save.
        this.data.putLong("recordId", startIntent.getLongExtra("id",0));
        if(startIntent.getLongExtra("id",0) != 0) {
            this.setTitle(AppUtils.getStringResource(R.string.hrate) + " - " +
                    AppUtils.getStringResource(R.string.editing_item));
            // Editing mode
            this.data.putLong("clientId", startIntent.getLongExtra("clientId", 0));
            this.data.putLong("projectId", startIntent.getLongExtra("projectId", 0));
            this.data.putLong("taskId", startIntent.getLongExtra("taskId", 0));
            // In editing mode both billable flags default to false. If the extra is absent and a
            // project name is shown, save is refused until a project whose picker reports billable
            // is chosen.
            this.data.putBoolean("billable", startIntent.getBooleanExtra("billable", false));
            this.data.putBoolean("taskBillable", startIntent.getBooleanExtra("taskBillable", false));

            // The float rate becomes text; for example, 25f is shown as "25.0".
            rateEdit.setText(Float.toString(startIntent.getFloatExtra("rate", 0)));

            EditText clientEdit = (EditText) findViewById(R.id.client_edit);
            clientEdit.setText(startIntent.getStringExtra("clientName"));
            EditText projectEdit = (EditText) findViewById(R.id.project_edit);
            projectEdit.setText(startIntent.getStringExtra("projectName"));
            EditText taskEdit = (EditText) findViewById(R.id.task_edit);
            taskEdit.setText(startIntent.getStringExtra("taskName"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The dialog_common menu supplies action_save, which is the only item handled here besides
        // Up.
        inflater.inflate(R.menu.dialog_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes with no result set, so the caller receives RESULT_CANCELED and nothing is
        // stored.
        if (id == android.R.id.home){
            PriceActivity.this.finish();
            return true;
        }
        else if(id == R.id.action_save){
            Intent result = new Intent();
            EditText clientEdit = (EditText) findViewById(R.id.client_edit);
            EditText projectEdit = (EditText) findViewById(R.id.project_edit);
            EditText taskEdit = (EditText) findViewById(R.id.task_edit);
            EditText rateEdit = (EditText) findViewById(R.id.rate_edit);

            // projectBillable stays false unless a project is shown. So with a task shown, no
            // project, and a taskBillable flag present, the task check below always refuses.
            Boolean projectBillable = false;
            if(!projectEdit.getText().toString().isEmpty() && this.data.containsKey("billable")){
                projectBillable = this.data.getBoolean("billable");
                // A non-billable project stops the save with a toast and keeps the activity open.
                if(!projectBillable){
                    Toast.makeText(PriceActivity.this, getResources()
                            .getString(R.string.not_billable), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            if(!taskEdit.getText().toString().isEmpty() && this.data.containsKey("taskBillable")){
                Boolean taskBillable = this.data.getBoolean("taskBillable");
                // The task must be billable and so must its project. For example, with a billable
                // project and taskBillable false, the save is refused.
                if(!projectBillable || !taskBillable){
                    Toast.makeText(PriceActivity.this, getResources()
                            .getString(R.string.not_billable_task), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            // At least one of client, project or task must be shown, otherwise the fill-field
            // toast appears.
            if(clientEdit.getText().toString().isEmpty() && projectEdit.getText().toString().isEmpty()
                    && taskEdit.getText().toString().isEmpty()){
                Toast.makeText(PriceActivity.this, getResources()
                        .getString(R.string.fill_field), Toast.LENGTH_SHORT).show();
                return true;
            }

            // The rate is checked last, so selection errors are reported before a blank rate.
            if(!this.validateRate()){
                return true;
            }
            // Ids never chosen read as 0 through Bundle.getLong.
            result.putExtra("clientId", this.data.getLong("clientId"));
            result.putExtra("projectId", this.data.getLong("projectId"));
            result.putExtra("taskId", this.data.getLong("taskId"));
            // The rate is returned as raw text, and the fragment parses it with Float.parseFloat.
            result.putExtra("rate", rateEdit.getText().toString());
            // recordId is echoed back so the fragment's edit branch can update the matching row.
            result.putExtra("id", this.data.getLong("recordId"));
            setResult(RESULT_OK, result);
            PriceActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        /// Find the restored state if any
        if (savedInstanceState.containsKey("activityData")) {
            // Replaces the Bundle built in onCreate so picked ids survive recreation.
            this.data = savedInstanceState.getBundle("activityData");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the whole selection Bundle under the key read back in onRestoreInstanceState.
        outState.putBundle("activityData", this.data);
        super.onSaveInstanceState(outState);
    }

    public void selectClient(View v){
        Intent clientsIntent = new Intent(this, ClientPickActivity.class);
        try {
            // Ensure that there's an activity to handle the intent
            if (clientsIntent.resolveActivity(getPackageManager()) != null) {
                // Request code 1 routes the picked client into onActivityResult. If no activity
                // resolves, nothing happens, and any exception is only logged.
                this.startActivityForResult(clientsIntent, 1);
            }
        } catch (Exception e){
            AppUtils.logError("PriceActivity.selectClient", e);
        }
    }

    public void selectProject(View v){
        Intent projectsIntent = new Intent(this, ProjectPickActivity.class);
        try {
            // Ensure that there's an activity to handle the intent
            if (projectsIntent.resolveActivity(getPackageManager()) != null) {
                // Passes the current clientId, which is 0 when none is chosen, to the project
                // picker.
                projectsIntent.putExtra("clientId",data.getLong("clientId"));
                this.startActivityForResult(projectsIntent, 2);
            }
        } catch (Exception e){
            AppUtils.logError("PriceActivity.selectProject", e);
        }
    }

    public void selectTask(View v){
        Intent tasksIntent = new Intent(this, TasksActivity.class);
        try {
            // Ensure that there's an activity to handle the intent
            if (tasksIntent.resolveActivity(getPackageManager()) != null) {
                EditText clientEdit = (EditText) findViewById(R.id.client_edit);
                EditText projectEdit = (EditText) findViewById(R.id.project_edit);
                // Sends the chosen projectId, the shown project and client names, and pick=true.
                // The result comes back under request code 3.
                tasksIntent.putExtra("projectId",data.getLong("projectId"));
                tasksIntent.putExtra("projectName", projectEdit.getText().toString());
                tasksIntent.putExtra("clientName", clientEdit.getText().toString());
                tasksIntent.putExtra("pick", true);
                this.startActivityForResult(tasksIntent, 3);
            }
        } catch (Exception e){
            AppUtils.logError("PriceActivity.selectTask", e);
        }
    }

}
