/*
 * Binds a list of ReportItem names into swipeable RecyclerView rows and passes row taps to an
 * IndexedItemListener with the row position, state 0 and the tapped item. setItems replaces the
 * whole list and redraws every row.
 */
package com.nortaria.timetracker.reports;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {
    private List<ReportItem> items;
    private IndexedItemListener listener;

    public ReportAdapter(IndexedItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Before setItems is called the list is null, so the adapter reports zero rows and
        // onBindViewHolder is never reached.
        return (items != null) ? items.size() :0;
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_item, viewGroup, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReportViewHolder cvh, final int position) {
        cvh.nameView.setText(items.get(position).getName());
        // The item is read from items when the tap happens, so a list swapped in later by setItems
        // is the one seen.
        cvh.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIndexedItemSelected(position,0, items.get(position));
            }
        });
    }
    public void setItems(List<ReportItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public static class ReportViewHolder extends SwipeViewHolder {
        public TextView nameView;
        ReportViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.report_name);
            // contentView, declared in SwipeViewHolder, is filled here with the swipable_content
            // layout, which is the part of the row that takes the tap listener.
            contentView = (RelativeLayout)itemView.findViewById(R.id.swipable_content);
        }
    }
}
