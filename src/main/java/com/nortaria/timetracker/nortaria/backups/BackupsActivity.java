/*
 * Lists database backups kept either on local storage or on Dropbox, and lets the user create one
 * through a name dialog, restore one by tapping it and delete one by swiping it away. The toolbar
 * spinner sets filterPlace (0 for local storage, 1 for Dropbox), which is kept in a preference and
 * in the saved instance state, and which picks the BackupRestore branch for every create, restore,
 * list and delete. Listing runs through loader 0, restarted with a bundle carrying filterPlace
 * whenever the place is chosen, storage permission is granted or a new Dropbox token arrives.
 * onLoadFinished sorts the result newest first and hands it to the adapter, whose swipe removal
 * calls back into onItemRemoved.
 */
package com.nortaria.timetracker.nortaria.backups;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dropbox.core.android.Auth;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.DatabaseHelper;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.attachments.AttachmentCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class BackupsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<BackupEntry>>, TrackerCallback, AttachmentCallback, IndexedItemListener
{
	private BackupsAdapter adapter;
	/**
	 * Rebuilt from scratch on every finished load, then sorted and given to the adapter.
	 */
	LinkedList<BackupEntry> backupList;
	/**
	 * Starts as the app name plus "Backup" and is replaced by whatever the name dialog returns; an
	 * empty value stops createBackup.
	 */
	public String backupPrefix;
	/**
	 * Set before the spinner gets its adapter and selection, so the first onItemSelected that this
	 * setup fires keeps the restored filterPlace instead of overwriting it.
	 */
	private boolean ignoreSelection;
	/**
	 * 0 means local storage and 1 means Dropbox; any other value makes create and restore do
	 * nothing.
	 */
	private int filterPlace;
	
	private void restoreFromFile(String filename)
	{
		if (filename == null || filename.isEmpty())
			return;

		// backup file names end with "_<database version>.db"
		int versionStart = filename.lastIndexOf("_");
		if (versionStart != -1)
		{
			try
			{
				// For "MyBackup_1700000000000_5.db", lastIndexOf finds the underscore before "5",
				// and cutting three characters off the end drops ".db", leaving "5" to compare
				// with the current database version. If the substring bounds fail, the exception
				// is swallowed and the restore goes ahead; a name with no underscore skips the
				// check entirely.
				String version = filename.substring(versionStart+1, filename.length()-3);
				if (!version.equals(Integer.toString(DatabaseHelper.getVersion())))
				{
					AppUtils.showSimpleDialog(this, "", AppUtils.getStringResource(R.string.db_ver));
					return;
				}
			}
			catch (Exception exc){}
		}
		
		
		// Loader 0 is handed to the import or download along with the source and the target
		// database name.
		if (filterPlace == 0)
			new BackupRestore().local().importData(filename, DatabaseHelper.getDatabaseName(), getSupportLoaderManager().getLoader(0));
		else if (filterPlace == 1)
			new BackupRestore().dropbox().downloadBackup(filename, DatabaseHelper.getDatabaseName(), getSupportLoaderManager().getLoader(0));
	}
	
	private void createBackup()
	{
		// An empty name, for example a cleared dialog field, leaves without creating anything.
		if (backupPrefix.isEmpty())
			return;
		
		Calendar cl = Calendar.getInstance();

		// Builds prefix_millis_version.db, such as "MyBackup_1700000000000_5.db"; the trailing
		// version is what restoreFromFile checks, and since that check uses the last underscore,
		// the prefix may contain underscores of its own.
		String fname = backupPrefix + "_" + cl.getTimeInMillis() + "_" + DatabaseHelper.getVersion() + ".db";
		if (filterPlace == 0)
			new BackupRestore().local().exportData(DatabaseHelper.getDatabaseName(), fname, getSupportLoaderManager().getLoader(0));
		else if (filterPlace == 1)
			new BackupRestore().dropbox().uploadBackup(DatabaseHelper.getDatabaseName(), fname, getSupportLoaderManager().getLoader(0));
	}
	
	/**
	 * Asks for the backup name, prefilled with the activity's current prefix; on Ok it stores the
	 * typed text in name and calls onResult, where the activity copies it and creates the backup.
	 */
	public static class NameDialogFragment extends DialogFragment
	{
		String name;
		AttachmentCallback listener;
		
		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			try
			{
				listener = ((AttachmentCallback) activity);
				// A host that fails either cast is only logged, which leaves listener or name
				// null.
				name = ((BackupsActivity)activity).backupPrefix;
			}
			catch (ClassCastException exc)
			{
				AppUtils.logError("NameDialogFragment", exc);
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			final View dialogView = (getActivity().getLayoutInflater().inflate(R.layout.description_enter, null));
			builder.setView(dialogView);
			builder.setNegativeButton(AppUtils.getStringResource(R.string.cancel), null).setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					EditText editText = (EditText)dialogView.findViewById(R.id.name_edit);
					name = editText.getText().toString();
					listener.onResult(NameDialogFragment.this);
				}
			});
			// Fills the field with the prefix read in onAttach, so the user edits the default
			// rather than typing from scratch.
			EditText editText = (EditText)dialogView.findViewById(R.id.name_edit);
			editText.setText(name);
			
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
	
	/**
	 * Confirms a restore of one backup before calling the activity's restoreFromFile with that
	 * entry's path.
	 */
	public static class RestoreDialogFragment extends DialogFragment
	{
		BackupsActivity activity;
		
		public void setActivity(BackupsActivity activity)
		{
			this.activity = activity;
		}
		
		BackupEntry backupItem;
		
		public void setBackupItem(BackupEntry item)
		{
			backupItem = item;
			// Kept in the arguments too, which the system hands back when it re-creates the dialog.
			Bundle args = new Bundle();
			args.putString("name", item.getName());
			args.putString("file", item.getPath());
			setArguments(args);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Re-created after a rotation or a restart, the dialog has neither field set.
			if (backupItem == null)
			{
				// Type, date and size are zero because this dialog only reads the name and path.
				backupItem = new BackupEntry(0, getArguments().getString("name"), getArguments().getString("file"), 0, 0);
				activity = (BackupsActivity) getActivity();
			}
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			
			builder.setTitle(getString(R.string.data_restoring));
			builder.setMessage(getString(R.string.restore_data) + " " + backupItem.getName() +" ?");
			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Restores by getPath, the stored path, not by the displayed name.
					activity.restoreFromFile(backupItem.getPath());
				}
			});
			
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
	
	/**
	 * args is the bundle from restartLoader and carries filterPlace.
	 */
	@Override
	public android.support.v4.content.Loader<List<BackupEntry>> onCreateLoader(int id, Bundle args)
	{
		return new BackupsLoader(this, args);
	}
	
	@Override
	public void onIndexedItemSelected(int position, int id, NamedEntry entry)
	{
		BackupEntry item = (BackupEntry)entry;
		if (item == null)
			return;
		
		RestoreDialogFragment dialog = new RestoreDialogFragment();
		dialog.setBackupItem(item);
		dialog.setActivity(this);
		// setBackupItem runs before show so the arguments are already in place if the system
		// re-creates the dialog.
		dialog.show(getSupportFragmentManager(), "simpleDialog");
	}
	
	@Override
	public void onItemMoved(long id, long taskUts, long intvUts, long zoneOffset)
	{
		
	}
	
	@Override
	public void onToggled(long id, boolean flag)
	{
	
	}
	
	@Override
	public void onResult(DialogFragment fragment)
	{
		// Copies the dialog's text before createBackup reads backupPrefix.
		backupPrefix = ((NameDialogFragment)fragment).name;
		createBackup();
	}
	
	@Override
	public void onLoaderReset(android.support.v4.content.Loader<List<BackupEntry>> loader)
	{
		// Gives the adapter an empty list so it stops showing rows from the old data.
		if (adapter != null)
			adapter.setItems(new ArrayList<BackupEntry>());
	}
	
	/**
	 * Lists backups on a background load for the place stored under "filterPlace" in its
	 * arguments.
	 */
	public static class BackupsLoader extends ListLoader<List<BackupEntry>>
	{
		Bundle arguments;
		
		public BackupsLoader(Context context, Bundle args)
		{
			super(context);
			
			arguments = args;
		}
		
		@Override
		protected List<BackupEntry> createList()
		{
			List<BackupEntry> result = null;
			// A missing key means local storage; a value other than 0 or 1 returns null, which
			// onLoadFinished shows as an empty list.
			int place = arguments.getInt("filterPlace", 0);
			
			if (place == 0)
				result = new BackupRestore().local().listBackups(arguments);
			else if (place == 1)
				result = new BackupRestore().dropbox().listBackups(arguments);

			return result;
		}
	}
	
	@Override
	public void onLoadFinished(android.support.v4.content.Loader<List<BackupEntry>> loader, List<BackupEntry> data)
	{
		backupList = new LinkedList<>();
		
		if (data != null)
		{
			for (BackupEntry entry : data)
				backupList.add(entry);
			
			Collections.sort(backupList, new Comparator<BackupEntry>() {
				public int compare(BackupEntry first, BackupEntry second)
				{
					// Dates are divided by 60 before comparing. With 60000 as first and 120000 as
					// second, the result is 2000 - 1000 = 1000, which is positive, so the newer
					// entry sorts first. Dates that fall in the same 60-unit step compare equal
					// and keep their load order, because Collections.sort is stable.
					int intervalDate1 = (int)(first.getDate()/60);
					int intervalDate2 = (int)(second.getDate()/60);
					
					return intervalDate2 - intervalDate1;
				}
			});
		}
		
		if (adapter != null)
			adapter.setItems(backupList);
	}
	
	@Override
	public void onItemRemoved(Object entry, long id)
	{
		// The adapter has already taken the row out of its list, so here only the stored copy is
		// deleted, located by its path.
		BackupEntry backupEntry = (BackupEntry)entry;
		if (backupEntry == null)
			return;
		
		// Every non-zero place goes to the Dropbox branch.
		if (filterPlace == 0)
			new BackupRestore().local().deleteFile(backupEntry.getPath());
		else
			new BackupRestore().dropbox().deleteBackup(backupEntry.getPath());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backups);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(AppUtils.getStringResource(R.string.backups));
		
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				NameDialogFragment dialog = new NameDialogFragment();
				dialog.show(BackupsActivity.this.getSupportFragmentManager(), "name");
			}
		});
		
		backupPrefix = AppUtils.getStringResource(R.string.app_name) + "Backup";
		// Gives BackupRestore the activity before any backup operation runs.
		BackupRestore.setActivity(this);
		
		RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
		LinearLayoutManager llm = new LinearLayoutManager(this.getApplicationContext());
		rv.setLayoutManager(llm);
		
		adapter = new BackupsAdapter(this, this);
		rv.setAdapter(adapter);
		// Only swipes toward the start edge are handled, and they end in onSwiped and then
		// onItemRemoved.
		SwipeItemCallback swipeHandler = new SwipeItemCallback(adapter, false, true, ItemTouchHelper.START);
		ItemTouchHelper touchHelper = new ItemTouchHelper(swipeHandler);
		touchHelper.attachToRecyclerView(rv);
		
		// The preference holds the last place chosen; a saved instance state overrides it.
		filterPlace = AppUtils.getIntPref("filterPlace");
		if (savedInstanceState != null)
			filterPlace = savedInstanceState.getInt("filterPlace", 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ignoreSelection = true;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.nortaria_spinner, menu);
		MenuItem spinnerItem = menu.findItem(R.id.nortaria_filter);
		Spinner spinner = (Spinner) android.support.v4.view.MenuItemCompat.getActionView(spinnerItem);
		
		// Entry order must match filterPlace values, with index 0 for local storage and index 1
		// for Dropbox.
		List<String> list = new ArrayList<>();
		list.add(AppUtils.getStringResource(R.string.place_sd_card));
		list.add(AppUtils.getStringResource(R.string.place_DropBox));

		ArrayAdapter adapter = new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, list);

		// Set Adapter to Spinner
		spinner.setAdapter(adapter);
		
		// ignoreSelection was just set, so the spinner is moved to the saved place before the
		// listener is attached.
		if (ignoreSelection)
			spinner.setSelection(filterPlace);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				// the first selection event only restores the saved place
				if (ignoreSelection)
					ignoreSelection = false;
				else
					filterPlace = position;
				
				// With no stored token, authentication starts and onResume picks up the token
				// afterwards; with a stored token, it is handed to the Dropbox branch before
				// listing.
				if (filterPlace == 1)
				{
					SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
					if (!prefs.contains("access-token"))
					{
						new BackupRestore().dropbox().authenticate();
					}
					else
					{
						new BackupRestore().dropbox().setAccessToken(prefs.getString("access-token", ""));
					}
				}
				// Stores the place so the next onCreate starts on it.
				AppUtils.putIntPref("filterPlace", filterPlace);

				Bundle bundle = new Bundle();
				bundle.putInt("filterPlace", filterPlace);
				
				// Dropbox lists at once. Local storage first needs write permission on Android 6
				// and later, and code 100 ties the request to onRequestPermissionsResult, which
				// then restarts the loader.
				if (filterPlace == 1)
					getSupportLoaderManager().restartLoader(0, bundle, BackupsActivity.this);
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100 );
					}
					else
						getSupportLoaderManager().restartLoader(0, bundle, BackupsActivity.this);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		
		if (id == android.R.id.home)
		{
			this.finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults)
	{
		// Only request 100, the storage request made from the spinner, is handled.
		if( requestCode == 100 )
		{
			// Received permission result for storage permission.
			// Check if the only required permission has been granted
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				// start listing backups
				Bundle bundle = new Bundle();
				bundle.putInt("filterPlace", filterPlace);
				getSupportLoaderManager().restartLoader(0, bundle, this);
			}
			else
			{
				// Permission request was denied.
				AppUtils.showSimpleDialog(this, "", AppUtils.getStringResource(R.string.message_permissionExternal));
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Read before the superclass restores views, so filterPlace is already set when the
		// spinner selection is restored.
		filterPlace = savedInstanceState.getInt("filterPlace", 0);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// When a token is already stored it is only set here, and listing comes from the spinner
		// selection. Otherwise a token returned by the authentication flow is saved under
		// "access-token" and loader 0 is restarted, so the list appears without picking the place
		// again.
		if (filterPlace == 1)
		{
			SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			if (prefs.contains("access-token"))
				new BackupRestore().dropbox().setAccessToken(prefs.getString("access-token", ""));
			else
			{
				String accessToken = Auth.getOAuth2Token();
				if (accessToken != null)
				{
					prefs.edit().putString("access-token", accessToken).apply();
					new BackupRestore().dropbox().setAccessToken(accessToken);
					
					Bundle bundle = new Bundle();
					bundle.putInt("filterPlace", filterPlace);
					
					getSupportLoaderManager().restartLoader(0, bundle, this);
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Read back in onCreate and onRestoreInstanceState, so the chosen place survives
		// re-creation.
		savedInstanceState.putInt("filterPlace", filterPlace);
		super.onSaveInstanceState(savedInstanceState);
	}
}
