/*
 * Turns a list of PaymentItem rows into RecyclerView rows whose layout and binding depend on each
 * row's type number. getItemViewType hands that type to onCreateViewHolder, which inflates a
 * layout through createRowHolder, and onBindViewHolder fills the views through bindRow. setRows
 * replaces the list and redraws every row. setJob only stores the job whose names form the title
 * row and does not notify, so a title already on screen changes only when that row is bound again.
 */
package com.nortaria.timetracker.reports.report_payments;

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

public class PaymentReportAdapter extends RecyclerView.Adapter {
    /**
     * Rows as given to setRows; null until then, which getItemCount turns into an empty list.
     */
    private List<PaymentItem> items;
    /**
     * Read at bind time for type 4 rows only; null hides the title.
     */
    private PlanningInfo job;
    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }


    /**
     * The default layout is inflated first and replaced for types 2 (project), 3 (task), 4 (title)
     * and 5 (totals); any other type, including 1, keeps the default.
     */
    public  PaymentReportViewHolder createRowHolder(ViewGroup viewGroup, int type) {
        View view =
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_jobs_item, viewGroup, false);
        if(type == 2) {
            view =
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_jobs_project_item, viewGroup, false);
        }
        else
        if(type == 3) {
            view =
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_jobs_task_item, viewGroup, false);

        }
        else if(type == 4) {
            view =
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.title_item, viewGroup,false);
        }
        else if(type == 5) {
            view =
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_jobs__totals_item, viewGroup, false);
        }

        return new PaymentReportViewHolder(view);

    }

   @Override
   public  void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from createRowHolder, so the cast always holds.
        bindRow((PaymentReportViewHolder) viewHolder, position);
    }
    public void setJob(PlanningInfo job) {
        this.job = job;
    }

    /**
     * Type 4 builds the title from job, and type 5 shows the localized total label with duration
     * and cost. Every other type shows the row's own name, duration and cost; types 2 and 3 also
     * paint the colour strip from the row's kind, and type 3 shows or hides the tinted back view
     * by its marked flag. A zero cost is left blank instead of formatted: 0 gives an empty cell,
     * while any other amount goes through formatCurrency.
     */
    public void bindRow(PaymentReportViewHolder holder, int position) {
        PaymentItem row = items.get(position);

        if(row.getType() == 4)
        {
            // The title needs a non-empty client name; project and task names are appended only
            // when non-empty, e.g. client A, empty project and task T give " • A • T".
            if((job == null) || job.getClientName().isEmpty()) {
                holder.titleView.setVisibility(View.GONE);
            }
            else {
                holder.titleView.setVisibility(View.VISIBLE);
                String title = " \u2022 " + job.getClientName();
                if(!job.getProjectName().isEmpty()) {
                    title += " \u2022 " + job.getProjectName();
                }
                if(!job.getTaskName().isEmpty()) {
                    title += " \u2022 " + job.getTaskName();
                }
                holder.titleView.setText(title);
            }
        }
        else if(row.getType() == 5) {
            holder.nameView.setText(AppUtils.getStringResource(R.string.total));
            holder.durationView.setText(Formats.formatDuration(row.getDuration()));
            String resultSumm = AppUtils.formatCurrency(row.getCost());
            if(row.getCost() == 0) {
                resultSumm = "";
            }

            holder.costView.setText(resultSumm);
        }

        else {
            holder.nameView.setText(row.getName());
            holder.durationView.setText(Formats.formatDuration(row.getDuration()));
            String resultSumm = AppUtils.formatCurrency(row.getCost());
            if(row.getCost() == 0) {
                resultSumm = "";
            }
            holder.costView.setText(resultSumm);

            if(row.getType() == 2 || row.getType() == 3) {
                holder.colorView.setBackgroundColor(row.getKind());
            }

            if(row.getType() == 3 ) {
                if(row.isMarked()) {
                    if(holder.backView != null) {
                        // Keeps the row colour's RGB but sets alpha to 30 of 255, about 12%
                        // opacity, e.g. 0xFF336699 becomes 0x1E336699.
                        int r = Color.red(row.getKind());        // turn color int into RGB parts
                        int g = Color.green(row.getKind());      // turn color int into RGB parts
                        int b = Color.blue(row.getKind());
                        int alpha = 30;

                        int newColor = Color.argb(alpha, r, g, b);
                        holder.backView.setBackgroundColor(newColor);
                        holder.backView.setVisibility(View.VISIBLE);
                    }
                }
                else if(holder.backView != null) {
                    holder.backView.setVisibility(View.GONE);
                }
            }
        }

    }
    /**
     * Keeps the given list itself and redraws every row, so later edits to that same list show
     * only after another notify.
     */
    public void setRows(List<PaymentItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
    /**
     * Looks up every view once. findViewById gives null for ids the inflated layout lacks, and
     * only backView is null-checked, so each layout must hold the views its type binds.
     */
    public static class PaymentReportViewHolder extends SwipeViewHolder {
        public TextView nameView, durationView, costView;
        public TextView colorView, titleView;
        public FrameLayout backView;
        PaymentReportViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            durationView =  itemView.findViewById(R.id.duration);
            costView =  itemView.findViewById(R.id.cost);

            colorView =  itemView.findViewById(R.id.job_color);
            titleView = itemView.findViewById(R.id.title);
            backView = itemView.findViewById(R.id.back);
        }
    }
    @Override
    public int getItemViewType(int position) {
        // Called only for positions below getItemCount, so items is not null here.
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int viewType) {
        return createRowHolder(viewGroup, viewType);
    }
}
