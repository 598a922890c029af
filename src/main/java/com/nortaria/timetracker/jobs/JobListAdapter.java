/*
 * Adapts a list of jobs to a RecyclerView whose first row, or first two rows on large layouts, are
 * header rows and whose remaining rows show one job each. setJobs supplies the list and refreshes
 * everything; getItemViewType picks the header or job layout, createJobViewHolder inflates it and
 * bindJob fills it from the job at the same position. Swiping a job row removes it from the shared
 * list and reports it to the store; tapping it reports the job to the click handler.
 */
package com.nortaria.timetracker.jobs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeStateListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class JobListAdapter extends RecyclerView.Adapter implements SwipeCallbacks {

    private static boolean pickMode;
    /**
     * Told about each job removed by a swipe, after the row has already left the list.
     */
    private final TrackerCallback jobStore;
    /**
     * Held by reference, so a swipe removal also shrinks the caller's list; null until setJobs
     * runs.
     */
    private List<Job> jobs;
    private LongItemListener clickHandler;
    private Activity activity;



    public JobListAdapter(TrackerCallback jobstore, LongItemListener clickHandler, Activity activity, boolean pickMode) {
        jobStore= jobstore;
        this.clickHandler = clickHandler;
        this.activity = activity;
        this.pickMode = pickMode;

    }

    @Override
    public int getItemCount() {
        return jobs!= null ? jobs.size() : 0;
    }


    @Override
    public long getItemId(int position) {

        // Positions outside the list map to id 0 rather than throwing.
        if(position >= 0 && position <= jobs.size()-1)
            return jobs.get(position).getId();
        else
            return 0;
    }


    /**
     * Type 1 and any unknown type get the title layout; only type 2 gets the job row layout.
     */
    public JobViewHolder createJobViewHolder(ViewGroup parent, int viewType) {

        View itemView;

        switch (viewType) {
            case 1:   // HEADER

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.title_item, parent, false);
                break;

            case 2:  // REGULAR

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.job_item, parent, false);
                break;

            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.title_item, parent, false);
                break;
        }


        return new JobViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindJob((JobViewHolder) holder, position);

    }

    public void bindJob(JobViewHolder jobHolder, final int position){

        // The header reads its text from the first element of the list, so that element carries
        // header data rather than a shown job.
        if (position == 0){

            String clientName = jobs.get(position).getClientName();
            if (!clientName.isEmpty()) {
                jobHolder.titleText.setVisibility(View.VISIBLE);
                // Builds " • client", then appends " • project" and " • task" only when non-empty,
                // e.g. client "A", project "", task "B" gives " • A • B".
                String text = " • "  + clientName;
                if (!jobs.get(position).getProjectName().isEmpty())
                    text += " • " + jobs.get(position).getProjectName();
                if (!jobs.get(position).getTaskName().isEmpty())
                    text += " • " + jobs.get(position).getTaskName();
                jobHolder.titleText.setText(text);
            }
            else {
                // With no client name the whole header title collapses.
                jobHolder.titleText.setVisibility(View.GONE);

            }

        }

        else if (position == 1  && activity.getResources().getBoolean(R.bool.large_layout)) {


            // On large layouts the second row is also a header; it shows a blank title when its
            // job has a client name, so it takes up space without text.
            if (!jobs.get(position).getClientName().isEmpty()) {
                jobHolder.titleText.setVisibility(View.VISIBLE);
                jobHolder.titleText.setText("");
            }
            else {
                jobHolder.titleText.setVisibility(View.GONE);
            }

        }

        else {
            jobHolder.projectName.setText(jobs.get(position).getProjectName() + " , " + jobs.get(position).getClientName() );
            jobHolder.taskName.setText(jobs.get(position).getTaskName());

            jobHolder.jobColorView.setBackgroundColor(jobs.get(position).getKind());
            String durationText = Formats.formatDuration(jobs.get(position).getDuration());

            jobHolder.durationText.setText(durationText);

            String currencyText = AppUtils.formatCurrency(jobs.get(position).getRate());
            // A zero rate shows no cost text instead of a formatted zero amount.
            if (jobs.get(position).getRate() == 0.0f)
                currencyText = "";

            jobHolder.costText.setText(currencyText);
            String timeText = DateFormat.getTimeFormat(activity).format(jobs.get(  position).getStartDate());
            String endTimeText = DateFormat.getTimeFormat(activity).format(jobs.get(position).getEndDate());

            String dateFormat = DateFormat.getMediumDateFormat(activity).format(jobs.get(position).getStartDate());

            Locale locale = new CurrencyInfo().getLocale();
            SimpleDateFormat dayformat = new SimpleDateFormat("EEE", locale);
            // Joined as "start - end , medium date , DAY", where the weekday abbreviation comes
            // from the currency locale and is upper-cased.
            String d = timeText + " - " + endTimeText + " , " + dateFormat + " , " + dayformat.format(jobs.get(position).getStartDate()).toUpperCase() ;

            jobHolder.dateTimeText.setText(d);


                // The job's background is used directly as a drawable resource id.
                jobHolder.contentView.setBackgroundResource(jobs.get(position).background);

                // Only job rows get a click listener; header rows never reach this branch.
                RelativeLayout contentView = jobHolder.rootView.findViewById(R.id.job_swipable_content);
                // The listener reads the holder's current position, so a row shifted by a swipe
                // still reports its own job.
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int p = jobHolder.getAdapterPosition();
                        if (p != RecyclerView.NO_POSITION)
                            clickHandler.onItemPicked(getItemId(p) , jobs.get(p));
                    }
                });

        }

    }

    public void setJobs(List<Job> jobs){

        this.jobs = jobs;
        // Rebinds every row, including headers, since the header text may have changed with the
        // list.
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with bindJob: position 1 is a header only when large_layout is true,
        // otherwise it is an ordinary job row.
        if(activity.getResources().getBoolean(R.bool.large_layout)) {
            if (position == 0 || position == 1) {
                return 1;
            }
        }
        else if (position == 0){
            return 1;
        }

        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJobViewHolder(parent, viewType);
    }


    @Override
    public boolean onMove(int fromPosition, int toPosition) {
        // Refusing every move keeps rows fixed; only swipes change the list.
        return false;
    }

    @Override
    public void onSwiped(int position, int direction) {

        // Guards against stale positions from the swipe helper; nothing is removed or reported for
        // them.
        if(position >= 0 && position <= jobs.size()-1) {
            Job job = jobs.remove(position);
            // The list entry is removed and the view notified before the store hears of it, so the
            // adapter is already consistent if the store reacts at once.
            notifyItemRemoved(position);
            jobStore.onItemRemoved(job, job.getId());
        }

    }

    @Override
    public void onDragFinished() {

    }



    /**
     * Serves both layouts; fields whose ids the inflated layout lacks are left null by
     * findViewById, so header rows should only use titleText.
     */
    public static class JobViewHolder extends SwipeViewHolder implements SwipeStateListener   {

        public TextView taskName;
        public TextView projectName;
        public TextView dateTimeText;
        public TextView jobColorView;
        public TextView durationText;
        public TextView costText;
        public TextView titleText;
        private View rootView;

        JobViewHolder(View itemView) {
            super(itemView);
            projectName =  itemView.findViewById(R.id.project_name);
            taskName = itemView.findViewById(R.id.task_name);
            dateTimeText = itemView.findViewById(R.id.dateTime);
            jobColorView = itemView.findViewById(R.id.job_color);
            durationText = itemView.findViewById(R.id.clientDuration);
            costText = itemView.findViewById(R.id.clientCost);
            titleText = itemView.findViewById(R.id.title);
            rootView  = itemView;
            // leftActionView and contentView come from SwipeViewHolder; the content layer is what
            // slides to uncover the delete view.
            leftActionView = itemView.findViewById(R.id.job_item_delete);
            contentView = itemView.findViewById(R.id.job_swipable_content);
        }

        @Override
        public void onViewReleased() {
            // Snaps the swiped content back to its resting position when the user lets go.
            contentView.setTranslationX(0);
        }

        @Override
        public void onSwipeStarted(){

        }
    }


}
