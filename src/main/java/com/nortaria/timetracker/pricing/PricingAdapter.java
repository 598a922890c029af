/*
 * Shows Price records in a RecyclerView with swipe-to-delete rows. The fragment hands in the list
 * through setItems. Each row binds client, project, task and rate text and forwards taps to the
 * IndexedItemListener. A swipe removes the item locally and passes it to the TrackerCallback,
 * which deletes it from storage. Moves are refused.
 */
package com.nortaria.timetracker.pricing;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeStateListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.util.List;

public class PricingAdapter extends RecyclerView.Adapter
        implements SwipeCallbacks {

    /**
     * Null until setItems runs. getItemCount then returns 0, so no binding reads it.
     */
    private List<Price> items;
    private final TrackerCallback callback;
    private IndexedItemListener clickListener;

    public PricingAdapter(TrackerCallback swipeCallBack, IndexedItemListener clickListener) {
        callback = swipeCallBack;
        this.clickListener = clickListener;
    }

    /**
     * Supplies the SwipeViewHolder fields leftActionView and contentView, which the swipe handling
     * moves and colors.
     */
    public static class PricingViewHolder extends SwipeViewHolder
            implements SwipeStateListener
    {
        public TextView clientNameView;
        public TextView projectNameView;
        public TextView taskNameView;
        public TextView rateView;

        PricingViewHolder(View v) {
            super(v);
            clientNameView = (TextView) v.findViewById(R.id.client_name);
            projectNameView = (TextView) v.findViewById(R.id.project_name);
            taskNameView = (TextView) v.findViewById(R.id.task_name);
            rateView = (TextView) v.findViewById(R.id.fdate);
            leftActionView = (LinearLayout) v.findViewById(R.id.item_delete);
            contentView = (RelativeLayout) v.findViewById(R.id.swipable_content);
        }

        @Override
        public void onSwipeStarted() {
            // Gives the sliding content an opaque light grey background while the swipe lasts.
            contentView.setBackgroundColor(Color.argb(255,245,245,245));
        }

        @Override
        public void onViewReleased() {
            // Restores the normal row background once the finger lets go.
            contentView.setBackgroundResource(R.drawable.custom_bg);

            /// Ensure swiped view is back in place
            contentView.setTranslationX(0f);
        }
    }

    @Override
    public PricingViewHolder onCreateViewHolder(final ViewGroup parentGroup, int viewType) {
        View itemView = LayoutInflater.from(parentGroup.getContext())
                .inflate(R.layout.pricing_item, parentGroup, false);
        return new PricingViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        PricingViewHolder tvh = (PricingViewHolder)viewHolder;
        this.bindViewHolder(tvh, index);
    }

    public void bindViewHolder(final PricingViewHolder holder, final int position) {

        holder.clientNameView.setText(items.get(position).getClientName());
        holder.projectNameView.setText(items.get(position).getProjectName());
        holder.taskNameView.setText(items.get(position).getTaskName());
        // The rate is shown as the formatted currency value, then " / ", then the hour string.
        holder.rateView.setText(AppUtils.formatCurrency(items.get(position).getRate())+ " / " +
                AppUtils.getStringResource(R.string.hour));
        // A click reports the row's current position, tag 0, and the item at that position; the
        // position captured at bind time goes stale when a row above is swiped away.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION)
                    clickListener.onIndexedItemSelected(current, 0, items.get(current));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every row.
     */
    public void setItems(List<Price> list){
        items = list;
        this.notifyDataSetChanged();
    }

    /* Item removal should occur from the main database */
    @Override
    public void onSwiped(int index, int direction) {
        // The item is removed before notifyItemRemoved so the count matches. The removed object
        // goes to the callback, which the fragment keeps for undo.
        Price t = items.remove(index);
        notifyItemRemoved(index);
        callback.onItemRemoved(t, t.getId());
    }

    @Override
    public boolean onMove(int from, int to) {
        // Returning false refuses every drag reorder.
        return false;
    }

    @Override
    public void onDragFinished() {

    }
}
