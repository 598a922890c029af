/*
 * Owns the app's SQLite file, timetracker.db, through a private SQLiteOpenHelper. That helper
 * creates ten tables at schema version 3 and upgrades older files step by step. Callers must call
 * open() before querying or writing. open() asks for a writable handle and falls back to a
 * readable one when SQLiteException is thrown. Each public operation checks the handle itself
 * rather than throwing.
 */
package com.nortaria.timetracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps one SQLiteDatabase; until open() succeeds, or after close(), writes do nothing, rawQuery
 * returns null and insert returns -1.
 */
public class DatabaseHelper {   
	/**
	 * Created once in the constructor; open() gets handles from it and close() closes them through
	 * it.
	 */
	private SchemaHelper helper;
	/**
	 * Null until open() succeeds. Every read and write checks it together with isOpen().
	 */
	private SQLiteDatabase database;
	private Context context;
	
    private class SchemaHelper extends SQLiteOpenHelper{


    	public SchemaHelper(Context context) {
            // The name and version 3 must stay in line with getDatabaseName and getVersion.
            super(context, "timetracker.db", null, 3);
    	}

		@Override
        public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE clients (" +
		              "_id INTEGER PRIMARY KEY," +
		              "name TEXT ," +
		              "photouri TEXT )");
										 
			db.execSQL("CREATE TABLE projects (" +
		              "_id INTEGER PRIMARY KEY," + 
		              "name TEXT ," +
		              "clientid INTEGER, " +
		              "billable INTEGER, " +
		              "archived INTEGER, " + 
		              "color INTEGER, " +
		              "sortid INTEGER )");
		     
			db.execSQL("CREATE TABLE tasks (" +
		              "_id INTEGER PRIMARY KEY," + 
		              "name TEXT ," +
		              "projectid INTEGER, " +
		              "billable INTEGER, " +
		              "completed INTEGER, " +
		              "color INTEGER, " +
		              "sortid INTEGER )");
					  
			db.execSQL("CREATE TABLE attachments (" +
		              "_id INTEGER PRIMARY KEY," + 
		              "name TEXT ," +
		              "kind INTEGER, " +
		              "aID INTEGER, " +
		              "atype INTEGER, " +
		              "size INTEGER, " +
		              "adate INTEGER, " +
		              "fileuri TEXT )");

        	db.execSQL("CREATE TABLE jobs (" +
			              "_id INTEGER PRIMARY KEY," + 
			              "name TEXT ," +
			              "clientid INTEGER, " +
			              "projectid INTEGER, " +
			              "taskid INTEGER, " +
			              "startDate INTEGER, " +
			              "endDate INTEGER, " +
			              "duration INTEGER, " +			              
			              "cost REAL, " +			              
			              "price REAL, " +			              
			              "notes TEXT )");
        	
			db.execSQL("CREATE TABLE trackers (" +
		              "_id INTEGER PRIMARY KEY," + 
		              "ttype INTEGER ," +
		              "tobject INTEGER, " +
		              "expanded INTEGER, " +
		              "running INTEGER, " +
		              "description TEXT, " +
		              "starttime INTEGER )");
		        
			db.execSQL("CREATE TABLE prices (" +
		              "_id INTEGER PRIMARY KEY," + 
		              "clientId INTEGER ," +
		              "projectId INTEGER, " +
		              "taskId INTEGER, " +
		              "rate REAL )");
			
			db.execSQL("CREATE TABLE plans (" +
		              "_id INTEGER PRIMARY KEY," + 
		              "clientId INTEGER ," +
		              "projectId INTEGER, " +
		              "taskId INTEGER, " +
		              "period INTEGER, " +
		              "plan INTEGER )");
			
			db.execSQL("CREATE TABLE notifications (" +
		              "_id INTEGER PRIMARY KEY," + 
		              "taskId INTEGER, " +
		              "period INTEGER, " +
		              "lasttime INTEGER )");
			
			db.execSQL("CREATE TABLE payments (" +
		              "_id INTEGER PRIMARY KEY," + 
		              "name TEXT ," +
			          "clientid INTEGER, " +
		              "projectid INTEGER, " +
		              "taskid INTEGER, " +
		              "docDate INTEGER, " +
		              "duration INTEGER, " +
		              "cost REAL, " + 
		              "notes TEXT )");
        }
        
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {				
			if(oldVersion < 1)
				onCreate(db);						
			
			// The steps add up: a version 1 file gets the description column and then the payments
			// table, while a version 2 file gets only payments.
			if(oldVersion < 2)
				db.execSQL("ALTER TABLE trackers ADD COLUMN description TEXT;");
		
			if(oldVersion<3)
				db.execSQL("CREATE TABLE payments (" +
			              "_id INTEGER PRIMARY KEY," + 
			              "name TEXT ," +
			              "clientid INTEGER, " +
			              "projectid INTEGER, " +
			              "taskid INTEGER, " +
			              "docDate INTEGER, " +
			              "duration INTEGER, " +
			              "cost REAL, " + 
			              "notes TEXT )");		
		}
    }
    
    /**
     * Mirrors the version passed to SchemaHelper; change both together.
     */
    public static int getVersion() {
            return 3;
    }
    
    public static String getDatabaseName(){
    	return "timetracker.db";
    }
    
	public DatabaseHelper(Context context) {		
		this.context = context;
		helper = new SchemaHelper(this.context);
	}
	
	/**
	 * Returns the new row id. It returns -1 when the table name is empty, no open handle exists,
	 * or SQLiteDatabase.insert fails.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values){
		long insertId = -1;
		if(!table.isEmpty() && database!=null && database.isOpen()){
			insertId = database.insert(table, nullColumnHack, values);
		}		
		return insertId;
	}
	
	/**
	 * sql is the full SQL and selectionArgs are bind arguments for its ? placeholders.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs){
		Cursor cursor = null;
		if(!sql.isEmpty() && database!=null && database.isOpen())
			cursor = database.rawQuery(sql, selectionArgs);				
		return cursor;
	}
	
	
	/**
	 * Asks the helper only when there is no open handle, so calling it again while open does
	 * nothing.
	 */
	public void open(){
		try{
			if(!(database!=null && database.isOpen()))
				database = helper.getWritableDatabase();
		}catch(SQLiteException e){
			database = helper.getReadableDatabase();
		}
	}
	
	public void update(String table, ContentValues values, String whereClause, String[] whereArgs){
		if(!table.isEmpty() && database!=null && database.isOpen())
			database.update(table, values, whereClause, whereArgs);
	}
	
	public void delete(String table, String whereClause, String[] whereArgs){
		if(!table.isEmpty() && database!=null && database.isOpen())
			database.delete(table, whereClause, whereArgs);
	}
	
	/**
	 * Closes through the helper, which closes the handle it gave out. The field then reports
	 * isOpen() false, so the next open() fetches a new handle.
	 */
	public void close(){
		if(helper!=null)
			helper.close();
	}
	
	/**
	 * bindArgs is passed straight to SQLiteDatabase.execSQL(String, Object[]), which rejects null,
	 * so pass an empty array when the SQL has no placeholders.
	 */
	public void execSQL(String sql, String[] bindArgs){
		if(!sql.isEmpty() && database!=null && database.isOpen())
			database.execSQL(sql, bindArgs);		
	}
	
	
}
