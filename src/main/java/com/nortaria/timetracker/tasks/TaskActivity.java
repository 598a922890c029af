/*
 * Edit screen for one task of a given project; it reports the edited values in a result Intent and
 * does not write to the database itself. onCreate reads the project and task ids from the extras.
 * For an existing task it starts a loader whose TaskLoader reads the task by the static taskId,
 * and populateFields then copies the loaded values into the views and static fields. Saving checks
 * the name and returns every field with RESULT_OK. The ids, names, sortId and completion flag live
 * in static fields shared by all instances and the loader, and are carried across recreation in
 * the saved instance state.
 */
package com.nortaria.timetracker.tasks;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.ColorImageButton;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.loaders.ValueLoader;

public class TaskActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Static so that the static nested TaskLoader can read taskId without a reference to the
     * activity; each instance opened later overwrites these values.
     */
    private static long projectId, taskId, sortId;
    private static boolean taskCompleted;
    private static String projectName, clientName;

    /**
     * requestFocus returns false when the view cannot take focus, and the keyboard mode is then
     * left unchanged.
     */
    private void focusAndShowKeyboard(View view) {
        if(view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * A name made only of whitespace counts as empty, although the text saved later is not
     * trimmed. On failure the error shows under the field and the keyboard opens on it; on success
     * the error and its space are removed.
     */
    private boolean validateName() {
        EditText name_edit = (EditText) findViewById(R.id.name_edit);
        TextInputLayout txtInputName = (TextInputLayout) findViewById(R.id.input_layout_name);

        if (name_edit.getText().toString().trim().isEmpty()) {
            txtInputName.setError(getString(R.string.err_msg_name));
            focusAndShowKeyboard(name_edit);
            return false;
        } else {
            txtInputName.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Called with the loaded task; a null result leaves the views unchanged. sortId and the
     * completion flag have no views, so they are kept in the static fields and sent back on save.
     */
    public void populateFields(Loader<NamedEntry> loader, NamedEntry entry)
    {
        final Task task = (Task) entry;
        if (task == null)
            return;

        CheckBox billableSwitch = (CheckBox) findViewById(R.id.billable_switch);
        billableSwitch.setChecked(task.isBillable());
        // task preview color
        ColorImageButton colorImageButton = (ColorImageButton) findViewById(R.id.colorButton);
        colorImageButton.setColor(task.getColor());
        // completion status
        taskCompleted = task.isCompleted();
        // sortId field
        sortId = task.getSortId();

        // set the name after a short delay, unless the field holds one restored after a rotation
        new Handler().postDelayed(new Runnable() {
            public void run() {
                EditText name_edit = (EditText) findViewById(R.id.name_edit);
                if (name_edit.length() == 0)
                    name_edit.setText(task.getName());
            }}, 50);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow is shown as a close icon, and onOptionsItemSelected treats it as cancel.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        Intent intent = getIntent();
        // Falls back to 0 when the extra is absent.
        projectId = intent.getLongExtra("projectId", 0);

        boolean billableDefault = intent.getBooleanExtra("projectBillable", false);

        projectName = intent.getStringExtra("projectName");
        clientName = intent.getStringExtra("clientName");

        setTitle("");
        TextView detailsText = (TextView) findViewById(R.id.task_details);
        // The header shows the task label and the new-item label, a blank line, then the client
        // and project names on separate lines; edit mode replaces it below.
        detailsText.setText(AppUtils.getStringResource(R.string.task) + " - " + AppUtils.getStringResource(R.string.new_item_fm) + System.getProperty ("line.separator") + System.getProperty ("line.separator") + clientName + System.getProperty ("line.separator") + projectName);

        CheckBox billableSwitch = (CheckBox) findViewById(R.id.billable_switch);
        // For a project that is not billable the box is hidden, but its checked state is still
        // sent on save.
        if (!billableDefault) {
            billableSwitch.setVisibility(View.GONE);
        }

        // An id of 0 marks a new task; any other value selects edit mode and loads that task.
        taskId = intent.getLongExtra("id", 0);
        // The loader or saved state sets these again; a new task must not keep the last one's.
        sortId = 0;
        taskCompleted = false;
        if (taskId != 0) {
            // If editing, show editing header
            detailsText.setText(AppUtils.getStringResource(R.string.task) + " - " + AppUtils.getStringResource(R.string.editing_item) + System.getProperty ("line.separator") + System.getProperty ("line.separator") + clientName + System.getProperty ("line.separator") + projectName);
            // prepare db loader
            getLoaderManager().initLoader(0, null, this);

        }
        else if (billableDefault) {
            // Billable switch default on new tasks
            billableSwitch.setChecked(true);
        }

    }

    /**
     * Runs TaskTable.getTask through the loader framework and reads the static taskId when it
     * loads, so it uses the id set by the latest onCreate.
     */
    public static class TaskLoader extends ValueLoader {

        public TaskLoader(Context context) {
            super(context);
        }

        public Task loadTask() { return new TaskTable().getTask(taskId); }

        @Override
        public Object loadInBackground() { return loadTask(); }
    }

    /**
     * Only loader id 0 is ever started, so the id is not checked.
     */
    @Override
    public Loader<NamedEntry> onCreateLoader(int id, Bundle args) {
        return new TaskLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialog_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Use <NamedEntry> generic to assign to the fitting subclass.
        this.populateFields(loader, (NamedEntry) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // This method is called when the loader is being reset and any existing data is due to be discarded.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // Home closes the screen without setting a result, so the caller receives RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.action_save) {
            // An invalid name keeps the screen open but still reports the item as handled.
            if (!validateName()) return handled;

            EditText name_edit = (EditText) findViewById(R.id.name_edit);
            CheckBox billableSwitch = (CheckBox) findViewById(R.id.billable_switch);
            ColorImageButton colorImageButton = (ColorImageButton) findViewById(R.id.colorButton);

            // The result carries every field the caller needs to store the task. The id is 0 for a
            // new task, and completed and sortId pass through unchanged from the load or the
            // restore.
            Intent intent = new Intent();
            intent.putExtra("name", name_edit.getText().toString());
            intent.putExtra("projectId", projectId);
            intent.putExtra("id", taskId);
            intent.putExtra("billable", billableSwitch.isChecked());
            intent.putExtra("color", colorImageButton.getBtnColor());
            intent.putExtra("completed", taskCompleted);
            intent.putExtra("sortId", sortId);

            setResult(Activity.RESULT_OK, intent);

            // Act like OK button in dialogs
            finish();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so these restored values replace the resets and intent values set
        // there.
        if (savedInstanceState.containsKey("projectId")) {
            projectId = savedInstanceState.getLong("projectId", 0);
        }

        if (savedInstanceState.containsKey("sortId")) {
            sortId = savedInstanceState.getLong("sortId", 0);
        }

        if (savedInstanceState.containsKey("color")) {
            ColorImageButton colorImageButton = (ColorImageButton) findViewById(R.id.colorButton);
            colorImageButton.setColor(savedInstanceState.getInt("color", 0));
        }

        if (savedInstanceState.containsKey("taskCompleted")) {
            taskCompleted = savedInstanceState.getBoolean("taskCompleted", false);
        }

        if (savedInstanceState.containsKey("projectName")) {
            projectName = savedInstanceState.getString("projectName");
        }

        if (savedInstanceState.containsKey("clientName")) {
            clientName = savedInstanceState.getString("clientName");
        }

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * taskId is not saved because onCreate reads it again from the recreated activity's intent.
     * The name text is kept by the view hierarchy state, which is why populateFields sets the name
     * only when the field is empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the current task state
        ColorImageButton colorImageButton = (ColorImageButton) findViewById(R.id.colorButton);

        outState.putLong("projectId", projectId);
        outState.putLong("sortId", sortId);
        outState.putInt("color", colorImageButton.getBtnColor());
        outState.putBoolean("taskCompleted", taskCompleted);
        outState.putString("projectName", projectName);
        outState.putString("clientName", clientName);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

}
