/*
 * Holds one time-tracking entry: the client, project and task it belongs to (ids and names), its
 * start and end timestamps, duration, rate, notes, kind and price, on top of the id and name that
 * NamedEntry carries. The constructor fills every field except label and background. Setters let
 * the times, duration, rate, price, notes and label change afterwards, while the client, project
 * and task references stay fixed once built.
 */
package com.nortaria.timetracker.jobs;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class Job extends NamedEntry
{
	private long clientId;
	private String clientName;
	private long projectId;
	private String projectName;
	private long taskId;
	private String taskName;
	private long startDate;
	private long endDate;
	private long duration;
	private float rate;
	private String notes;
	private int kind;
	private float price;
	private String label;
	public int background;

	public Job(long clientId, String clientName, long projectId, String projectName,
			   long taskId, String taskName, long id, long startDate,
			   long endDate, long duration, float rate, String notes, int kind,
			   float price)
	{
		// The id is inherited from NamedEntry, so it is assigned directly rather than through a
		// field declared here.
		this.id = id;
		this.clientId = clientId;
		this.clientName = clientName;
		this.projectId = projectId;
		this.projectName = projectName;
		this.taskId = taskId;
		this.taskName = taskName;
		this.startDate = startDate;
		this.endDate = endDate;
		this.duration = duration;
		this.rate = rate;
		this.notes = notes;
		this.kind = kind;
		this.price = price;
	}

	public String getLabel()
	{
		return label;
	}

	public void setRate(float rate)
	{
		this.rate=rate;
	}
	public void setEndDate(long date)
	{
		this.endDate=date;
	}

	/**
	 * The label is never set by the constructor and reads as null until this is called.
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	public long getClientId()
	{
		return clientId;
	}

	public void setNotes(String note)
	{
		this.notes = note;
	}

	public void setPrice(float price)
	{
		this.price = price;
	}

	public void setStartDate(long startDate)
	{
		this.startDate = startDate;
	}

	public long getProjectId()
	{
		return projectId;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTaskId()
	{
		return taskId;
	}


	public String getClientName()
	{
		return clientName;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public String getTaskName()
	{
		return taskName;
	}

	public long getStartDate()
	{
		return startDate;
	}

	public long getEndDate()
	{
		return endDate;
	}

	public long getDuration()
	{
		return duration;
	}

	public float getRate()
	{
		return rate;
	}

	public String getNotes()
	{
		return notes;
	}

	public int getKind()
	{
		return kind;
	}

	public float getPrice()
	{
		return price;
	}

}
