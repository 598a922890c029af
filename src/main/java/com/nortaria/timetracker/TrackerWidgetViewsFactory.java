/*
 * Supplies the rows of a collection app widget. onDataSetChanged loads tracker records through
 * TrackerQueries and flattens the three-level map depth first into one list; getViewAt then draws
 * each entry with a layout chosen by its kind. Each entry's position is set to its index in that
 * list. Task rows get a fill-in intent carrying the task's id, names and running flag for clicks
 * on the row. Other rows send only a task flag of 0.
 */
package com.nortaria.timetracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.ColorPickerDialog;
import com.nortaria.timetracker.tracker.TimeEntry;
import com.nortaria.timetracker.tracker.TrackerQueries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

class TrackerWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	/**
	 * Flat rows in display order. It stays null until the first load that returns data, and a
	 * later null result leaves the previous rows in place.
	 */
	private LinkedList<TimeEntry> items;
	private Context context;
	
	public TrackerWidgetViewsFactory(Context context, Intent intent) {
		this.context = context;
	}

	@Override
	public void onCreate() {}

	@Override
    public void onDataSetChanged() {		
		Bundle args = new Bundle();
		args.putInt("period", 8);

		TrackerQueries trackerQueries = new TrackerQueries();
		
		LinkedHashMap<TimeEntry,LinkedHashMap<TimeEntry,ArrayList<TimeEntry>>> allTimeEntries = trackerQueries.getAllRecords(args);
		
		if(allTimeEntries!=null){
			// A new list on each successful load, so rows from an earlier load are not kept.
			items = new LinkedList<TimeEntry>();
			for (TimeEntry cr : allTimeEntries.keySet()){
				// The position is set before add, so it equals the entry's index in items.
				cr.setPosition(items.size());
				items.add(cr);
				
				LinkedHashMap<TimeEntry,ArrayList<TimeEntry>> child = allTimeEntries.get(cr);
				
				for(TimeEntry ch : child.keySet()){
					ch.setPosition(items.size());
					items.add(ch);
					
					for(TimeEntry rn : child.get(ch)){
						// Entries for task id 32000 are skipped, while their parent rows are still
						// listed.
						if(rn.getTask().getId()!=32000L){
							rn.setPosition(items.size());
							items.add(rn);
						}
					}
				}
			}
		}
	}

	@Override
    public void onDestroy() {}

	@Override
    public int getCount() {
		// Returns 0 when nothing has been loaded yet.
		return items!=null&&items.size()!=0?items.size():0;
	}

	@Override
    public RemoteViews getViewAt(int index) {
		// This plain item layout is what gets returned when there is no data or building the row
		// throws.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget_item);
		
		try{
			if(items==null||items.size()<index)
				return rv;
			
			TimeEntry i = items.get(index);
			
			// row kinds: 1 = client, 2 = project, 3 = task
			if(i.getIndex()==1){
				rv = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget_item);
			
				rv.setTextViewText(R.id.name, i.getClient().getName());
				rv.setInt(R.id.back, "setBackgroundColor", Color.WHITE);
			} else if(i.getIndex()==2){
				rv = new RemoteViews(context.getPackageName(),
						R.layout.tracker_appwidget_project_item);

				rv.setTextViewText(R.id.project_name, i.getProject().getName());
				rv.setInt(R.id.project_color, "setBackgroundColor", i.getProject().getColor());
				rv.setInt(R.id.back, "setBackgroundColor", Color.WHITE);
			}			
			else if(i.getIndex()==3){
				rv = new RemoteViews(context.getPackageName(),
						R.layout.tracker_appwidget_task_item);

				rv.setTextViewText(R.id.task_name, i.getTask().getName());
				rv.setInt(R.id.task_color, "setBackgroundColor", i.getTask().getColor());
				
				// The description is shown only when it has non-blank text. The billable branch
				// below replaces it with the start time.
				String trackerDescription = i.getDescription();
				if(trackerDescription==null || trackerDescription.trim().isEmpty())
					rv.setViewVisibility(R.id.lastDescription, View.GONE);
				else{
					rv.setViewVisibility(R.id.lastDescription, View.VISIBLE);
					rv.setTextViewText(R.id.lastDescription, trackerDescription);
				}
				
				// Billable task rows use the task color as the background, with black text when
				// ColorPickerDialog.isLightColor accepts that color and white text otherwise.
				if (i.isBillable()) {
					if(ColorPickerDialog.isLightColor(i.getTask().getColor())){
						rv.setInt(R.id.task_name, "setTextColor", Color.BLACK);
						rv.setInt(R.id.lastDescription, "setTextColor", Color.BLACK);
						rv.setInt(R.id.duration, "setTextColor", Color.BLACK);
						rv.setInt(R.id.cost, "setTextColor", Color.BLACK);
					}
					else{
						rv.setInt(R.id.task_name, "setTextColor", Color.WHITE);
						rv.setInt(R.id.lastDescription, "setTextColor", Color.WHITE);
						rv.setInt(R.id.duration, "setTextColor", Color.WHITE);
						rv.setInt(R.id.cost, "setTextColor", Color.WHITE);
					}
					
					// Builds "since" plus the start date and time, in the device's date and time
					// formats.
					String dateTime = DateFormat.getDateFormat(App.getAppContext()).format(i.getDayStart()) + " "
							+ DateFormat.getTimeFormat(App.getAppContext()).format(i.getDayStart());
					
					rv.setTextViewText(R.id.lastDescription, AppUtils.getStringResource(R.string.since)+" "+dateTime);
					rv.setViewVisibility(R.id.lastDescription, View.VISIBLE);					
					rv.setInt(R.id.back, "setBackgroundColor", i.getTask().getColor());
								
				}else{
					rv.setInt(R.id.task_name, "setTextColor", Color.BLACK);
					rv.setInt(R.id.lastDescription, "setTextColor", Color.BLACK);
					// Non-billable tasks sit on white, with the duration and cost in an orange
					// accent, argb(255, 255, 110, 64).
					rv.setInt(R.id.duration, "setTextColor", Color.argb(255, 255, 110, 64));
					rv.setInt(R.id.cost, "setTextColor", Color.argb(255, 255, 110, 64));
					rv.setInt(R.id.back, "setBackgroundColor", Color.WHITE);
				}
			}
			
			// Duration and cost are filled in for every row kind, not just tasks.
			rv.setTextViewText(R.id.duration, Formats.formatDuration(i.getDuration()));
			rv.setTextViewText(R.id.cost, AppUtils.formatCurrency(i.getCost()));

			if(i.getIndex()==3){
				Bundle extras = new Bundle();
				// The running flag comes from isBillable, and EXTRA_ITEM_TASK = 1 marks the click
				// as coming from a task row.
				extras.putBoolean("com.nortaria.timetracker.EXTRA_ITEM_RUNNING", i.isBillable());
				extras.putLong("com.nortaria.timetracker.EXTRA_ITEM_ID", i.getTask().getId());
				extras.putString("com.nortaria.timetracker.EXTRA_ITEM_NAME", i.getTask().getName());
				extras.putString("com.nortaria.timetracker.EXTRA_ITEM_PROJECT_NAME", i.getProject().getName());
				extras.putString("com.nortaria.timetracker.EXTRA_ITEM_CLIENT_NAME", i.getClient().getName());
				extras.putLong("com.nortaria.timetracker.EXTRA_ITEM_TASK", 1L);		
		        Intent fillInIntent = new Intent();
		        fillInIntent.putExtras(extras);
		        
		        rv.setOnClickFillInIntent(R.id.back, fillInIntent);
			}
			else {
				Bundle extras = new Bundle();
				// Client and project rows send only EXTRA_ITEM_TASK = 0, so a click handler can
				// tell them apart from tasks.
				extras.putLong("com.nortaria.timetracker.EXTRA_ITEM_TASK", 0L);		
		        Intent fillInIntent = new Intent();
		        fillInIntent.putExtras(extras);
		        
		        rv.setOnClickFillInIntent(R.id.back, fillInIntent);
			}
		}
		catch(Exception ex) {}
		
		// If an exception was swallowed above, this returns whatever rv held at that point.
		return rv;
	}

	@Override
    public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	@Override
    public int getViewTypeCount() {
		// One type per layout: client item, project item and task item.
		return 3;
	}

	@Override
    public long getItemId(int index) {
		// Ids are list positions, so they shift across reloads, which is why hasStableIds returns
		// false.
		return index;
	}

	@Override
    public boolean hasStableIds() {
		return false;
	}
}
