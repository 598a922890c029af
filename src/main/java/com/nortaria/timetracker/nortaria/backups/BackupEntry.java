package com.nortaria.timetracker.nortaria.backups;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class BackupEntry extends NamedEntry
{
	private int type;
	private String path;
	private long date;
	private long size;
	
	/**
	 * path is the key used to restore and delete; name is what the list shows.
	 */
	public BackupEntry(int type, String name, String path, long date, long size)
	{
		this.type = type;
		this.name = name;
		this.path = path;
		this.date = date;
		this.size = size;
	}
	
	public String getPath(){
		return path;
	}
	
	public long getDate()
	{
		return date;
	}
	
	public long getSize()
	{
		return size;
	}
}
