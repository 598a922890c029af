/*
 * Binds the planning list to a RecyclerView in which position 0 is a header row summarising the
 * current filter and every later position is one plan entry. The whole list is swapped through
 * setItems, and the caller must place the header item first because position decides the view
 * type. A swipe removes the row through onSwiped and reports it to the TrackerCallback. onMove
 * refuses every drag. A tap on a plan row goes to the IndexedItemListener with the row's current
 * index and item.
 */
package com.nortaria.timetracker.planning;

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
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeStateListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.util.List;

public class PlanningAdapter extends RecyclerView.Adapter implements SwipeCallbacks {
    /**
     * Receives each swiped-away item together with its id.
     */
    private final TrackerCallback deleteListener;
    /**
     * Stays null until setItems is called; getItemCount reports 0 in that state.
     */
    private List<PlanningInfo> items;
    /**
     * Receives taps on plan rows with tag 0.
     */
    private IndexedItemListener clickListener;

    public PlanningAdapter(final TrackerCallback deleteListener, final IndexedItemListener clickListener) {
        super();
        this.deleteListener = deleteListener;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public PlanningViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // view type 2 is a plan row, anything else is the title row
        if (viewType == 2)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.planning_item, viewGroup, false);
        else
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.title_item, viewGroup, false);
        return new PlanningViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlanningViewHolder viewHolder = (PlanningViewHolder) holder;
        bindHolder(viewHolder, position);
    }

    public void bindHolder(PlanningViewHolder viewHolder, int position) {
        // The header joins the non-empty client, project and task names with bullets. For example,
        // client "A", an empty project and task "T" give " • A • T". The header is hidden when the
        // client name is empty, even if the other names are set.
        if (position == 0) {
            String planContent = items.get(position).getClientName();
            if (!planContent.isEmpty()) {
                viewHolder.titleView.setVisibility(View.VISIBLE);
                planContent = " \u2022 " + planContent;
                if (!items.get(position).getProjectName().isEmpty()) {
                    planContent += (" \u2022 " + items.get(position).getProjectName());
                }
                if (!items.get(position).getTaskName().isEmpty()) {
                    planContent += (" \u2022 " + items.get(position).getTaskName());
                }
                viewHolder.titleView.setText(planContent);
            } else {
                viewHolder.titleView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.clientNameView.setText(items.get(position).getClientName());
            viewHolder.projectNameView.setText(items.get(position).getProjectName());
            viewHolder.taskNameView.setText(items.get(position).getTaskName());
            // Shows the plan through Formats.formatDuration and the period through
            // Formats.getPeriodName, using the stored values.
            viewHolder.planView.setText(Formats.formatDuration(items.get(position).getPlan()));
            viewHolder.periodView.setText(Formats.getPeriodName(items.get(position).getPeriod()));
            // The listener reads the holder's current position and passes the item at that index.
            viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time rather than captured at bind time, so the
                    // index still matches after earlier rows are removed. A tap during a pending
                    // layout (NO_POSITION) is ignored.
                    int p = viewHolder.getAdapterPosition();
                    if (p != RecyclerView.NO_POSITION)
                        clickListener.onIndexedItemSelected(p, 0, items.get(p));
                }
            });
        }

    }

    public void setItems(List<PlanningInfo> newItems) {
        // Keeps the caller's list object itself, so swipe removals change that list as well.
        this.items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // the first row is the title (1), the rest are plan rows (2)
        return position == 0 ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onSwiped(int position, int direction) {
        // Removes and animates the row before calling back. The callback gets the full item so
        // that the deletion can be undone.
        PlanningInfo deletedItem = items.remove(position);
        notifyItemRemoved(position);
        deleteListener.onItemRemoved(deletedItem, deletedItem.getId());
    }

    @Override
    public void onDragFinished() {
    }

    @Override
    public boolean onMove(int newPosition, int oldPosition) {
        // Returning false refuses every move, so rows cannot be reordered.
        return false;
    }

    /**
     * One holder class serves both layouts. Views that a layout lacks come back null from
     * findViewById, so each bind branch touches only its own views.
     */
    public static class PlanningViewHolder extends SwipeViewHolder implements SwipeStateListener {
        public TextView clientNameView;
        public TextView projectNameView;
        public TextView taskNameView;
        public TextView planView;
        public TextView periodView;
        public TextView titleView;

        PlanningViewHolder(View itemView) {
            super(itemView);

            clientNameView = (TextView) itemView.findViewById(R.id.client_name);
            projectNameView = (TextView) itemView.findViewById(R.id.project_name);
            taskNameView = (TextView) itemView.findViewById(R.id.task_name);
            planView = (TextView) itemView.findViewById(R.id.plan);
            periodView = (TextView) itemView.findViewById(R.id.period);
            titleView = (TextView) itemView.findViewById(R.id.title);

            leftActionView = (LinearLayout) itemView.findViewById(R.id.item_delete);
            contentView = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }


        @Override
        public void onSwipeStarted() {
            // Shades the content light grey while a swipe is in progress.
            contentView.setBackgroundColor(Color.argb(255, 245, 245, 245));
        }

        @Override
        public void onViewReleased() {
            // Restores the normal background and slides the content back to its resting offset.
            contentView.setBackgroundResource(R.drawable.custom_bg);
            contentView.setTranslationX(0);
        }
    }
}
