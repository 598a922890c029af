/*
 * Shows the list of plans and routes every change to it. PlanningLoader, registered as loader 0,
 * reads the records through PlanTable using the filter Bundle held in tuning. onLoadFinished puts
 * a header built from that filter ahead of the rows and hands them to PlanningAdapter. The add
 * button opens PlanActivity with code 1, a tapped row opens it with code 2, and the tune menu
 * opens TuningActivity with code 3. onActivityResult turns those results into a PlanTable add, an
 * update, or a loader restart under the new filter. A swipe deletes the record and offers undo,
 * and tuning is saved so that the filter survives recreation.
 */
package com.nortaria.timetracker.planning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.TuningActivity;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;

import java.util.ArrayList;
import java.util.List;

public class PlanningFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<PlanningInfo>>, TrackerCallback, IndexedItemListener {
    private PlanningAdapter adapter;
    /**
     * The filter settings are created in onActivityCreated, so every later callback that reads
     * tuning relies on that having already run.
     */
    private SettingsBundle tuning;

    public static class PlanningLoader extends ListLoader<List<PlanningInfo>> {
        Bundle args;

        public PlanningLoader(Context context, Bundle bundle) {
            super(context);
            this.args = bundle;
        }

        @Override
        protected List<PlanningInfo> createList() {
            // Builds the list from PlanTable.getAllRecords, passing the Bundle given when the
            // loader was created or restarted.
            return new PlanTable().getAllRecords(0, 0L, args);
        }
    }

    @Override
    public Loader<List<PlanningInfo>> onCreateLoader(int id, Bundle args) {
        return new PlanningLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_planning, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Code 1 returns a new plan. Its names are left empty and its id is 0. PlanTable.add
            // also receives loader 0.
            if (requestCode == 1) {
                try {
                    long clientId = data.getLongExtra("clientId", 0);
                    long projectId = data.getLongExtra("projectId", 0);
                    long taskId = data.getLongExtra("taskId", 0);
                    long plan = data.getLongExtra("plan", 0);
                    int period = data.getIntExtra("period", 0);
                    PlanningInfo addedEntry = new PlanningInfo(clientId, projectId, taskId, plan, period, "", "", "", 0);
                    PlanTable.add(addedEntry, getLoaderManager().getLoader(0));
                } catch (Exception err) {
                    AppUtils.logError("PlanningFragment.onActivityResult1", err);
                }
            } else if (requestCode == 2) {
                try {
                    long clientId = data.getLongExtra("clientId", 0);
                    long projectId = data.getLongExtra("projectId", 0);
                    long taskId = data.getLongExtra("taskId", 0);
                    long plan = data.getLongExtra("plan", 0);
                    int period = data.getIntExtra("period", 0);
                    // Code 2 returns an edited plan, carrying the id that was sent when the row
                    // was tapped.
                    long recordId = data.getLongExtra("id", 0);
                    PlanningInfo updatedEntry = new PlanningInfo(clientId, projectId, taskId, plan, period, "", "", "", recordId);
                    PlanTable.update(updatedEntry, getLoaderManager().getLoader(0));
                } catch (Exception err) {
                    AppUtils.logError("PlanningFragment.onActivityResult2", err);
                }
            } else if (requestCode == 3) {
                // Code 3 replaces the filter with TuningActivity's result. Restarting loader 0
                // with it reloads the rows, and the header is rebuilt from the new values.
                tuning.setBundle(data.getBundleExtra("tuning"));
                getLoaderManager().restartLoader(0, tuning.getBundle(), this);
            }

        }
    }

    @Override
    public void onIndexedItemSelected(int position, int tag, NamedEntry element) {
        PlanningInfo pickedElement = (PlanningInfo) element;
        // Every extra below matches a key that PlanActivity.onCreate reads. Its nonzero "id" puts
        // the form into edit mode.
        if (pickedElement != null) {
            try {
                Intent planActivity = new Intent(getActivity(), PlanActivity.class);
                planActivity.putExtra("id", pickedElement.getId());
                planActivity.putExtra("clientId", pickedElement.getClientId());
                planActivity.putExtra("projectId", pickedElement.getProjectId());
                planActivity.putExtra("taskId", pickedElement.getTaskId());
                planActivity.putExtra("plan", pickedElement.getPlan());
                planActivity.putExtra("clientName", pickedElement.getClientName());
                planActivity.putExtra("projectName", pickedElement.getProjectName());
                planActivity.putExtra("taskName", pickedElement.getTaskName());
                planActivity.putExtra("period", pickedElement.getPeriod());
                startActivityForResult(planActivity, 2);
            } catch (Exception err) {
                AppUtils.logError("PlanningFragment.OnPopupItemClick", err);
            }
        }
    }

    @Override
    public void onToggled(long id, boolean newState) {

    }

    @Override
    public void onItemMoved(long id, long position, long from, long to) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onLoaderReset(Loader<List<PlanningInfo>> loader) {
        // On reset, the rows are emptied but the adapter itself is kept.
        if (adapter != null)
            adapter.setItems(new ArrayList<PlanningInfo>());
    }

    @Override
    public void onLoadFinished(Loader<List<PlanningInfo>> loader, List<PlanningInfo> data) {
        // The empty-state help shows only when data is null. An empty but non-null list hides it.
        LinearLayout emptyLayout = (LinearLayout) getActivity().findViewById(R.id.empty_state);
        if (data == null) {
            ((TextView) getActivity().findViewById(R.id.empty_state_text)).setText(AppUtils.getStringResource(R.string.help_planning));
            emptyLayout.setVisibility(View.VISIBLE);
        } else
            emptyLayout.setVisibility(View.GONE);

        ArrayList<PlanningInfo> rows = new ArrayList<>();
        // The header item is built from the filter ids and names with plan 0 and id 0. Being added
        // first, it lands at position 0, which the adapter renders as the title row.
        rows.add(new PlanningInfo(tuning.getLong("clientId"),tuning.getLong("projectId"),tuning.getLong("taskId"),0,0,tuning.getString("clientName"),tuning.getString("projectName"),tuning.getString("taskName"),0));
        if (data != null) {
            for (PlanningInfo plan : data) {
                rows.add(plan);
            }
        }
        if (adapter != null)
            adapter.setItems(rows);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tune_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemRemoved(Object deleteItem, long id) {
        // Deletion needs only the id, so the other fields are left blank. The full removed item is
        // kept for undo.
        PlanningInfo toDelete = new PlanningInfo(0, 0, 0, 0, 0, "", "", "", id);
        PlanTable.delete(toDelete, getLoaderManager().getLoader(0));
        Snackbar.make(getActivity().findViewById(R.id.fab), AppUtils.getStringResource(R.string.plan) + " " + AppUtils.getStringResource(R.string.deleted), Snackbar.LENGTH_LONG)
                .setAction(AppUtils.getStringResource(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo adds the removed item back through PlanTable.add with the same
                        // loader.
                        PlanTable.add((PlanningInfo) deleteItem, getLoaderManager().getLoader(0));
                    }
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_tune) {
            Intent intent = new Intent(getActivity(), TuningActivity.class);
            intent.putExtra("tuning", tuning.getBundle());
            try {
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivityForResult(intent, 3);
            } catch (Exception err) {
                AppUtils.logError("PlanningFragment.onOptionsItemSelected", err);
            }
        }
        // The call falls through to super even after the tune item has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.planning);

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PlanActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.planning_rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        adapter = new PlanningAdapter(this, this);
        rv.setAdapter(adapter);
        // Swipes toward the START edge are handed to the adapter's onSwiped.
        SwipeItemCallback callback = new SwipeItemCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(rv);

        tuning = new SettingsBundle();
        // "title" is set first. A saved Bundle, when one exists, replaces the whole Bundle
        // including this key.
        tuning.putString("title", AppUtils.getStringResource(R.string.planning));
        if (savedInstanceState != null) {
            tuning.setBundle(savedInstanceState.getBundle("tuning"));
        }
        // initLoader reuses loader 0 if it already exists; otherwise it creates one with the
        // current filter.
        getLoaderManager().initLoader(0, tuning.getBundle(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the filter lets onActivityCreated restore it after recreation.
        outState.putBundle("tuning", tuning.getBundle());
    }
}
