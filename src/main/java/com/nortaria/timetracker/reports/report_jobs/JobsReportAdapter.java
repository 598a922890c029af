/*
 * Shows a report as a scrolling list of rows, using a different layout for each row type. The
 * row's type picks the layout in onCreateViewHolder and again picks how bindRow fills it: 2 is a
 * project, 3 a job, 4 the title, 5 the totals, and any other value uses the plain item layout. The
 * title row is built from the PlanningInfo given to setSelection, and the other rows come from
 * their own JobRow. setItems replaces the list and redraws every row, so setSelection should be
 * called before it for the title to reflect the new choice.
 */
package com.nortaria.timetracker.reports.report_jobs;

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

public class JobsReportAdapter extends RecyclerView.Adapter{
	//this would be the data that is binded to the view.
    private List<JobRow> items;
    //данные для строки заголовка
    private PlanningInfo selection;

//******************************************************************************************************************
    public static class JobsReportViewHolder extends SwipeViewHolder {
        /**
         * The holder looks up every view id whatever layout was inflated, so ids missing from that
         * layout leave their field null; bindRow touches only the fields the row type's layout is
         * expected to have and null-checks backView.
         */
        public FrameLayout backView;
        public TextView nameView;
        public TextView durationView;
        public TextView costView;
        public TextView colorView;

        public TextView titleView;

        JobsReportViewHolder(View v) {
            super(v);
            nameView= (TextView) v.findViewById(R.id.name);
            durationView= (TextView) v.findViewById(R.id.duration);
            costView= (TextView) v.findViewById(R.id.cost);
            colorView= (TextView) v.findViewById(R.id.job_color);

            titleView= (TextView) v.findViewById(R.id.title);
            backView= (FrameLayout) v.findViewById(R.id.back);
        }
    }
//******************************************************************************************************************
    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never calls getItemViewType or bindRow
        // before setItems has supplied rows.
        return items!=null ? items.size() : 0;
    }
//******************************************************************************************************************
    @Override
    public int getItemViewType(int position) {
        // The row type is the view type, so holders are recycled only between rows of the same
        // type and keep the layout chosen for that type.
        return items.get(position).getType();
    }
//******************************************************************************************************************
    @Override
    public JobsReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This default inflation is kept only for types other than 2 to 5; for those four types it
        // is thrown away and replaced below.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_jobs_item, parent, false);
//******************************************************************************************************************
        //проект
        if (viewType==2){

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_jobs_project_item, parent, false);
//******************************************************************************************************************
        //работа
        } else if (viewType==3){

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_jobs_task_item, parent, false);
//******************************************************************************************************************
        //заголовок
        } else if (viewType==4){

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.title_item, parent, false);
//******************************************************************************************************************
        //итоги
        } else if (viewType==5){

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_jobs__totals_item, parent, false);
        }
        return new JobsReportViewHolder(view);
    }
//******************************************************************************************************************
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindRow((JobsReportViewHolder) holder, position);
    }

    /***
     * задает текущий выбор метки
     * @param selection текущий выбор метки
     */
    public void setSelection(PlanningInfo selection){
        this.selection=selection;
    }

    /***
     * Наполняет строку данными
     * @param holder ссылка на holder строки
     * @param position индекс строки
     */
    public void bindRow(JobsReportViewHolder holder, final int position) {
        // get element from your data set at this position
        // replace the contents of the view with that element
        final JobRow row = items.get(position);

        // The title row ignores its own JobRow data and is built only from the current selection.
        if (row.getType()==4){

            // With no selection or no client name the title is hidden; project and task are
            // appended only after a client, so client "A", project "B" and an empty task give " •
            // A • B".
            if (selection==null || selection.getClientName().isEmpty()){
                holder.titleView.setVisibility(View.GONE);

            } else {
                holder.titleView.setVisibility(View.VISIBLE);

                String title= " \u2022 "+selection.getClientName();

                if (!selection.getProjectName().isEmpty()){
                    title+= " \u2022 "+selection.getProjectName();
                }

                if (!selection.getTaskName().isEmpty()){
                    title+= " \u2022 "+selection.getTaskName();
                }

                holder.titleView.setText(title);
            }

        } else if (row.getType()==5){ //итоги

            // The totals row shows a fixed caption instead of the row's name, then the same
            // duration and cost formatting as the other rows.
            holder.nameView.setText(AppUtils.getStringResource(R.string.total));

            //продолжительность
            String realDuration= Formats.formatDuration(row.getDuration());

            holder.durationView.setText(realDuration);

            //сумма
            String realAmount= AppUtils.formatCurrency(row.getAmount());

            // A zero amount leaves the cost cell blank rather than showing a formatted zero.
            if (row.getAmount()==0)
                realAmount="";

            holder.costView.setText(realAmount);


        } else {
            holder.nameView.setText(row.getName());

            //продолжительность
            String realDuration= Formats.formatDuration(row.getDuration());

            holder.durationView.setText(realDuration);

            //сумма
            String realAmount= AppUtils.formatCurrency(row.getAmount());

            // Zero amounts are blanked here too, so unpaid rows show only a duration.
            if (row.getAmount()==0)
                realAmount="";

            holder.costView.setText(realAmount);

            // Only project and job rows set the stripe color; other types leave colorView as their
            // layout defines it.
            if (row.getType()==2 ||
                    row.getType()==3){
                // The row color is an ARGB int, used for the stripe.
                holder.colorView.setBackgroundColor(row.getColor());
            }

            if (row.getType()==3){
                //подсветка работы
                if (row.isHidden()) { //скрытая работа
                    // Only job rows whose layout has the back view get the tint.
                    if (holder.backView != null) {
                        int red = Color.red(row.getColor());
                        int green = Color.green(row.getColor());
                        int blue = Color.blue(row.getColor());

                        // Same hue at alpha 30 of 255 (about 12%) as a light tint. For example,
                        // color 0xFF2196F3 gives argb(30, 33, 150, 243).
                        int color = Color.argb(30, red, green, blue);
                        holder.backView.setBackgroundColor(color);
                        holder.backView.setVisibility(View.VISIBLE);
                    }

                } else if (holder.backView != null) { //любая нормальная работа
                    // Hiding is needed because a holder recycled from a hidden job would otherwise
                    // keep the tinted background visible.
                    holder.backView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setItems(List<JobRow> items) {
        this.items = items;
        // Every row is rebound, including the title, so a selection set just before this call
        // appears at once.
        notifyDataSetChanged();
    }
//******************************************************************************************************************
}
