/*
 * Shows a list of BottomSheetItem rows in a RecyclerView, each inflated from the bottom sheet item
 * layout with an icon and a label. Every view holder keeps the item it last bound and hands that
 * item to the shared listener when its row is tapped, so a recycled row reports its current item.
 */
package com.nortaria.timetracker.nortaria.bottomsheet;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timetracker.R;

import java.util.List;

public class BottomSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stored as passed, so later changes to the caller's list appear here once the adapter is
     * notified.
     */
    private List<BottomSheetItem> items;
    private BottomSheetItemListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder creates only BottomSheetViewHolder
        // instances.
        bindViewHolder((BottomSheetAdapter.BottomSheetViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public BottomSheetAdapter(List<BottomSheetItem> items, BottomSheetItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public BottomSheetViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nortaria_bottom_sheet_item, parent, false);
        BottomSheetViewHolder rowViewHolder = new BottomSheetViewHolder(v);
        return rowViewHolder;
    }

    public void bindViewHolder(BottomSheetViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public class BottomSheetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView icon;
        public TextView label;
        /**
         * Replaced on every bind, so onClick always reports what the row shows now.
         */
        public BottomSheetItem item;

        public BottomSheetViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            icon = (ImageView) itemView.findViewById(R.id.imageView);
            label = (TextView) itemView.findViewById(R.id.textView);
        }

        public void bind(BottomSheetItem item) {
            this.item = item;
            icon.setImageResource(item.getIconResId());
            label.setText(item.getText());
        }

        @Override
        public void onClick(View view) {
            // With a null listener, taps do nothing.
            if (listener != null) {
                listener.onItemClick(item);
            }
        }
    }

    public interface BottomSheetItemListener {
        public void onItemClick(BottomSheetItem item);
    }
}
