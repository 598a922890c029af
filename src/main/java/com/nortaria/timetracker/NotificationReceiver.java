/*
 * Handles stop broadcasts from tracker notifications. It cancels the notification, marks the task
 * not running, then loads the task's job in the background and splits the tracked time into one
 * job per calendar day. Each day's job is either opened in JobActivity for editing or inserted
 * into the database. Control runs onReceive, loadJob, LoadJobTask, ProcessJobTask, processJob; the
 * lastSyncTime field, set in loadJob, is the stop time processJob reads. Widgets then refresh, and
 * an "update" broadcast is sent.
 */
package com.nortaria.timetracker;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.jobs.JobActivity;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.tracker.TrackerQueries;

import java.util.Calendar;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Stop time in milliseconds, shared from loadJob to processJob; 0 until loadJob sets it.
     */
    private long lastSyncTime = 0;

    // splits the stopped job into one job per day up to lastSyncTime
    private void processJob(Job job) {
        // A missing job ends processing with no widget updates.
        if(job == null) return;
        TrackerAppWidgetProvider.requestTrackerUpdate();
        OweAppWidgetProvider.requestOweUpdate();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(job.getStartDate());
        Calendar stopCalendar = Calendar.getInstance();
        stopCalendar.setTimeInMillis(lastSyncTime);
        // A stop time earlier than the start saves nothing.
        if(stopCalendar.getTimeInMillis() < calendar.getTimeInMillis())
            return;
        Calendar calendarStart = Calendar.getInstance(); // set start
        // calendarStart and calendarEnd are the midnights of the first and last day; currentDay
        // walks from one to the other a day at a time.
        calendarStart.setTimeInMillis((AppUtils.startOfDay(calendar)).getTimeInMillis());
        Calendar calendarEnd = Calendar.getInstance(); // set end
        calendarEnd.setTimeInMillis((AppUtils.startOfDay(stopCalendar)).getTimeInMillis());

        Calendar currentDay = Calendar.getInstance();
        currentDay.setTimeInMillis((AppUtils.startOfDay(calendar)).getTimeInMillis());

        if(calendarStart.getTimeInMillis() == 0 || calendarEnd.getTimeInMillis() == 0)
            return;

        // The job's rate is read as the hourly price. Each day later gets its cost via setRate and
        // the hourly price via setPrice. Example: price 20 and 90 minutes give 1.5 * 20 = 30.
        float price = job.getRate();
        boolean runNext = true;

        while(runNext)
        {
            long dayStart;
            long dayEnd;

            // The first day runs from the real start, the last day ends at lastSyncTime, and
            // middle days are whole. Example: start Mon 22:00 and stop Wed 01:30 give Mon 22:00 to
            // end of day, all of Tue, and Wed 00:00 to 01:30.
            if(currentDay.compareTo(calendarStart) == 0) { //this is start
                dayStart = job.getStartDate();
                if(currentDay.compareTo(calendarEnd) == 0) //this is start and end - change end
                    dayEnd = lastSyncTime;
                else
                    dayEnd = AppUtils.endOfDay(currentDay);
            } else if(currentDay.compareTo(calendarEnd) == 0) {
                dayEnd = lastSyncTime;
                if(currentDay.compareTo(calendarStart) == 0)
                    dayStart = job.getStartDate();
                else
                    dayStart = AppUtils.startOfDay(currentDay).getTimeInMillis();
            }
            else {
                dayStart = AppUtils.startOfDay(currentDay).getTimeInMillis();
                dayEnd = AppUtils.endOfDay(currentDay);
            }

            long minutes = AppUtils.minutesBetween(dayStart, dayEnd);
            // Zero-minute days are skipped, for example a stop exactly at midnight.
            if(minutes > 0 ) {
                float sum = AppUtils.roundToPrecision(AppUtils.minutesToHours(minutes) * price);
                // The same Job object is overwritten each day, so it must be inserted or copied
                // into extras before the next iteration.
                job.setStartDate(dayStart);
                job.setEndDate(dayEnd);
                job.setDuration(minutes);
                job.setRate(sum);
                job.setPrice(price);

                boolean openJob = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
                // Without a stored "pref_open", openJob stays true.
                if (prefs.contains("pref_open"))
                    openJob = prefs.getBoolean("pref_open", true);

                // The editor opens only for a job within a single day. Multi-day jobs are always
                // saved directly rather than opening one screen per day.
                if(openJob && (calendarStart.compareTo(calendarEnd) == 0)) { // start job activity
                    Intent taskIntent = new Intent(App.getAppContext(), JobActivity.class);
                    taskIntent.putExtra("newCopy", true);
                    taskIntent.putExtra("clientId", job.getClientId());
                    taskIntent.putExtra("clientName", job.getClientName());
                    taskIntent.putExtra("projectId", job.getProjectId());
                    taskIntent.putExtra("projectName", job.getProjectName());
                    taskIntent.putExtra("taskId", job.getTaskId());
                    taskIntent.putExtra("taskName", job.getTaskName());
                    taskIntent.putExtra("startDate", job.getStartDate());
                    taskIntent.putExtra("endDate", job.getEndDate());
                    taskIntent.putExtra("cost", job.getRate());
                    taskIntent.putExtra("notes", job.getLabel());
                    taskIntent.putExtra("price", job.getPrice());
                    // Needed because the activity is started from the application context, not
                    // from an activity.
                    taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(taskIntent);
                } else { // save job in Database
                    job.setNotes(job.getLabel());
                    JobTable jobTable = new JobTable();
                    jobTable.insert(job);
                }
            }

            // The loop stops after handling the end day.
            if(currentDay.compareTo(calendarEnd) == 0) // finish
                runNext = false;
            else
                currentDay.add(Calendar.DATE, 1);
        }

        TrackerAppWidgetProvider.requestTrackerUpdate();
        SummaryAppWidget.requestSummaryUpdate();
        OweAppWidgetProvider.requestOweUpdate();
        // Lets listening screens reload their data.
        Intent updateIntent = new Intent("update");
        App.getAppContext().sendBroadcast(updateIntent);
    }

    public void loadJob(long taskId, long lastSyncTime) {
        // A time of 0 means now, truncated to the start of the minute.
        if(lastSyncTime == 0) {
            lastSyncTime = Calendar.getInstance().getTimeInMillis();
            lastSyncTime = AppUtils.startOfMinute(lastSyncTime);
        }

        // Stored before the task starts, so processJob sees it.
        this.lastSyncTime = lastSyncTime;

        new LoadJobTask().execute(taskId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only actions whose first four characters are "stop" are handled.
        if(action.substring(0,4).equals("stop")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                long taskId = extras.getLong("taskId");
                // A taskId of 0, the getLong default, means no task was given.
                if (taskId != 0L) {
                    NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification id is the task id cast to int.
                    mNotificationManager.cancel((int) taskId);
                    TrackerQueries trackerQueries = new TrackerQueries();
                    // Marked not running before the check below, so this task is not counted; the
                    // job itself is processed asynchronously, after that check.
                    trackerQueries.updateRunning(false, taskId);

                    loadJob(taskId, 0L);

                    // Stops the notify service once no tracked task is still running.
                    if(!new TrackerQueries().checkRunningTasks())
                        App.getAppContext().stopService(new Intent(App.getAppContext(), NotifyService.class));
                }
            }
        }
    }

    /**
     * Fetches the job on a background thread, then chains ProcessJobTask from the main thread.
     */
    private class LoadJobTask extends AsyncTask<Long, Void, Job> {

        protected Job fetchJob(Long... taskId) {
            TrackerQueries trackerQueries = new TrackerQueries();
            return trackerQueries.getJob(taskId[0]);
        }

        @Override
        protected void onPostExecute(Job results) {
            onJobLoaded(results);
        }

        protected void onJobLoaded(Job results) {
            super.onPostExecute(results);
            new ProcessJobTask().execute(results);
        }

        @Override
        protected Job doInBackground(Long... taskId) {
            return fetchJob(taskId);
        }
    }

    /**
     * Runs processJob on a background thread; it starts activities and sends broadcasts through
     * the application context.
     */
    private class ProcessJobTask extends AsyncTask<Job, Void, Void> {

        protected Void processJobs(Job... jobs) {
            processJob(jobs[0]);
            return null;
        }

        @Override
        protected Void doInBackground(Job... jobs) {
            return processJobs(jobs);
        }
    }
}
