/*
 * Feeds a RecyclerView of payments with swipe-to-delete. The first position, or the first two on
 * large layouts, is drawn as a title row from title_item, and every later position as a payment
 * row from payment_item; both use ItemViewHolder. The list comes from setItems, which replaces it
 * and redraws everything. A swipe removes the item from that list and passes it to the deleter
 * callback, and a tap on a payment row passes its id and item to the LongItemListener. Title rows
 * still take up list positions, so the list must hold entries there, and position 0's names form
 * the header text.
 */
package com.nortaria.timetracker.payments;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeStateListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.util.List;

public class PaymentAdapter extends RecyclerView.Adapter implements SwipeCallbacks
{
    private List<PaymentItem> items;

    private final TrackerCallback deleter;
    // Store the listener object
    private LongItemListener listener;
    private Activity activity;

    /**
     * One holder for both row kinds: views missing from the inflated layout stay null, so bindItem
     * touches only titleView on title rows. During a swipe the content turns light grey; on
     * release its background is restored and it slides back to zero offset.
     */
    public static class ItemViewHolder extends SwipeViewHolder implements SwipeStateListener {

        public TextView projectNameView;
        public TextView taskNameView;
        public TextView dateView;
        public TextView colorView;
        public TextView durationView;
        public TextView costView;
        public TextView titleView;
        private View rootView;

        ItemViewHolder(View v) {
            super(v);
            projectNameView = (TextView) v.findViewById(R.id.project_name);
            taskNameView = (TextView) v.findViewById(R.id.task_name);
            dateView = (TextView) v.findViewById(R.id.dateTime);
            colorView = (TextView) v.findViewById(R.id.pcolor);
            durationView = (TextView) v.findViewById(R.id.duration);
            costView = (TextView) v.findViewById(R.id.cost);
            titleView = (TextView) v.findViewById(R.id.title);
            rootView = v;
            leftActionView = (LinearLayout) v.findViewById(R.id.item_delete);
            contentView = (RelativeLayout) v.findViewById(R.id.swipable_content);
        }

        @Override
        public void onSwipeStarted() {
            contentView.setBackgroundColor(Color.argb(255, 245, 245, 245));
        }

        @Override
        public void onViewReleased() {
            contentView.setBackgroundResource(R.drawable.custom_bg);
            contentView.setTranslationX(0);
        }
    }

    public PaymentAdapter(TrackerCallback deleter, LongItemListener listener, Activity activity) {
        this.deleter = deleter;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Type 1 is a title row and type 2 a payment row; large layouts treat positions 0 and 1 as
     * titles, other layouts only position 0. createItemViewHolder relies on these two values.
     */
    @Override
    public int getItemViewType(int position) {
        if (activity.getResources().getBoolean(R.bool.large_layout)) {
            return  (position == 0 || position == 1) ? 1 : 2;
        }
        else return (position == 0) ? 1 : 2;
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_item, parent, false);
        }
        else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.title_item, parent, false);
        }
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((ItemViewHolder) holder, position);
    }

    public void bindItem(ItemViewHolder holder, final int position) {

        // Header text is built from the first item, e.g. client "A", empty project, task "T" gives
        // " • A • T"; empty project or task names are skipped, and an empty client name hides the
        // header entirely.
        if (position == 0) {
            String nameString = items.get(position).getClientName();
            if (!nameString.isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                nameString = " • " + nameString;
                if (!items.get(position).getProjectName().isEmpty()) {
                    nameString = nameString + " • " + items.get(position).getProjectName();
                }
                if (!items.get(position).getTaskName().isEmpty()) {
                    nameString = nameString + " • " + items.get(position).getTaskName();
                }
                holder.titleView.setText(nameString);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
        }
        else if (position == 1 && activity.getResources().getBoolean(R.bool.large_layout)) {
            String nameString = items.get(position).getClientName();
            if (!nameString.isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText("");
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
        }
        else {
            holder.projectNameView.setText(items.get(position).getProjectName() + " , " + items.get(position).getClientName());
            holder.taskNameView.setText(items.get(position).getTaskName());
            holder.dateView.setText(android.text.format.DateFormat.getMediumDateFormat(activity)
                    .format(items.get(position).getDocDate()));
            String fDuration = Formats.formatDuration(items.get(position).getDuration());
            holder.durationView.setText(fDuration);
            String fCost = AppUtils.formatCurrency(items.get(position).getCost());
            // A zero cost is shown as blank rather than a formatted zero.
            holder.costView.setText(items.get(position).getCost() == 0 ? "" : fCost);

            holder.colorView.setBackgroundColor(items.get(position).getColor());

            ((RelativeLayout) holder.rootView.findViewById(R.id.swipable_content)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int p = holder.getAdapterPosition();
                    if (p != RecyclerView.NO_POSITION)
                        listener.onItemPicked(getItemId(p), items.get(p));
                }
            });

        }
    }

    public void setItems(List<PaymentItem> items) {
        this.items = items;
        // tell the RecyclerView that the data set has changed
        notifyDataSetChanged();
    }

    @Override
    public void onDragFinished() {

    }

    /**
     * Removes the swiped item and hands it to the deleter.
     */
    @Override
    public void onSwiped(int position, int direction) {
        // The bounds check skips stale positions; the item is removed and the view notified before
        // the deleter is called with the removed item and its id.
        if (position >= 0 && position <= items.size() - 1) {
            PaymentItem payment = items.remove(position);
            notifyItemRemoved(position);
            deleter.onItemRemoved(payment, payment.getId());
        }
    }

    /**
     * Moving items is not supported.
     * @return false
     */
    @Override
    public boolean onMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


}
