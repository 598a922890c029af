/*
 * Reads and writes client rows in the app database and keeps the trackers table in step. Adding a
 * client also adds a tracker entry for its new id, and deleting one removes that entry. The static
 * helpers each create a throwaway ClientTable and call the matching instance method. Each write is
 * wrapped in a local DbOperation and handed, with the caller's loader, to the inherited execute.
 * Reads log failures and return null rather than throwing.
 */
package com.nortaria.timetracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.OweAppWidgetProvider;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.TrackerAppWidgetProvider;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.loaders.AsyncExecutor;
import com.nortaria.timetracker.nortaria.loaders.DbOperation;
import com.nortaria.timetracker.tracker.TrackerEntry;
import com.nortaria.timetracker.tracker.TrackerQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads run on the caller's thread; add, update and delete run through execute.
 */
public class ClientTable extends AsyncExecutor<Client>{	 
	
	public static void addClientAsync(Client client, android.support.v4.content.Loader loader){
		new ClientTable().addClient(client, loader);	
	}
	
	public static String getDeleteWarning(long id){
		return new ClientTable().buildDeleteWarning(id);
	}
	
	/**
	 * Returns null when nothing refers to the client or the query fails. Otherwise the text starts
	 * with a line separator, and each match adds another separator plus its label: the jobs,
	 * pricing, planning or payments resource, or project 'name'.
	 */
	private String buildDeleteWarning(long clientId) {
		String warning = null;

		try {
			// The same id is bound to all five ? placeholders. Every branch except projects
			// returns a fixed label, so UNION lists each referencing table at most once and each
			// project name once.
			Cursor c = App.openDatabase().rawQuery("select name from projects where clientId = ?"
					+ " UNION "
					+ " select \"jobs\" as name from jobs where clientId = ?"
					+ " UNION "
					+ " select \"pricing\" as name from prices where clientId = ?"
					+ " UNION "
					+ " select \"planning\" as name from plans where clientId = ?"
					+ " UNION "
					+ " select \"payments\" as name from payments where clientId = ?"
					+ " group by name ",
					new String[] { Long.toString(clientId), Long.toString(clientId), 
							Long.toString(clientId), Long.toString(clientId), 
							Long.toString(clientId) }
					);

			// A null cursor or an empty result means no warning.
			if (c == null || !c.moveToFirst()) {
				warning = null;
			} else {
				warning = System.getProperty("line.separator");

				do {
					String messageElement = AppUtils.CursorColumns
							.getStringColumn(c, "name");
					if (messageElement.equals("jobs")) {
						warning += System.getProperty("line.separator")
								+ AppUtils.getStringResource(R.string.jobs);
					} 
					else if (messageElement.equals("pricing")) {
						warning += System.getProperty("line.separator")
								+ AppUtils.getStringResource(R.string.pricing);
					} 
					else if (messageElement.equals("planning")) {
						warning += System.getProperty("line.separator")
								+ AppUtils.getStringResource(R.string.planning);
					} 
					else if (messageElement.equals("payments")) {
						warning += System.getProperty("line.separator")
								+ AppUtils.getStringResource(R.string.payments);
					} 
					else {
						// Any value that is not a fixed label is a project name, shown in quotes
						// after the project label.
						warning += System.getProperty("line.separator")
								+ AppUtils.getStringResource(R.string.project)
								+ " '" + messageElement + "'";
					}
				} while (c.moveToNext());
			}
			
			if(c!=null)
				c.close();
		} catch (Exception ex) {
			AppUtils.logError("ClientTable.checkForDelete", ex);
		}
		
		return warning;
	}

	public static void updateClientAsync(Client client, android.support.v4.content.Loader loader){
		new ClientTable().updateClient(client, loader);
	}

	public static void deleteClientAsync(Client client, android.support.v4.content.Loader loader){
		new ClientTable().deleteClient(client, loader);
	}
	
	
	/**
	 * Returns null when no row has this id. An empty photouri becomes Uri.EMPTY instead of being
	 * parsed.
	 */
	public Client getClient(long id){
		Client ret = null;
		
		try {
			Cursor c = App.openDatabase().rawQuery("select * from clients where _id = ?",
					new String[] { Long.toString(id) });
			
			if(c!=null && c.getCount()>0){
				c.moveToFirst();
				
				String name = AppUtils.CursorColumns.getStringColumn(c, "name");
				String photoPath = AppUtils.CursorColumns.getStringColumn(c, "photouri");
				
				Uri photoUri = Uri.EMPTY;
				
				if (!photoPath.isEmpty()) 
					photoUri = Uri.parse(photoPath);
				
				ret = new Client(name, photoUri, id);
			}else
				ret = null; 
			
			if(c!=null)
				c.close();
		} catch (Exception ex) {
			AppUtils.logError("ClientTable.getRecord", ex);
		}
		
		return ret;
	}

	/**
	 * Returns every client ordered by name, or null rather than an empty list when the table has
	 * no rows. A row that fails to convert is logged and skipped, and the loop continues with the
	 * next one.
	 */
	public List<Client> getAllClients(int filter, long parentId,
			Bundle args) {		
		List<Client> ret = null;
		
		try {			
			Cursor c = App.openDatabase().rawQuery("select * from clients order by name",null);

			if(c!=null && c.moveToFirst()){
				ret = new ArrayList<Client>();
				
				do{
					try {
						String name = AppUtils.CursorColumns.getStringColumn(c, "name");
						String photoPath = AppUtils.CursorColumns.getStringColumn(c, "photouri");
						
						Uri photoUri = Uri.EMPTY;
						
						if (!photoPath.isEmpty()) 
							photoUri = Uri.parse(photoPath);

						long id = AppUtils.CursorColumns.getLongColumn(c, "_id");
						ret.add(new Client(name, photoUri, id));
					} catch (Exception e) {
						AppUtils.logError("ClientTable.getAllRecords", e);
					}
				} while(c.moveToNext());
			}else
				ret = null; 
			
			if(c!=null)
				c.close();
		} catch (Exception ex) {
			AppUtils.logError("ClienttTable.getAllRecords", ex);
		}
		
		return ret;
	}
		
	/**
	 * Runs on execute: inserts the client, then adds a tracker entry for the new row id.
	 */
	public void addClient(Client client, android.support.v4.content.Loader loader){
		class AddClientTask implements DbOperation {
			private Client client;

			public AddClientTask(Client client){
				this.client = client;
			}
			
			@Override
			public void execute() {
				ContentValues values = new ContentValues();
				values.put("name", client.getName());
				try {
										
					// With no photo, photouri is left out of the values, so the new row's column
					// stays NULL.
					if (client.getPhotoUri() != null && client.getPhotoUri()!=Uri.EMPTY)
						values.put("photouri", client.getPhotoUri().getPath());
					
					long refId = App.openDatabase().insert("clients",
							null, values);
					
					TrackerQueries trackerQueries = new TrackerQueries();
					
					// The entry is built with first argument 1 and the id returned by insert;
					// deleteClient builds the same form to remove it.
					trackerQueries.add(new TrackerEntry(1, refId, true, false, 0L, ""));
				} catch (Exception e) {					
					AppUtils.logError("ClientTable.add_async",e);
				}
			}
			
		}
				
		execute(new AddClientTask(client), loader, true);
	}
	
	
	public void updateClient(Client client, android.support.v4.content.Loader loader){		
		class UpdateClientTask implements DbOperation {
			private Client client;

			public UpdateClientTask(Client client){
				this.client = client;
			}
			
			@Override
			public void execute() {
				ContentValues values = new ContentValues();
				values.put("name", client.getName());
				try {
					// With no photo, the stored path is left as it was rather than cleared.
					if(client.getPhotoUri()!=null && client.getPhotoUri()!=Uri.EMPTY)
						values.put("photouri", client.getPhotoUri().getPath());

					App.openDatabase().update("clients",
							values, " _id=? ",
							new String[] { Long.toString(client.getId()) });
					
					// Both widgets are asked to refresh so they show the new client name.
					TrackerAppWidgetProvider.requestTrackerUpdate();
					OweAppWidgetProvider.requestOweUpdate();
				} catch (Exception e) {					
					AppUtils.logError("ClientTable.update_async",e);
				}
			}
		}
				
		execute(new UpdateClientTask(client), loader, true);
	}
	
	
	public void deleteClient(Client client, android.support.v4.content.Loader loader){
		class DeleteClientTask implements DbOperation {
			private Client client;

			public DeleteClientTask(Client client){
				this.client = client;
			}
			
			@Override
			public void execute() {
				try {
					App.openDatabase().delete(
							"clients", " _id=? ",
							new String[] { Long.toString(client.getId()) });
					
					TrackerQueries trackerQueries = new TrackerQueries();
					
					// Matches the tracker entry added by addClient, built from the same arguments
					// with this client's id.
					trackerQueries.delete(new TrackerEntry(1, client.getId(), true, false, 0L, ""));
				} catch (Exception e) {					
					AppUtils.logError("ClientTable.delete_async",e);
				}
			}			
		}
				
		execute(new DeleteClientTask(client), loader, true);
	}

}
