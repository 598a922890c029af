/*
 * Renders the report's JobRow list in a RecyclerView, using each row's type both as the view type
 * and as the choice of binding. createItemViewHolder picks a layout per type. bindRow draws type 4
 * as a header listing the filter names from planEntry. Other rows get the fact, plan, remaining
 * time and percent text, and types 2 and 3 also get a color swatch. setItems replaces the list and
 * redraws everything, so the activity calls setPlanEntry before it, for the header to see the
 * current filters.
 */
package com.nortaria.timetracker.reports.report_pfa;

import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.reports.report_jobs.JobRow;

import java.util.List;

public class ReportPFAAdapter extends RecyclerView.Adapter<ReportPFAAdapter.ReportItemViewHolder> {
    /**
     * Null until setItems is first called; the item count is 0 then.
     */
    private List<JobRow> items;
    /**
     * Supplies the client, project and task names shown in the header row; when it is null, or its
     * client name is empty, the header text is hidden.
     */
    private PlanningInfo planEntry;

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the row type makes RecyclerView request a holder built from the matching
        // layout for each row kind.
        return items.get(position).getType();
    }

    /**
     * onCreateViewHolder
     *
     * @param parent  ViewGroup
     * @param viewType int
     * @return ReportItemViewHolder
     */
    @Override
    public ReportItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public void bindRow (ReportItemViewHolder holder, int position) {
        // Bind data to item's view holder
        JobRow row = items.get(position);
        if (row.getType() == 4) {
            // Only the client name decides whether the header shows; project and task names are
            // appended only when non-empty, so client A, project B and an empty task give " • A •
            // B".
            if ((this.planEntry == null) || (planEntry.getClientName().isEmpty())) {
                // Обычный заголовок
                holder.titleView.setVisibility(View.GONE);
            } else {
                // Показать используемые фильтры в заголовке
                holder.titleView.setVisibility(View.VISIBLE);
                String title = " \u2022 " + planEntry.getClientName();
                if (!planEntry.getProjectName().isEmpty())
                    title += (" \u2022 " + planEntry.getProjectName());
                if (!planEntry.getTaskName().isEmpty())
                    title += (" \u2022 " + planEntry.getTaskName());
                holder.titleView.setText(title);
            }
        } else if (row.getType() == 5) {
            // The total row gets the same figures as a data row but no color swatch.
            bindItem(row, holder);
        } else {
            bindItem(row, holder);
            // Only project (2) and task (3) rows get a background color; other types keep whatever
            // the layout defines.
            if ((row.getType() == 2) || (row.getType() == 3)) {
                holder.colorView.setBackgroundColor(row.getColor());
            }
        }
    }

    private void bindItem(JobRow row, ReportItemViewHolder holder) {
        // заполнить атрибуты
        holder.nameView.setText(row.getName());
        holder.durationView.setText(Formats.formatDuration(row.getDuration()));
        // The plan amount is cast to long before formatting, so any fraction is dropped.
        long plan = (long) row.getAmount();
        holder.planDurationView.setText(Formats.formatDuration(plan));
        // Goes negative when the actual duration exceeds the plan.
        holder.remainView.setText(Formats.formatDuration(plan - row.getDuration()));
        int percent = 0;
        // A plan of 0 leaves percent at 0 instead of dividing by zero; with duration 90 and plan
        // 60, 1f * 90 / 60 * 100 gives 150, shown as "150 %" in red.
        if (plan > 0) {
            percent = Math.round(1f * row.getDuration() / plan * 100f);
        }
        holder.progressView.setText(Integer.toString(percent) + " %");
        // буквы красного цвета, если превышен план
        if (percent > 100) {
            holder.progressView.setTextColor(Color.RED);
            holder.remainView.setTextColor(Color.RED);
        } else {
            holder.remainView.setTextColor(ResourcesCompat.getColor(App.getAppContext().getResources(),
                    R.color.colorPrimaryDark, App.getAppContext().getTheme()));
            holder.progressView.setTextColor(ResourcesCompat.getColor(App.getAppContext().getResources(),
                    R.color.colorPrimaryDark, App.getAppContext().getTheme()));
        }
    }

    /**
     * createItemViewHolder
     *
     * @param parent  ViewGroup
     * @param viewType int
     * @return ReportItemViewHolder
     */
    public ReportItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The generic layout is the default for any type not listed below, including client rows
        // (type 1); listed types inflate again and replace it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_pfa_item, parent, false);
        if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_pfa_project_item, parent, false);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_pfa_task_item, parent, false);
        } else if (viewType == 4) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.title_item, parent, false);
        } else if (viewType == 5) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_pfa_total_item, parent, false);
        }
        return new ReportItemViewHolder(v);
    }

    /**
     * onBindViewHolder
     *
     * @param holder ReportItemViewHolder
     * @param position int
     */
    @Override
    public void onBindViewHolder(ReportItemViewHolder holder, int position) {
        bindRow(holder, position);
    }

    public void setPlanEntry(PlanningInfo planEntry) {
        this.planEntry = planEntry;
    }

    /**
     * Keeps the caller's list reference instead of copying it, and redraws every row, not just the
     * changed ones.
     */
    public void setItems(List<JobRow> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Looks up every id whatever the layout; ids missing from the inflated layout leave their
     * field null. Binding touches only titleView for type 4, and colorView only for types 2 and 3.
     */
    public static class ReportItemViewHolder extends SwipeViewHolder {
        public TextView nameView; // row name
        public TextView durationView; // fact duration
        public TextView planDurationView; // planned duration
        public TextView colorView;
        public TextView titleView; // title
        public TextView remainView;
        public TextView progressView;

        ReportItemViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            durationView = (TextView) v.findViewById(R.id.duration);
            planDurationView = (TextView) v.findViewById(R.id.plan_duration);
            colorView = (TextView) v.findViewById(R.id.job_color);
            titleView = (TextView) v.findViewById(R.id.title);
            remainView = (TextView) v.findViewById(R.id.remain);
            progressView = (TextView) v.findViewById(R.id.progress);
        }

    }

}
