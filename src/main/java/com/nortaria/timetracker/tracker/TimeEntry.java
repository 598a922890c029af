/*
 * Holds one time record: its client, project and task, duration, planned duration, cost, start,
 * end and day-start times, running and billable flags, and a label and description. It can also
 * keep two TextViews, so callers can push start and end text straight into a bound view. It stores
 * links to two other entries set through setNeighbors. Values are only stored and returned; no
 * field is derived from another here.
 */
package com.nortaria.timetracker.tracker;

import android.widget.TextView;

import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.tasks.Task;

import java.util.Calendar;

public class TimeEntry extends NamedEntry {


    private long duration;
    private int index;
    private float cost;
    private int position;
    private long startTime;
    private long planDuration;
    private long endTime;
    private long dayStart;
    private Client client;


    private boolean running;


    private Project project;
    private Task task;
    private String label;

    private String description;

    private boolean billable;

    /**
     * Boxed, so setSelected(null) makes getSelected return null rather than false; the constructor
     * starts it at false.
     */
    private Boolean selected;

    /**
     * Optional bound views. They stay null until setStartView or setEndView runs, and while null,
     * setStartText and setEndText do nothing.
     */
    private TextView startView;
    private TextView endView;
    /**
     * Returned as stored by getClientEntry and getProjectEntry; null until setNeighbors runs.
     */
    private TimeEntry clientEntry;
    private TimeEntry projectEntry;

    /**
     * Fields not taken here keep their defaults until their setters run: start, end and day-start
     * times, position and description, the views and the neighbor links. Those defaults are 0 for
     * the times and position and null for the rest.
     */
    public TimeEntry(int index, Client client, Project project, Task task, long duration, float cost, boolean running, boolean billable, long planDuration, String label){
        this.index=index;
        this.client=client;
        this.project=project;
        this.task=task;
        this.running=running;
        this.duration=duration;
        this.cost=cost;
        this.billable=billable;
        this.planDuration=planDuration;
        this.label=label;
        this.selected=false;
    }


    public void setPosition(int position){
        this.position=position;
    }

    public void setDayStart(long dayStart){
        this.dayStart=dayStart;
    }

    public void setStartView(TextView startView){
        this.startView=startView;
    }

    /**
     * Sets only this entry's links; the neighbors' own links are not touched.
     */
    public void setNeighbors(TimeEntry clientEntry, TimeEntry projectEntry){
        this.clientEntry=clientEntry;
        this.projectEntry=projectEntry;
    }

    public void setSelected(Boolean selected){
        this.selected=selected;
    }

    public void setStartText(String startText){
        if(null!=startView)
            startView.setText(startText);
    }

    public void setRunning(boolean running){
        this.running=running;
    }

    /**
     * Takes the current clock time through AppUtils.startOfMinute; no stored time of the entry is
     * used.
     */
    public void setDayStartToday(){
        this.dayStart= AppUtils.startOfMinute(Calendar.getInstance().getTimeInMillis());
    }

    public void setEndTime(long endTime){
        this.endTime=endTime;
    }

    public void setEndView(TextView endView){
        this.endView=endView;
    }

    public void setEndText(String endText){
        if(null!=endView)
            endView.setText(endText);
    }

    public void setBillable(boolean billable){
        this.billable=billable;
    }

    public long getDayStart(){
        return this.dayStart;
    }

    public void setStartTime(long startTime){
        this.startTime=startTime;
    }

    public void setLabel(String label){
        this.label=label;
    }

    public TimeEntry getClientEntry(){
        return this.clientEntry;
    }

    public void setDescription(String description){
        this.description=description;
    }

    public TimeEntry getProjectEntry(){
        return this.projectEntry;
    }

    public long getDuration(){
        return this.duration;
    }

    public float getCost(){
        return this.cost;
    }

    public int getIndex(){
        return this.index;
    }

    public boolean isRunning(){
        return this.running;
    }

    public Client getClient(){
        return this.client;
    }

    public Project getProject(){
        return this.project;
    }

    public Task getTask(){
        return this.task;
    }

    public boolean isBillable(){
        return this.billable;
    }

    public long getPlanDuration(){
        return this.planDuration;
    }

    public long getEndTime(){
        return this.endTime;
    }

    public int getPosition(){
        return this.position;
    }

    public String getLabel(){
        return this.label;
    }

    public String getDescription(){
        return this.description;
    }

    public Boolean getSelected(){
        return this.selected;
    }

    public long getStartTime(){
        return this.startTime;
    }

}
