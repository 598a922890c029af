/*
 * Lists every hourly-rate record and routes adding, editing and deleting them. Loader 0, a
 * PricingLoader, reads all records from PriceTable, and onLoadFinished hands a copy to the
 * adapter. The floating button opens PriceActivity with request code 1 to add a record, and
 * tapping a row opens it with code 2 and the record's extras to edit it. onActivityResult turns
 * the returned extras into a Price and calls PriceTable.add or update with loader 0. A swipe
 * deletes through PriceTable.delete and offers undo by adding the object back.
 */
package com.nortaria.timetracker.pricing;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;

import java.util.ArrayList;
import java.util.List;

public class PricingFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<Price>>, TrackerCallback, IndexedItemListener {
    /**
     * Created in onActivityCreated, so the loader callbacks check for null before using it.
     */
    private PricingAdapter adapter;

    public PricingFragment() {
    }

    public static class PricingLoader extends ListLoader<List<Price>> {
        public PricingLoader(Context context){
            super(context);
        }

        @Override
        protected List<Price> createList(){
            PriceTable table = new PriceTable();
            // Builds this loader's list from every record in PriceTable.
            return table.getAllRecords(0, 0, null);
        }
    }


    @Override
    public Loader<List<Price>> onCreateLoader(int i, Bundle bundle) {
        // Only loader id 0 is started, so the id argument is ignored.
        return new PricingLoader(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pricing, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Code 1 is the floating button's add flow.
            if(requestCode == 1) {
                /// Item addition
                try {
                    long clientId = data.getLongExtra("clientId", 0);
                    long projectId = data.getLongExtra("projectId", 0);
                    long taskId = data.getLongExtra("taskId", 0);
                    // The rate text from PriceActivity is parsed here; for example, "25.5" becomes
                    // 25.5f. A parse failure is logged and nothing is added.
                    float rate = Float.parseFloat(data.getStringExtra("rate"));

                    Price newItem = new Price(clientId, projectId, taskId, rate, "", "","");
                    // Adds the record, passing loader 0 along with the item.
                    PriceTable.add(newItem, this.getLoaderManager().getLoader(0));
                }catch (Exception e){ AppUtils.logError("PricingFragment.onActivityResult", e);}
            }
            else if(requestCode == 2) {
                /// Item editing
                long clientId = data.getLongExtra("clientId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                long taskId = data.getLongExtra("taskId", 0);
                float rate = Float.parseFloat(data.getStringExtra("rate"));
                // The id is the recordId that onIndexedItemSelected sent and PriceActivity echoed
                // back.
                long recordId = data.getLongExtra("id", 0);

                // The eight-argument constructor carries the record id so update targets the
                // existing row.
                Price newItem = new Price(clientId, projectId, taskId, rate, "", "", "", recordId);
                PriceTable.update(newItem, this.getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onIndexedItemSelected(int position, int tag, NamedEntry namedEntry) {
        // The tag argument is ignored. A null entry opens nothing.
        final Price item = (Price) namedEntry;
        if(item != null) {
            try {
                Intent itemActivityIntent = new Intent(this.getActivity(), PriceActivity.class);
                itemActivityIntent.putExtra("id", item.getId());
                itemActivityIntent.putExtra("clientId", item.getClientId());
                itemActivityIntent.putExtra("projectId", item.getProjectId());
                itemActivityIntent.putExtra("taskId", item.getTaskId());
                itemActivityIntent.putExtra("rate", item.getRate());
                itemActivityIntent.putExtra("clientName", item.getClientName());
                itemActivityIntent.putExtra("projectName", item.getProjectName());
                itemActivityIntent.putExtra("taskName", item.getTaskName());
                itemActivityIntent.putExtra("billable", item.isBillable());
                itemActivityIntent.putExtra("taskBillable", item.isTaskBillable());
                // Code 2 sends the result to the edit branch of onActivityResult.
                this.startActivityForResult(itemActivityIntent, 2);
            }catch (Exception e){ AppUtils.logError("PricingFragment.OnPopupItemClick", e);}
        }
    }

    @Override
    public void onItemMoved(long oldIntervalStart, long oldIntervalEnd, long newIntervalStart, long newIntervalEnd) {
        /// No need to handle this for the pricing fragment
    }

    @Override
    public void onToggled(long id, boolean toggledOn) {
        /// Stub
    }

    /*
     * Loader was reset
     */
    @Override
    public void onLoaderReset(Loader<List<Price>> listLoader) {
        if(this.adapter != null){
            // Empties the rows once the loader's data is no longer valid.
            adapter.setItems(new ArrayList<Price>());
        }
    }

    /*
     * Loading just finished
     */
    @Override
    public void onLoadFinished(Loader<List<Price>> listLoader, List<Price> data) {
        Activity context = this.getActivity();
        LinearLayout emptyState = (LinearLayout) context.findViewById(R.id.empty_state);
        // Null data shows the pricing help text. A non-null list, even an empty one, hides the
        // empty state.
        if(data == null){
            /// Show empty state
            TextView tvh = (TextView) context.findViewById(R.id.empty_state_text);
            tvh.setText(AppUtils.getStringResource(R.string.help_pricing));
            emptyState.setVisibility(View.VISIBLE);
        }
        else {
            emptyState.setVisibility(View.GONE);
            // Copying gives the adapter its own list, so swipe removals change that copy rather
            // than the loader's list.
            ArrayList<Price> newList = new ArrayList<Price>();
            for (Price newItem : data) {
                newList.add(newItem);
            }
            if (this.adapter != null) {
                this.adapter.setItems(newList);
            }
        }
    }

    @Override
    public void onItemRemoved(final Object object, long id) {
        // Only the swiped record's id is given. The ids and rate are 0 and the names empty.
        Price newItem = new Price(0, 0, 0, 0, "", "", "", id);
        PriceTable.delete(newItem, this.getLoaderManager().getLoader(0));
        // Show snackbar with custom message
        FloatingActionButton fab = (FloatingActionButton) this.getActivity().findViewById(R.id.fab);
        Snackbar snackbar = Snackbar.make(fab,
                AppUtils.getStringResource(R.string.hrate) + " " +
                AppUtils.getStringResource(R.string.deleted_fm), Snackbar.LENGTH_LONG);

        // Undo adds back the exact object the adapter removed.
        snackbar.setAction(AppUtils.getStringResource(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriceTable.add((Price)object, getLoaderManager().getLoader(0));
            }
        });
        snackbar.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.getActivity().setTitle(R.string.pricing);

        FloatingActionButton fab = (FloatingActionButton) this.getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent itemActivityIntent = new Intent(getActivity(), PriceActivity.class);
                // Request code 1 marks the result as a new record.
                startActivityForResult(itemActivityIntent, 1);
            }
        });

        RecyclerView list = (RecyclerView) this.getActivity().findViewById(R.id.pricing_rv);
        list.setLayoutManager(new LinearLayoutManager(this.getActivity().getApplicationContext()));
        adapter = new PricingAdapter(this, this);
        list.setAdapter(adapter);

        // Rows are swiped toward ItemTouchHelper.START, and the swipe calls reach the adapter's
        // SwipeCallbacks.
        SwipeItemCallback callback =
                new SwipeItemCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper ith = new ItemTouchHelper(callback);
        ith.attachToRecyclerView(list);

        // The loader starts after the adapter exists, so onLoadFinished has a target for its rows.
        this.getLoaderManager().initLoader(0, null, this);
    }
}
