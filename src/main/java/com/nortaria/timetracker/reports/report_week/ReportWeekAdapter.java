/*
 * Shows the week report rows in a RecyclerView, using each JobRow's type as its view type to
 * choose a layout and a way of binding. Type 4 is the title line, type 6 the weekday header, type
 * 5 the totals, and every other type a named row of seven daily durations, with a color swatch for
 * types 2 and 3. Day cells are found by taking startDate, moving it to the start of that day and
 * adding one to six days, which matches the keys the activity writes. startDate comes from
 * setPlanning and is taken again from the planning whenever the title row is bound. The header
 * binding needs a row right after it.
 */
package com.nortaria.timetracker.reports.report_week;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.reports.report_jobs.JobRow;

import java.util.Calendar;
import java.util.List;

public class ReportWeekAdapter extends RecyclerView.Adapter<ReportWeekAdapter.ReportWeekViewHolder> {

    private List<JobRow> items;
    /**
     * Week start in millis, taken from the planning's id; every day column is counted from it.
     */
    private long startDate;
    private PlanningInfo planning;

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Any view type not listed, such as 1, keeps the report_week_item layout.
     */
    public ReportWeekViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_week_item, parent, false);
        if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_week_project_item, parent, false);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_week_task_item, parent, false);
        } else if (viewType == 4) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.title_item, parent, false);
        } else if (viewType == 5) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_week_totals_item, parent, false);
        } else if (viewType == 6) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_week_header_item, parent, false);
        }
        return new ReportWeekViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ReportWeekViewHolder holder, int position) {
        bindRow(holder, position);
    }

    private long getDayValue(JobRow row, long day) {
        // A day with no entry counts as 0, which bindTotals shows as "-".
        return row.getExtras().get(day) == null ? 0 : row.getExtras().get(day);
    }

    public void setPlanning(PlanningInfo planning) {
        this.planning = planning;
        // The planning's id is used as the week start date, so setPlanning must be called before
        // rows are bound.
        startDate = planning.getId();
    }

    /**
     * Used for both the totals row and the job rows. Each column looks up the day that is the
     * start of startDate's day plus 0 to 6 days. Example: with startDate on a Monday, day1View
     * shows Monday's duration and day7View shows Sunday's, and a missing or zero value shows "-".
     */
    void bindTotals(JobRow row, ReportWeekViewHolder holder) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        calendar.setTimeInMillis(AppUtils.startOfDay(calendar).getTimeInMillis());

        long duration = getDayValue(row, calendar.getTimeInMillis());
        if (duration != 0) {
            holder.day1View.setText(Formats.formatDuration(duration));
        } else {
            holder.day1View.setText("-");
        }
        calendar.add(Calendar.DATE, 1);

        if (getDayValue(row, calendar.getTimeInMillis()) != 0) {
            holder.day2View.setText(Formats.formatDuration(getDayValue(row, calendar.getTimeInMillis())));
        } else {
            holder.day2View.setText("-");
        }
        calendar.add(Calendar.DATE, 1);

        if (getDayValue(row, calendar.getTimeInMillis()) != 0) {
            holder.day3View.setText(Formats.formatDuration(getDayValue(row, calendar.getTimeInMillis())));
        } else {
            holder.day3View.setText("-");
        }
        calendar.add(Calendar.DATE, 1);

        if (getDayValue(row, calendar.getTimeInMillis()) != 0) {
            holder.day4View.setText(Formats.formatDuration(getDayValue(row, calendar.getTimeInMillis())));
        } else {
            holder.day4View.setText("-");
        }
        calendar.add(Calendar.DATE, 1);

        if (getDayValue(row, calendar.getTimeInMillis()) != 0) {
            holder.day5View.setText(Formats.formatDuration(getDayValue(row, calendar.getTimeInMillis())));
        } else {
            holder.day5View.setText("-");
        }
        calendar.add(Calendar.DATE, 1);

        if (getDayValue(row, calendar.getTimeInMillis()) != 0) {
            holder.day6View.setText(Formats.formatDuration(getDayValue(row, calendar.getTimeInMillis())));
        } else {
            holder.day6View.setText("-");
        }
        calendar.add(Calendar.DATE, 1);

        if (getDayValue(row, calendar.getTimeInMillis()) != 0) {
            holder.day7View.setText(Formats.formatDuration(getDayValue(row, calendar.getTimeInMillis())));
        } else {
            holder.day7View.setText("-");
        }
    }

    /**
     * startDate is the week start of the planning set last, so the header, totals and job rows
     * show that week whether or not the title row is bound.
     */
    public void bindRow(ReportWeekViewHolder holder, int position) {
        JobRow row = items.get(position);
        if (row.getType() == 4) {
            // The title reads " • from <start> to <end of week>", then the client, project and
            // task names, each added only when it is not empty.
            String text = " \u2022 " + AppUtils.getStringResource(R.string.from)
                    + " " + DateFormat.getDateFormat(App.getAppContext()).format(planning.getId());
            text += " " + AppUtils.getStringResource(R.string.to)
                    + " " + DateFormat.getDateFormat(App.getAppContext()).format(AppUtils.endOfWeek(planning.getId()));
            if (!planning.getClientName().isEmpty()) {
                text += " \u2022 " + planning.getClientName();
            }
            if (!planning.getProjectName().isEmpty()) {
                text += " \u2022 " + planning.getProjectName();
            }
            if (!planning.getTaskName().isEmpty()) {
                text += " \u2022 " + planning.getTaskName();
            }

            holder.titleView.setText(text);

            startDate = planning.getId();

        } else if (row.getType() == 5) {

            holder.nameView.setText(AppUtils.getStringResource(R.string.total));
            bindTotals(row, holder);

        } else if (row.getType() == 6) {

            // The day labels are set only when the next row is non-null; the activity places its
            // totals row right after the header.
            JobRow totals = items.get(position + 1);
            if (totals != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startDate);
                calendar.setTimeInMillis(AppUtils.startOfDay(calendar).getTimeInMillis());

                // Labels start from the same normalized startDate as bindTotals, so each name sits
                // above its own duration column.
                holder.day1View.setText(AppUtils.dayOfWeekName(calendar.getTimeInMillis()));
                calendar.add(Calendar.DATE, 1);

                holder.day2View.setText(AppUtils.dayOfWeekName(calendar.getTimeInMillis()));
                calendar.add(Calendar.DATE, 1);

                holder.day3View.setText(AppUtils.dayOfWeekName(calendar.getTimeInMillis()));
                calendar.add(Calendar.DATE, 1);

                holder.day4View.setText(AppUtils.dayOfWeekName(calendar.getTimeInMillis()));
                calendar.add(Calendar.DATE, 1);

                holder.day5View.setText(AppUtils.dayOfWeekName(calendar.getTimeInMillis()));
                calendar.add(Calendar.DATE, 1);

                holder.day6View.setText(AppUtils.dayOfWeekName(calendar.getTimeInMillis()));
                calendar.add(Calendar.DATE, 1);

                holder.day7View.setText(AppUtils.dayOfWeekName(calendar.getTimeInMillis()));
                calendar.add(Calendar.DATE, 1);
            }

        } else {

            holder.nameView.setText(row.getName());
            bindTotals(row, holder);

            // Only project and task rows set the swatch; the other layouts are not given a color
            // here.
            if (row.getType() == 2 || row.getType() == 3) {
                // The row color is an ARGB int, used as it is.
                holder.colorView.setBackgroundColor(row.getColor());
            }
        }
    }

    public void setItems(List<JobRow> items) {
        // The list is kept as the given reference, and notifyDataSetChanged redraws every row,
        // including the title, which refreshes startDate from the planning.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        JobRow row = items.get(position);
        // The row type is the view type itself, so the numbers tested in createHolder and bindRow
        // are the JobRow type values.
        return row.getType();
    }

    @Override
    public ReportWeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class ReportWeekViewHolder extends SwipeViewHolder {
        public TextView nameView;
        public TextView day1View;
        public TextView day2View;
        public TextView day3View;
        public TextView day4View;
        public TextView day5View;
        public TextView day6View;
        public TextView day7View;
        public TextView colorView;
        public TextView titleView;

        /**
         * Every view is looked up in each layout, so a field stays null when its id is not in the
         * inflated layout; bindRow must touch only the views that its row type's layout holds.
         */
        ReportWeekViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            day1View = (TextView) itemView.findViewById(R.id.day1);
            day2View = (TextView) itemView.findViewById(R.id.day2);
            day3View = (TextView) itemView.findViewById(R.id.day3);
            day4View = (TextView) itemView.findViewById(R.id.day4);
            day5View = (TextView) itemView.findViewById(R.id.day5);
            day6View = (TextView) itemView.findViewById(R.id.day6);
            day7View = (TextView) itemView.findViewById(R.id.day7);
            colorView = (TextView) itemView.findViewById(R.id.job_color);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
