/*
 * Feeds a RecyclerView with balance report rows, and each row's level doubles as its view type.
 * The level picks the layout when a holder is created and the branch that fills it when the holder
 * is bound. Level 4 rows show a client, project and task heading taken from the planning info, and
 * level 5 rows show the report total. Every other level shows a job name, remaining duration and
 * remaining amount, and levels 2 and 3 also get a job colour. No rows appear until setItems is
 * called, and setPlanningInfo only affects title rows bound after it.
 */
package com.nortaria.timetracker.reports.report_balances;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;

import java.util.List;

public class BalanceReportAdapter extends RecyclerView.Adapter {
    private List<BalanceRow> items;
    private PlanningInfo planningInfo;

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setItems has been
        // called.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The level is returned unchanged as the view type. inflateViewHolder maps 2 to 5 to their
        // own layouts and any other value to the plain job layout.
        return items.get(position).getLevel();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder makes every holder through inflateViewHolder,
        // which only returns BalanceReportViewHolder.
        bindViewHolder((BalanceReportViewHolder) viewHolder, position);
    }

    public void setPlanningInfo(PlanningInfo planningInfo) {
        // Stored without notifying the list, so title rows that are already bound keep their old
        // text until they are bound again.
        this.planningInfo = planningInfo;
    }

    public void bindViewHolder(BalanceReportViewHolder holder, int position) {
        // Position comes from the RecyclerView and stays below getItemCount, which is the size of
        // the list given to setItems.
        BalanceRow item = items.get(position);

        // The titles must be non-null because isEmpty is called on them directly. Empty parts are
        // skipped: client "A", project "" and task "C" give " • A • C".
        if (item.getLevel() == 4) {
            if (planningInfo != null && !planningInfo.getClientName().isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                String title = " • " + planningInfo.getClientName();
                if (!planningInfo.getProjectName().isEmpty()) {
                    title += " • " + planningInfo.getProjectName();
                }
                if (!planningInfo.getTaskName().isEmpty()) {
                    title += " • " + planningInfo.getTaskName();
                }
                holder.titleView.setText(title);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

        }
        /** totals */
        else if (item.getLevel() == 5) {
            /** Job name */
            holder.nameView.setText(AppUtils.getStringResource(R.string.total));

            /** duration */
            holder.durationView.setText(Formats.formatDuration(item.getHoursRemaining()));

            /** price */
            String strCost = AppUtils.formatCurrency(item.getAmountRemaining());
            // A zero amount leaves the cost cell blank instead of showing a formatted zero. A
            // non-zero amount, negative included, is shown.
            if (item.getAmountRemaining() == 0) {
                strCost = "";
            }
            // A totals row shows the same remaining hours and amount fields as a job row, under
            // the localised word for total instead of a name.
            holder.costView.setText(strCost);

        }
        /** balance rows */
        else {
            /** Job name */
            holder.nameView.setText(item.getName());

            /** duration */
            holder.durationView.setText(Formats.formatDuration(item.getHoursRemaining()));

            /** price */
            String strCost = AppUtils.formatCurrency(item.getAmountRemaining());
            if (item.getAmountRemaining() == 0) {
                strCost = "";
            }
            holder.costView.setText(strCost);

            /** job color */
            if (item.getLevel() == 2 || item.getLevel() == 3) {
                // Only project and task rows tint the colour strip. Level 1 rows use the plain
                // layout and get no colour call.
                holder.jobColorView.setBackgroundColor(item.getColor());
            }

            if (item.getLevel() == 3) {
                if (item.isExcluded()) {
                    if (holder.backView != null) {
                        // An excluded task row gets an overlay in the job's own colour at alpha 30
                        // out of 255. For example, colour 0xFF3366CC becomes argb(30, 0x33, 0x66,
                        // 0xCC).
                        int red = Color.red(item.getColor());
                        int green = Color.green(item.getColor());
                        int blue = Color.blue(item.getColor());
                        holder.backView.setBackgroundColor(Color.argb(30, red, green, blue));
                        holder.backView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.backView != null) {
                        // Hidden for included rows because a reused task holder may still show the
                        // overlay from an earlier excluded row.
                        holder.backView.setVisibility(View.GONE);
                    }
                }
            }


        }
    }


    /**
     * Keeps a reference to the caller's list and redraws every row.
     */
    public void setItems(List<BalanceRow> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public static class BalanceReportViewHolder extends SwipeViewHolder {
        public TextView nameView;

        public TextView durationView;

        public TextView costView;

        public TextView jobColorView;

        public TextView titleView;

        public FrameLayout backView;

        /**
         * All six views are looked up whatever the layout. A view that the inflated layout lacks
         * comes back null from findViewById.
         */
        BalanceReportViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.name);
            durationView = (TextView) view.findViewById(R.id.duration);
            costView = (TextView) view.findViewById(R.id.cost);
            jobColorView = (TextView) view.findViewById(R.id.job_color);
            titleView = (TextView) view.findViewById(R.id.title);
            backView = (FrameLayout) view.findViewById(R.id.back);

        }
    }

    public BalanceReportViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        // The plain job layout is inflated first and serves levels outside 2 to 5. For those four
        // levels it is dropped and replaced.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.report_jobs_item, viewGroup, false);

        if (viewType == 2) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.report_jobs_project_item, viewGroup, false);
        } else if (viewType == 3) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.report_jobs_task_item, viewGroup, false);
        } else if (viewType == 4) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.title_item, viewGroup, false);
        } else if (viewType == 5) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.report_jobs__totals_item, viewGroup, false);
        }

        return new BalanceReportViewHolder(view);
    }
}
