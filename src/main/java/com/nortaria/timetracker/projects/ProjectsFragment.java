/*
 * Hosts the project list: it builds the ProjectsAdapter and its touch helper, loads projects
 * through ProjectsLoader on loader 0, and acts as all three listeners the adapter calls. Adapter
 * actions come back here as onIndexedItemSelected, onItemPicked and onItemMoved, and each change
 * is written through a table class with loader 0 passed along. Screens opened for a result use
 * request codes 1 (new project), 2 (edit) and 3 (tasks), and onActivityResult saves or refreshes
 * according to that code. An action-bar spinner chooses between active and archived projects by
 * restarting the loader with a "filter" argument, and a static client id narrows the list further
 * when the fragment's arguments carry one.
 */
package com.nortaria.timetracker.projects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.UpgradeActivity;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.attachments.Attachment;
import com.nortaria.timetracker.nortaria.loaders.AttachmentTable;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.tasks.TasksActivity;

import java.util.ArrayList;
import java.util.List;

public class ProjectsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Project>>,

        TrackerCallback,
        LongItemListener,
        IndexedItemListener {

    private ProjectsAdapter adapter;
    /**
     * Set from the "pick" argument; it also goes to the adapter as hideDetails, so pick mode shows
     * compact cards without menus or attachments.
     */
    private boolean pickMode = false;
    /**
     * Static because the static ProjectsLoader reads it; it is reset to 0 in onCreate(Bundle) and set
     * from the "clientId" argument in onActivityCreated(Bundle).
     */
    private static long filterClientId = 0;
    /**
     * Stores spinner position plus one (1 active, 2 archived) and survives recreation under
     * "filterActivity".
     */
    private int filterIndex;
    /**
     * Set each time the menu is built, and cleared by the first spinner selection event that
     * follows.
     */
    private boolean ignoreSpinnerEvent;

    @Override
    public Loader<List<Project>> onCreateLoader(int id, Bundle args) {
        // The args bundle is the one passed to restartLoader, so it carries the spinner's "filter"
        // value.
        return new ProjectsLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(com.nortaria.timetracker.R.layout.fragment_projects, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        // Cancelled screens change nothing.
        if (resultCode == activity.RESULT_OK) {

            // Request 1 comes from the add button; the returned extras become a new Project that
            // is not archived and has sort id 0.
            if (requestCode == 1) {

                String name = data.getStringExtra("name");
                long clientId = data.getLongExtra("clientId", 0);
                long projectId = data.getLongExtra("id", 0);
                boolean billable = data.getBooleanExtra("billable", true);
                int color = data.getIntExtra("color", Color.argb(255, 244, 67, 54));

                ProjectTable.add(new Project(
                                name,
                                clientId,
                                "",
                                billable,
                                color,
                                false,
                                projectId,
                                0),
                        getLoaderManager().getLoader(0));

                // The counter returns 1 only on its first increment, so the event is tracked once
                // per install.
                if (AppUtils.incrementCounter("FirstProject") == 1) {
                    AppUtils.trackEvent("Create_first_project");

                }


            } else if (requestCode == 2) {

                String name = data.getStringExtra("name");
                long clientId = data.getLongExtra("clientId", 0);
                long projectId = data.getLongExtra("id", 0);
                boolean billable = data.getBooleanExtra("billable", true);
                int color = data.getIntExtra("color", Color.argb(255, 244, 67, 54));
                boolean archived = data.getBooleanExtra("archived", false);
                long sortId = data.getLongExtra("sortId", 0);

                ProjectTable.update(
                        new Project(
                                name,
                                clientId,
                                "",
                                billable,
                                color,
                                archived,
                                projectId,
                                sortId),
                        getLoaderManager().getLoader(0));

            } else if (requestCode == 3) {

                // Request 3 is the tasks screen; on return only the options menu is rebuilt.
                getActivity().invalidateOptionsMenu();
            }

        }
    }

    @Override
    public void onIndexedItemSelected(int position, int actionId, NamedEntry item) {

        // Null items are ignored, so a callback without a project does nothing.
        Project project = (Project) item;

        if (project != null) {

            switch (actionId) {

                case R.id.action_archive:
                    // The adapter has already flipped the archived flag, so this update saves that
                    // toggle.
                    ProjectTable.update(project, getLoaderManager().getLoader(0));
                    break;

                case R.id.action_delete:
                    // The project's attachment files, tasks, jobs, prices, plans and payments are
                    // deleted by project id before the project row itself.
                    AttachmentTable.deleteFilesAsync(Attachment.AttachmentOwner.Project.ordinal(), project.getId(), getLoaderManager().getLoader(0));
                    TaskTable.deleteForProject(project.getId(), getLoaderManager().getLoader(0));
                    JobTable.deleteForProject(project.getId(), getLoaderManager().getLoader(0));
                    PriceTable.deleteByProject(project.getId(), getLoaderManager().getLoader(0));
                    PlanTable.deleteForProject(project.getId(), getLoaderManager().getLoader(0));
                    PaymentTable.deleteForProject(project.getId(), getLoaderManager().getLoader(0));

                    // Only the id is taken from the deleted project; the other constructor values
                    // are empty or zero.
                    ProjectTable.delete(
                            new Project("",
                                    0,
                                    "",
                                    false,
                                    0,
                                    false,
                                    project.getId(),
                                    0),
                            getLoaderManager().getLoader(0));

                    break;

                // Last case, so there is no fall-through; the result returns as request code 2.
                case R.id.action_edit:
                    Intent intent = new Intent(getActivity(), ProjectActivity.class);
                    intent.putExtra("id", project.getId());
                    startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    public void onItemMoved(long fromId, long fromSortId, long toId, long toSortId) {

        // -33 marks the end of a drag
        if (fromId == -33) {
            // At the end of a drag, the loader is told its content changed, so the list can be
            // read again after the step-by-step moves below.
            getLoaderManager().getLoader(0).onContentChanged();

        } else {
            // Each adjacent step of a drag is written immediately, with the ids and sort ids as
            // they were before that step.
            ProjectTable.moveProject(fromId, fromSortId, toId, toSortId, getLoaderManager().getLoader(0));
        }
    }

    @Override
    public void onItemPicked(long id, NamedEntry item) {

        try {

            // In pick mode the choice goes to the host activity; if that activity is not a
            // LongItemListener the cast throws and the catch below logs it.
            if (pickMode) {
                ((LongItemListener) getActivity()).onItemPicked(id, item);

            } else {

                Project project = (Project) item;

                if (project != null) {

                    // Otherwise the project's tasks open with its id, billable flag and names, as
                    // request code 3.
                    Intent in = new Intent(getActivity(), TasksActivity.class);
                    in.putExtra("projectId", id);
                    in.putExtra("projectBillable", project.isBillable());
                    in.putExtra("projectName", project.getName());
                    in.putExtra("clientName", project.getClientName());
                    in.putExtra("forResult", true);
                    startActivityForResult(in, 3);
                }
            }

        } catch (Exception exc) {
            AppUtils.logError("ProjectsFragment.onItemPicked", exc);
        }
    }

    @Override
    public void onToggled(long id, boolean alternate) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reset so a client filter from an earlier instance does not carry over; onActivityCreated(Bundle) sets it
        // again when "clientId" is in the arguments.
        filterClientId = 0;
    }

    @Override
    public void onLoaderReset(Loader<List<Project>> loader) {

        if (adapter != null) {
            // An empty list rather than null, so the adapter keeps working after a reset.
            adapter.setItems(new ArrayList<Project>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Project>> loader,
                               List<Project> data) {

        LinearLayout emptyText = (LinearLayout) getActivity().findViewById(R.id.empty_state);

        if (data == null) {

            // A null result shows the help text only on the first such load; on later null loads
            // the empty state's visibility is left as it is.
            if (AppUtils.incrementCounter("projectEmptyState") == 1) {
                TextView text = (TextView) getActivity().findViewById(R.id.empty_state_text);
                text.setText(AppUtils.getStringResource(R.string.help_projects));
                emptyText.setVisibility(View.VISIBLE);
            }

        } else {

            emptyText.setVisibility(View.GONE);

            // The card hint dialog appears once, and only outside pick mode.
            if (!pickMode) {

                if (AppUtils.incrementCounter("FirstTapProjectCard") == 1) {

                    AppUtils.showSimpleDialog(getActivity(),
                            AppUtils.getStringResource(R.string.hint),
                            AppUtils.getStringResource(R.string.helpforprojectcard));
                }
            }
        }

        // Copied into a fresh list because the adapter removes and swaps entries in place, which
        // would otherwise change the loader's own list.
        List<Project> projects = new ArrayList<>();

        if (data != null) {
            for (Project project : data) {
                projects.add(project);
            }
        }

        if (adapter != null) {
            adapter.setItems(projects);
        }
    }

    /**
     * Static, so it cannot reach the fragment's instance fields; the client filter therefore lives
     * in the static filterClientId.
     */
    public static class ProjectsLoader extends ListLoader<List<Project>> {

        Bundle filterArgs;

        public ProjectsLoader(Context context, Bundle filterArgs) {
            super(context);
            this.filterArgs = filterArgs;
        }

        @Override
        protected List<Project> createList() {

            // 0 when no args or no "filter" key are given; the spinner supplies 1 or 2.
            int filter = 0;

            if (filterArgs != null && filterArgs.containsKey("filter")) {
                filter = filterArgs.getInt("filter");
            }

            // Reads filterClientId each time the list is built, so its value at load time is the
            // one used.
            return new ProjectTable().getAllRecords(filter, filterClientId, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The first selection event comes from restoring the spinner, not from the user
        ignoreSpinnerEvent = true;

        inflater.inflate(R.menu.nortaria_spinner, menu);
        MenuItem item = menu.findItem(R.id.nortaria_filter);

        View view = item.getActionView();

        // Without a Spinner action view there is no filter control and no listener.
        if (view instanceof Spinner) {

            final Spinner spinner = (Spinner) view;

            List<String> list = new ArrayList<>();
            // List order sets the filter value: position 0 sends filter 1, position 1 sends filter
            // 2.
            list.add(AppUtils.getStringResource(R.string.active));
            list.add(AppUtils.getStringResource(R.string.archived));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    ((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(),
                    R.layout.nortaria_spinner_item,
                    list);

            spinner.setAdapter(adapter);

            if (ignoreSpinnerEvent) {
                // Moves the spinner back to the saved filter, turning the stored position plus one
                // back into a position.
                spinner.setSelection(filterIndex - 1);
            }

            final ProjectsFragment callbacks = this;

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    Bundle bundle = new Bundle();
                    // Position 1 (archived) becomes filter 2 in the loader args.
                    bundle.putInt("filter", position + 1);

                    // The first event only clears the flag and keeps filterIndex; the loader is
                    // still restarted with that selection.
                    if (ignoreSpinnerEvent) {
                        ignoreSpinnerEvent = false;

                    } else {
                        filterIndex = position + 1;
                    }

                    // Restarting rather than reusing loader 0 makes the new filter args take
                    // effect.
                    getLoaderManager().restartLoader(0, bundle, callbacks);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onItemRemoved(Object view, long itemId) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.projects);

        Bundle bundle = getArguments();

        if (bundle != null) {

            if (bundle.getBoolean("pick")) {
                pickMode = true;
            }

            if (bundle.containsKey("clientId")) {
                filterClientId = bundle.getLong("clientId");
            }
        }

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_projects);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Stays false unless one of the plan checks below passes; a refused add opens the
                // upgrade screen.
                Boolean allow = false;

                // New projects are limited by the purchased plan
                if (BillingHelper.isOwned("pro_version")) {
                    allow = true;

                } else if (BillingHelper.isOwned("standard_version")) {

                    // Same limits as restoring an archived project in the adapter:
                    // App.syncIntervalMinutes for "standard_version", App.dbVersion without a
                    // purchase.
                    if (new ProjectTable().getActiveCount() < App.syncIntervalMinutes)
                        allow = true;

                } else {

                    if (new ProjectTable().getActiveCount() < App.dbVersion)
                        allow = true;
                }

                if (allow) {

                    Intent pr = new Intent(getActivity(), ProjectActivity.class);
                    startActivityForResult(pr, 1);

                } else {

                    Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                    startActivity(intent);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.projects_rv);
        // Large layouts and landscape use a two-column grid; GridLayoutManager extends
        // LinearLayoutManager, so the same variable holds it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        if (getResources().getBoolean(R.bool.large_layout)) {
            layoutManager = new GridLayoutManager(getActivity(), 2);

        } else if (getResources().getConfiguration().orientation ==

                Configuration.ORIENTATION_LANDSCAPE) {

            layoutManager = new GridLayoutManager(getActivity(), 2);
        }

        recyclerView.setLayoutManager(layoutManager);

        // The fragment serves as the action, pick and sort listener; pickMode becomes the
        // adapter's static hideDetails.
        adapter = new ProjectsAdapter(this,
                this,
                getActivity(),
                pickMode,
                this,
                getFragmentManager());

        recyclerView.setAdapter(adapter);

        // The touch helper sends drags to the adapter's onMove and onDragFinished, which report
        // back here through onItemMoved.
        SwipeItemCallback itemTouchHelperCallback = new SwipeItemCallback(adapter, true, false, 0);
        ItemTouchHelper simpleItemTouchCallback = new ItemTouchHelper(itemTouchHelperCallback);
        simpleItemTouchCallback.attachToRecyclerView(recyclerView);

        // Defaults to 0 on a fresh start; the menu is normally built after this, and it reads
        // filterIndex to select the spinner entry.
        filterIndex = 0;

        if (savedInstanceState != null) {
            // filterIndex comes back under "filterActivity", the key onSaveInstanceState(Bundle) writes.
            filterIndex = savedInstanceState.getInt("filterActivity", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Same key that onActivityCreated(Bundle) reads back.
        savedInstanceState.putInt("filterActivity", filterIndex);
    }
}
