/*
 * Lists the tasks of one project, either to manage them or, in pick mode, to return one chosen
 * task to the caller. Loader id 0, a TasksLoader, reads tasks for the static projectId and the
 * chosen active or completed filter, and each result reaches TaskAdapter as a fresh list. The
 * adapter reports drags, swipes and removals back through the TrackerCallback methods, which write
 * to TaskTable and pass loader 0 along with each change. In this class, loader 0 is started only
 * by restartLoader in the filter spinner's listener.
 */
package com.nortaria.timetracker.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
import com.nortaria.timetracker.nortaria.a.SwipeTouchListener;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.projects.ProjectPickActivity;

import java.util.ArrayList;
import java.util.List;

public class TasksActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Task>>,
        TrackerCallback{

    private Menu menu = null;
    private boolean pickMode = false;
    private TaskAdapter taskAdapter;
    /**
     * Static so the static TasksLoader can read projectId in createList; all four project values
     * are also saved and restored with the instance state.
     */
    private static long projectId;
    private static boolean projectBillable;
    private static String projectName;
    private static String clientName;
    /**
     * 1 matches the first spinner entry (active) and 2 the second (completed); 0 is the value
     * before any choice.
     */
    private int filter;
    private boolean forResult;
    /**
     * Set while the menu is being built, so the spinner's first selection callback leaves filter
     * as restored instead of overwriting it.
     */
    private boolean ignoreFilterSelection;


    @Override
    public Loader<List<Task>> onCreateLoader(int id, Bundle args) {
        // args carries the filter chosen in the spinner; TasksLoader reads it when it loads.
        return new TasksLoader(this, args);
    }

    @Override
    public void onLoaderReset(Loader<List<Task>> loader) {
        if(taskAdapter != null)
            taskAdapter.setTasks(new ArrayList<Task>());
    }

    @Override
    public void onLoadFinished(Loader<List<Task>> loader, List<Task> data) {
        LinearLayout emptyState = findViewById(R.id.empty_state);

        // A null result counts as no tasks; the help text appears only when the returned count is
        // 1, that is on the first empty load this counter records.
        if(data == null) {
            int count = AppUtils.incrementCounter("tasksEmptyState");
            if(count == 1){
                TextView emptyText =  (TextView) findViewById(R.id.empty_state_text);
                emptyText.setText(AppUtils.getStringResource(R.string.help_tasks));
                emptyState.setVisibility(View.VISIBLE);
           }
        }
        else{ //data != null
            emptyState.setVisibility(View.GONE);
            // In pick mode no hint dialog appears; otherwise the card hint is shown once, when its
            // counter first returns 1.
            if(!pickMode) {
                int firstTapCount = AppUtils.incrementCounter("FirstTapTask");
                if(firstTapCount == 1){
                    AppUtils.showSimpleDialog(this, AppUtils.getStringResource(R.string.hint), AppUtils.getStringResource(R.string.helpfortaskcard));
                }
            }
        }

        // The rows are copied into a new ArrayList because the adapter reorders and removes
        // entries in the list it is given, and this keeps those changes out of the list the loader
        // returned.
        List<Task> tasks = new ArrayList<>();
        if(data != null){
            for (Task task: data) {
                tasks.add(task);
            }
        }

        if(taskAdapter != null)
            taskAdapter.setTasks(tasks);
    }

    @Override
    public void onItemMoved(long oldId, long oldSortId, long newId, long newSortId) {
        // The -33 sentinel from onDragFinished triggers one reload; each step of a drag is written
        // right away with the ids and sort ids of both rows.
        if(oldId == -33){
            //the drag has finished
            getSupportLoaderManager().getLoader(0).onContentChanged();
        }else {
            TaskTable.updateSortId(oldId, oldSortId, newId, newSortId, getSupportLoaderManager().getLoader(0));
        }
    }

    @Override
    public void onToggled(long id, boolean complete) {
        // Only the id and the complete flag come from the arguments; the other Task fields are
        // zero or empty.
        Task task = new Task("", 0, false, 0, complete, "", "", id, 0);
        TaskTable.setCompleted(task, getSupportLoaderManager().getLoader(0));
    }

    @Override
    public void onItemRemoved(final Object task, long id){
        // Deletes by id, while the full Task object from the adapter is kept for the undo action.
        Task taskForDeletion = new Task("", 0, false, 0, false, "", "", id, 0);
        TaskTable.deleteTask(taskForDeletion, getSupportLoaderManager().getLoader(0));

        Snackbar.make((FloatingActionButton) findViewById(R.id.fab_tasks),
                AppUtils.getStringResource(R.string.task)+ " " + AppUtils.getStringResource(R.string.deleted_fm),
                Snackbar.LENGTH_LONG)
                .setAction(AppUtils.getStringResource(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo passes the original removed Task object, with all its fields, to
                        // addTask.
                        TaskTable.addTask((Task) task, getSupportLoaderManager().getLoader(0));
                    }
                }).show();
    }

    public void openTask(int position) {
        try {
            if (pickMode) { //devolver el ID de la fila seleccionada
                Intent intent = new Intent();
                // The caller also receives the row's name and billable flag, and this screen
                // closes.
                intent.putExtra("id", taskAdapter.getItemId(position));
                intent.putExtra("name", taskAdapter.getTask(position).getName());
                intent.putExtra("billable", taskAdapter.getTask(position).isBillable());
                setResult(RESULT_OK, intent);
                finish();
            } else { //llamar a TaskActivity
                Intent i = new Intent(this, TaskActivity.class);
                i.putExtra("projectId", projectId);
                i.putExtra("projectBillable", projectBillable);
                i.putExtra("id", taskAdapter.getItemId(position));
                i.putExtra("projectName", projectName);
                i.putExtra("clientName", clientName);
                // Request code 2 makes onActivityResult treat the reply as an edit of an existing
                // task.
                startActivityForResult(i, 2);
            }
        }catch (Exception e){
            // Failures are logged under this tag, and the tap has no further effect.
            AppUtils.logError("TasksActivity.OnClick", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled; the request code tells which screen answered: 1 for
        // the add button, 2 for an opened task, 3 for the project picker.
        if(resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String name = data.getStringExtra("name");
                long projectId = data.getLongExtra("projectId", 0);
                // Missing extras fall back to billable true and a fixed default color.
                boolean billable = data.getBooleanExtra("billable", true);
                int colour = data.getIntExtra("color", Color.argb(255, 244, 67, 54));
                // The first constructor is used, so the new task gets no id or sortId here and
                // starts not completed.
                TaskTable.addTask(new Task(name, projectId, billable, colour, false, "", ""), getSupportLoaderManager().getLoader(0));
                // The first task created sends one tracking event, when the counter first returns
                // 1.
                int count = AppUtils.incrementCounter("FirstTask");
                if(count == 1)
                    AppUtils.trackEvent("Create_first_task");
            } else if (requestCode == 2) {
                String name = data.getStringExtra("name");
                long projectId = data.getLongExtra("projectId", 0);
                long taskId = data.getLongExtra("id", 0);
                boolean billable = data.getBooleanExtra("billable", true);
                int colour = data.getIntExtra("color", Color.argb(255, 244, 67, 54));
                boolean completed = data.getBooleanExtra("completed", false);
                long sortId = data.getLongExtra("sortId", 0);
                // Notes and tag are not part of the reply and are passed as empty strings.
                Task task = new Task(name, projectId, billable, colour, completed, "", "", taskId, sortId);
                TaskTable.updateTask(task, getSupportLoaderManager().getLoader(0));
            }else if(requestCode == 3){
                long pId = data.getLongExtra("id", 0);
                // A project id of 0 means nothing was picked; otherwise the picked id and this
                // screen's projectId both go to appendTasks.
                if(pId != 0) {
                    TaskTable.appendTasks(pId, projectId, getSupportLoaderManager().getLoader(0));
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // When the screen was opened for a result, leaving by back still reports RESULT_OK, with
        // no data.
        if(forResult)
            setResult(RESULT_OK, null);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // These overwrite the static project fields each time the screen is created.
        projectId = i.getLongExtra("projectId", 0);
        projectBillable = i.getBooleanExtra("projectBillable", false);
        projectName = i.getStringExtra("projectName");
        clientName = i.getStringExtra("clientName");
        pickMode = i.getBooleanExtra("pick", false);
        forResult = i.getBooleanExtra("forResult", false);

        setTitle("");
        TextView title = (TextView) findViewById(R.id.task_title);
        title.setText(AppUtils.getStringResource(R.string.tasks));

        TextView clientText = (TextView) findViewById(R.id.task_client);
        clientText.setText(clientName);

        TextView projectText = (TextView) findViewById(R.id.task_project);
        projectText.setText(projectName);


        FloatingActionButton myFab = (FloatingActionButton) findViewById(R.id.fab_tasks);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), TaskActivity.class);
                i.putExtra("projectId", projectId);
                i.putExtra("projectBillable", projectBillable);
                i.putExtra("projectName", projectName);
                i.putExtra("clientName", clientName);
                startActivityForResult(i, 1);
            }
        });

        RecyclerView rv = findViewById(R.id.tasks_rv);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        taskAdapter = new TaskAdapter(this, this);
        rv.setAdapter(taskAdapter);

        // Swipe and drag are turned on only outside pick mode, so in pick mode a row can only be
        // tapped.
        if(!pickMode) {
            // START and END allow swipes both ways; TaskAdapter.onSwiped maps START to delete and
            // the other direction to toggle.
            SwipeItemCallback swipeCallback = new SwipeItemCallback(taskAdapter, true, true, ItemTouchHelper.START | ItemTouchHelper.END);
            ItemTouchHelper itemTouchHelperSwipe = new ItemTouchHelper(swipeCallback);
            itemTouchHelperSwipe.attachToRecyclerView(rv);
        }

        // Taps work in both modes; openTask decides between returning the row and opening it.
        rv.addOnItemTouchListener(new SwipeTouchListener(this, new SwipeTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openTask(position);
            }
        }));

        // The filter survives recreation under the key filterComplete; a fresh start uses 0.
        int filter = 0;
        if(savedInstanceState != null)
            filter = savedInstanceState.getInt("filterComplete", 0);

        this.filter = filter;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Marks the next spinner selection as the one caused by setting up the spinner.
        ignoreFilterSelection = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tasks_menu, menu);
        this.menu = menu;

        //Create filter Spinner
        final MenuItem filterItem = menu.findItem(R.id.nortaria_filter);
        View view = filterItem.getActionView();

        // Without a Spinner action view, the menu is shown with no filter and the loader is not
        // restarted from here.
        if (!(view instanceof Spinner))
            return true;

        final Spinner filterSpinner = (Spinner) view;

        ArrayList<String> filterNames = new ArrayList<>();
        filterNames.add(AppUtils.getStringResource(R.string.active));
        filterNames.add(AppUtils.getStringResource(R.string.completed));

        ArrayAdapter adapter = new ArrayAdapter(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, filterNames);
        filterSpinner.setAdapter(adapter);
        if(ignoreFilterSelection)
            filterSpinner.setSelection(filter-1);
        final TasksActivity self = this;
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The loader always gets position+1 as its filter: 1 for active, 2 for completed.
                bundle.putInt("filter", position+1);
                // The first callback only clears the flag; later ones also store the choice so it
                // is saved with the instance state.
                if(ignoreFilterSelection)
                    ignoreFilterSelection = false;
                else
                    filter = position+1;

                // Restarting loader 0 drops the old load and runs a new TasksLoader with this
                // filter.
                getSupportLoaderManager().restartLoader(0, bundle, self);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up button behaves like onBackPressed: RESULT_OK with no data when the screen was
            // opened for a result.
            if(forResult)
                setResult(RESULT_OK, null);
            finish();
            return true;
        }
        if (id == R.id.action_add_tasks) {
            // Opens the project picker; its reply arrives in onActivityResult with request code 3.
            Intent intent = new Intent(this, ProjectPickActivity.class);
            try {
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            } catch(Exception e){
                AppUtils.logError("TasksActivity.onOptionsItemSelected", e);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each value is restored only when its key is present, so a missing key keeps what
        // onCreate read from the intent.
        if(savedInstanceState.containsKey("projectId"))
            projectId = savedInstanceState.getLong("projectId", 0);
        if(savedInstanceState.containsKey("projectBillable"))
            projectBillable = savedInstanceState.getBoolean("projectBillable", false);
        if(savedInstanceState.containsKey("projectName"))
            projectName = savedInstanceState.getString("projectName");
        if(savedInstanceState.containsKey("clientName"))
            clientName = savedInstanceState.getString("clientName");
        if(savedInstanceState.containsKey("filterComplete"))
            filter = savedInstanceState.getInt("filterComplete");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The static project fields are written too, so onRestoreInstanceState can set them again
        // when the activity is recreated.
        outState.putLong("projectId", projectId);
        outState.putBoolean("projectBillable", projectBillable);
        outState.putString("projectName", projectName);
        outState.putString("clientName", clientName);
        outState.putInt("filterComplete", filter);
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the task list for loader id 0 by asking TaskTable for the current project's tasks.
     */
    public static class TasksLoader extends ListLoader<List<Task>> {
        Bundle args;
        public TasksLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<Task> createList() {
            int filter = 0;
            // Args without a filter key, or no args at all, load with filter 0.
            if(args != null && args.containsKey("filter"))
                filter = args.getInt("filter");

            // Reads the static projectId at load time, that is the value last set by onCreate or
            // onRestoreInstanceState.
            return new TaskTable().getTasks(filter, projectId, null);
        }
    }
}
