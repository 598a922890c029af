/*
 * Edits or creates a project and hands the form back as an Intent result instead of writing it. A
 * nonzero id from the launching Intent starts loader 0, whose ProjectLoader reads the record, and
 * bindLoadedData fills the form. Focusing the client field opens ClientPickActivity with request
 * 1. The id it returns restarts loader 1, whose ClientLoader puts that client's name into the
 * field. The ids, archived flag and sort id are static fields shared by every instance, because
 * the static loader classes read them. Save checks the name and client, then returns all the
 * values and closes.
 */
package com.nortaria.timetracker.projects;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.ColorImageButton;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.loaders.ValueLoader;

public class ProjectActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Read by the loaders when they run, not when they are created. onCreate resets them and
     * onRestoreInstanceState restores them.
     */
    private static long projectId, clientId;
    private static boolean archived;
    private static long sortId;

    /**
     * Looks up the record for whatever projectId holds at load time.
     */
    public static class ProjectLoader extends ValueLoader {
        public ProjectLoader(Context context) {
            super(context);
        }

        public Project loadProject() {
            return new ProjectTable().getRecord(projectId);
        }

        @Override
        public Object loadInBackground() {
            return loadProject();
        }
    }

    /**
     * Uses the static clientId; the bundle given to restartLoader is only checked for null in
     * onCreateLoader and never reaches this loader.
     */
    public static class ClientLoader extends ValueLoader {
        public ClientLoader(Context context) {
            super(context);
        }

        public Client loadClient() {
            return new ClientTable().getClient(clientId);
        }

        @Override
        public Object loadInBackground() {
            return loadClient();
        }
    }

    /**
     * Revalidates after each edit, so the error clears as soon as the text is no longer blank.
     */
    private class NameWatcher implements TextWatcher {

        private View view;

        private NameWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only the name field has a case; other ids are ignored.
            switch (view.getId()) {
                case R.id.name_edit:
                    validateName();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Anything not from a ClientLoader is cast to Project, so loader 0 must deliver a Project. A
     * null entry leaves the form as it is.
     */
    public void bindLoadedData(Loader<NamedEntry> loader, NamedEntry entry) {
        if (entry != null) {
            if (loader instanceof ClientLoader) {
                ((EditText) findViewById(R.id.client_edit)).setText(entry.getName());

            } else {
                final Project project = (Project) entry;

                ((CheckBox) findViewById(R.id.billable_switch)).setChecked(project.isBillable());
                ((ColorImageButton) findViewById(R.id.colorButton)).setColor(project.getColor());

                ((EditText) findViewById(R.id.client_edit)).setText(project.getClientName());
                // None of these appear in the form, so save returns the loaded client id, archived
                // flag and sort id unchanged unless the user picks another client.
                clientId = project.getClientId();
                archived = project.isArchived();
                sortId = project.getSortId();

                // The name is set 50 ms after the other fields rather than at once; the text
                // change then runs validateName through the watcher. A name already in the field,
                // restored after a rotation, is kept.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
                        if (nameEdit.length() == 0)
                            nameEdit.setText(project.getName());
                    }
                }, 50);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick keeps the current client. A missing "id" extra reads as 0.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    clientId = data.getLongExtra("id", 0);

                    Bundle bundle = new Bundle();
                    bundle.putLong("id", clientId);

                    // restartLoader is used instead of initLoader so a second pick reloads even
                    // though loader 1 already exists. The non-null bundle is needed because
                    // onCreateLoader returns null for id 1 without arguments.
                    getLoaderManager().restartLoader(1, bundle, this);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        // Default title for a new project; it is replaced just below when editing.
        setTitle(AppUtils.getStringResource(R.string.project) + " - " + AppUtils.getStringResource(R.string.new_item));

        // An id of 0 means a new project, which starts as billable and loads nothing. The other
        // statics are cleared so a new project does not take the last one's; the loader or the
        // saved state sets them again.
        projectId = getIntent().getLongExtra("id", 0);
        clientId = 0;
        archived = false;
        sortId = 0;

        if (projectId != 0) {
            setTitle(AppUtils.getStringResource(R.string.project) + " - " + AppUtils.getStringResource(R.string.editing_item));
            // On recreation initLoader reuses the existing loader and delivers its data again.
            // bindLoadedData then runs again, and its length check keeps the restored name.
            getLoaderManager().initLoader(0, null, this);
        } else
            ((CheckBox) findViewById(R.id.billable_switch)).setChecked(true);


        EditText editText = (EditText) findViewById(R.id.name_edit);
        editText.addTextChangedListener(new NameWatcher(editText));

        final EditText clientEdit = (EditText) findViewById(R.id.client_edit);
        // selectClient ignores its view argument, so null is passed. Every time the client field
        // gains focus, the picker opens.
        clientEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == clientEdit && hasFocus)
                    selectClient(null);
            }
        });
    }

    /**
     * The soft keyboard is forced visible only if the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public Loader<NamedEntry> onCreateLoader(int id, Bundle args) {
        // Example: initLoader(0, null, this) gets a ProjectLoader and restartLoader(1, bundle,
        // this) gets a ClientLoader. Id 1 with null arguments gets null, and any other id gets a
        // ProjectLoader.
        if (id == 1)
            return args == null ? null : new ClientLoader(this);
        else
            return new ProjectLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialog_common, menu);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast assumes both loaders deliver NamedEntry subtypes.
        bindLoadedData(loader, (NamedEntry) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_save) {
            // A blank name shows the error and focuses the field; the menu action still counts as
            // handled.
            if (!validateName())
                return true;

            // Checks the visible client text, not clientId.
            if (((EditText) findViewById(R.id.client_edit)).getText().toString().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.client), Toast.LENGTH_SHORT).show();

                return true;
            }

            EditText editText = (EditText) findViewById(R.id.name_edit);
            CheckBox checkBox = (CheckBox) findViewById(R.id.billable_switch);
            ColorImageButton colorButton = (ColorImageButton) findViewById(R.id.colorButton);

            Intent intent = new Intent();
            intent.putExtra("name", editText.getText().toString());
            intent.putExtra("clientId", clientId);
            // A projectId of 0 tells the caller this is a new project.
            intent.putExtra("id", projectId);
            intent.putExtra("billable", checkBox.isChecked());
            intent.putExtra("color", colorButton.getBtnColor());
            intent.putExtra("archived", archived);
            intent.putExtra("sortId", sortId);

            setResult(RESULT_OK, intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate has just reset these statics, so the saved values replace them. Each key is
        // guarded, so a missing key keeps the reset value.
        if (savedInstanceState.containsKey("clientId"))
            clientId = savedInstanceState.getLong("clientId", 0);

        if (savedInstanceState.containsKey("color"))
            ((ColorImageButton) findViewById(R.id.colorButton)).setColor(savedInstanceState.getInt("color", 0));

        if (savedInstanceState.containsKey("projectArchived"))
            archived = savedInstanceState.getBoolean("projectArchived", false);

        if (savedInstanceState.containsKey("sortId"))
            sortId = savedInstanceState.getLong("sortId", 0);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The name and client text are not saved here; the EditTexts keep their own text through
        // the super call.
        outState.putLong("clientId", clientId);
        outState.putInt("color", ((ColorImageButton) findViewById(R.id.colorButton)).getBtnColor());
        outState.putBoolean("projectArchived", archived);
        outState.putLong("sortId", sortId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Request code 1 matches the case in onActivityResult. If no activity resolves, nothing
     * happens, and exceptions are only logged.
     */
    public void selectClient(View v) {
        Intent intent = new Intent(this, ClientPickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(intent, 1);
        } catch (Exception ex) {
            AppUtils.logError("ProjectActivity.selectClient", ex);
        }
    }

    private boolean validateName() {

        // Trimmed, so a name of only spaces such as "   " counts as empty.
        String name = ((EditText) findViewById(R.id.name_edit)).getText().toString().trim();
        TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.input_layout_name);

        if (name.isEmpty()) {
            nameLayout.setError(getString(R.string.err_msg_name));
            focusView(findViewById(R.id.name_edit));
            return false;

        } else
            nameLayout.setErrorEnabled(false);

        return true;
    }
}
