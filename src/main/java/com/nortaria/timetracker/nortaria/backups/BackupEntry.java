package com.nortaria.timetracker.nortaria.backups;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class BackupEntry extends NamedEntry
{
	private int type;
	private String name2;
	private long date;
	private long size;
	
	/**
	 * index is kept as name2, the key used to restore and delete; name is what the list shows.
	 */
	public BackupEntry(int type, String name, String index, long date, long size)
	{
		this.type = type;
		this.name = name;
		this.name2 = index;
		this.date = date;
		this.size = size;
	}
	
	public String getName2(){
		return name2;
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
