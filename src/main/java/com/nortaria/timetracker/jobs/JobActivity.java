/*
 * Screen for creating, copying or editing a job. onCreate reads the calling intent's extras and
 * wires the client, project and task fields so that focusing one opens a pick screen. Each pick
 * result comes back through onActivityResult, which restarts a loader with the same id (1 client,
 * 2 project, 3 task). handleLoadResult then fills the field, works out whether the job is billable
 * and refreshes rate and cost. The ids and billable flags are static so the static loader classes
 * can read them. The awaitingPick flag lets the rate lookup and cost recalculation run only after
 * a user pick or time change. Save either inserts a new job directly or hands the values back to
 * the caller.
 */
package com.nortaria.timetracker.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.Client;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.DatePickerFragment;
import com.nortaria.timetracker.nortaria.DecimalInputFilter;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.TimePickerFragment;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;
import com.nortaria.timetracker.nortaria.loaders.ValueLoader;
import com.nortaria.timetracker.projects.Project;
import com.nortaria.timetracker.projects.ProjectPickActivity;
import com.nortaria.timetracker.tasks.Task;
import com.nortaria.timetracker.tasks.TasksActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class JobActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, LoaderManager.LoaderCallbacks, TimePickerDialog.OnTimeSetListener {
	private static long jobId;
	private static long clientId;
	private static long projectId;
	private static long taskId;
	private static boolean billable;
	private static boolean projectBillable;
	private static boolean taskBillable;
	/**
	 * Epoch milliseconds, kept truncated to the whole minute by onCreate and onTimeSet.
	 */
	private long startDate,endDate;
	/**
	 * Comes from the intent's price extra, a PriceTable lookup after a pick, or is derived back
	 * from the typed cost.
	 */
	private float hourlyRate;
	/**
	 * pendingTaskLoad delays the task load until the project load has finished. awaitingPick is
	 * set before any picker opens and is cleared by updateCostField or onTimeSet, so pre-filling
	 * an existing job does not overwrite its stored rate or cost.
	 */
	private boolean pendingTaskLoad,isNewCopy=false,awaitingPick=false;
	/**
	 * Tells onTimeSet whether the open picker edits the start or the end timestamp.
	 */
	private static boolean pickingStart;

	// clears seconds and milliseconds
	private long truncateToMinute(long date)
	{
		GregorianCalendar cal= new GregorianCalendar();
		cal.setTimeInMillis(date);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		// For example, 10:42:37.512 becomes 10:42:00.000 on the same day.
		return cal.getTimeInMillis();
	}

	/**
	 * Looks up the price for the current client, project and task triple, but only while a pick is
	 * pending. Loader results that arrive while pre-filling a job therefore keep the rate passed
	 * in the intent.
	 */
	private void loadRate()
	{
		if (awaitingPick) {
			Bundle ids = new Bundle();
			ids.putLong("clientId",clientId);
			ids.putLong("projectId",projectId);
			ids.putLong("taskId",taskId);
			hourlyRate = new PriceTable().getPrice(ids);
			updateRateLabels();
		}
	}

	/**
	 * The cost is hourlyRate times the hours between start and end, rounded by
	 * AppUtils.roundToPrecision. For example, a rate of 40 over a span of 1.5 hours gives 60.
	 */
	private void updateCostField()
	{
		if (awaitingPick) {
			// With a zero rate the typed cost is left alone, but the pending pick is still
			// consumed below.
			if (hourlyRate != 0) {
				EditText costEdit = (EditText) findViewById(R.id.cost_edit);
				costEdit.setText(Float.toString(AppUtils.roundToPrecision(hourlyRate * AppUtils.minutesToHours(AppUtils.minutesBetween(startDate, endDate)))));
			}
			awaitingPick=false;
		}
	}

	private void updateDurationLabel()
	{
		TextView durLabel = (TextView) findViewById(R.id.durationLabel);
		durLabel.setText(Formats.formatDuration(AppUtils.minutesBetween(startDate, endDate)));
	}

	/**
	 * The rate label shows the formatted rate, and the cost label shows only the currency symbol
	 * next to the cost field.
	 */
	private void updateRateLabels()
	{
		TextView rateLabel = (TextView) findViewById(R.id.rateLabel);
		rateLabel.setText(AppUtils.formatCurrency(hourlyRate));
		TextView costLabel = (TextView) findViewById(R.id.costLabel);
		CurrencyInfo ci = new CurrencyInfo();
		costLabel.setText(ci.getSymbol());
	}

	/**
	 * Loader ids match the request codes used by the pickers. A null result, such as a record that
	 * was not found, leaves every field and flag untouched.
	 */
	public void handleLoadResult(Loader<NamedEntry> loader,NamedEntry result)
	{
		if (result != null) {
			final EditText clientEdit = (EditText) findViewById(R.id.client_edit);
			if (loader.getId() == 1) { // 1 = Client Loader
				clientEdit.setText(result.getName());
				clientId = result.getId();
				// A freshly picked client has no project or task yet, because onActivityResult
				// cleared them, so the job cannot be billable.
				billable = false;
			} else if (loader.getId() == 2) { // 2 = Project Loader
				EditText projectEdit = (EditText) findViewById(R.id.project_edit);
				projectEdit.setText(result.getName());
				projectId = result.getId();
				projectBillable = ((Project) result).isBillable();
				billable = projectBillable;

				// When a project is picked before any client, the project's own client is filled
				// in.
				if (clientEdit.getText().toString().isEmpty()) {
					Project project = (Project) result;
					clientId = project.getClientId();
					clientEdit.setText(project.getClientName());
				}

				// Chains the task load after the project load when pre-filling, so the project's
				// billable flag is known before the task's flag is combined with it.
				if (pendingTaskLoad) {
					Bundle loaderData = new Bundle();
					loaderData.putLong("id", taskId);
					getLoaderManager().initLoader(3, loaderData, this); // load task
					pendingTaskLoad = false;
				}
			} else if (loader.getId() == 3) { // 3 = Task Loader
				EditText taskEdit = (EditText) findViewById(R.id.task_edit);
				taskEdit.setText(result.getName());
				taskId = result.getId();
				taskBillable = ((Task) result).isBillable();
				billable = taskBillable;
				// A task counts as billable only inside a billable project: task true and project
				// false gives false.
				if (!projectBillable)
					billable = false;
			}
			// The order matters. Visibility is set first, then loadRate refreshes hourlyRate, and
			// only then does updateCostField use it and clear awaitingPick.
			updateBillableViews();
			loadRate();
			updateCostField();
		}
	}

	void updateBillableViews()
	{
		TextView rateLabel = (TextView) findViewById(R.id.rateLabel);
		TextView rateText = (TextView) findViewById(R.id.rateText);
		TextView costText = (TextView) findViewById(R.id.costText);
		EditText costEdit = (EditText) findViewById(R.id.cost_edit);
		TextView costLabel = (TextView) findViewById(R.id.costLabel);
		if (billable) {
			rateLabel.setVisibility(View.VISIBLE);
			rateText.setVisibility(View.VISIBLE);
			costText.setVisibility(View.VISIBLE);
			costEdit.setVisibility(View.VISIBLE);
			costLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			rateLabel.setVisibility(View.GONE);
			rateText.setVisibility(View.GONE);
			costText.setVisibility(View.GONE);
			costEdit.setVisibility(View.GONE);
			costLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Request codes 1, 2 and 3 come from selectClient, selectProject and selectTask. A cancelled
	 * pick changes nothing here.
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		if (resultCode == Activity.RESULT_OK) {
			final EditText projectEdit = (EditText) findViewById(R.id.project_edit);
			final EditText taskEdit = (EditText) findViewById(R.id.task_edit);
			if (requestCode == 1) {
				clientId = data.getLongExtra("id", 0);
				// A new client invalidates the project and task below it.
				projectEdit.setText("");
				taskEdit.setText("");
				projectId = 0;
				taskId = 0;
				Bundle loaderData = new Bundle();
				loaderData.putLong("id", clientId);
				// restartLoader forces a fresh load for the new id. initLoader could hand back the
				// result already held for this loader id.
				getLoaderManager().restartLoader(1, loaderData, this); // load client
			} else if (requestCode == 2) {
				projectId = data.getLongExtra("id", 0);
				// A new project invalidates the chosen task.
				taskEdit.setText("");
				taskId = 0;
				Bundle loaderData = new Bundle();
				loaderData.putLong("id", projectId);
				getLoaderManager().restartLoader(2, loaderData, this); // load project
			} else if (requestCode == 3) {
				taskId = data.getLongExtra("id", 0);
				Bundle loaderData = new Bundle();
				loaderData.putLong("id", taskId);
				getLoaderManager().restartLoader(3, loaderData, this); // load task
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

		setTitle(AppUtils.getStringResource(R.string.job) + " - " + AppUtils.getStringResource(R.string.new_item_fm));

		Intent intent = getIntent();
		// A nonzero id means an existing job is being edited. Zero means a new job, either blank
		// or copied when newCopy is set.
		jobId = intent.getLongExtra("id",0);

		if (jobId != 0) {
			setTitle(AppUtils.getStringResource(R.string.job) + " - " + AppUtils.getStringResource(R.string.editing_item));
			startDate = intent.getLongExtra("startDate",0);
			endDate = intent.getLongExtra("endDate",0);
			hourlyRate = intent.getFloatExtra("price",0);
		} else {
			Calendar nowCal = GregorianCalendar.getInstance();
			if (intent.getBooleanExtra("newCopy",false))
				isNewCopy=true;

			if (isNewCopy) {
				startDate = intent.getLongExtra("startDate",0);
				endDate = intent.getLongExtra("endDate",0);
			}
			else
				startDate = endDate = AppUtils.startOfMinute(nowCal.getTimeInMillis());
		}
		startDate=truncateToMinute(startDate);
		endDate=truncateToMinute(endDate);

		final EditText clientEdit = (EditText) findViewById(R.id.client_edit);
		// The three reference fields act as buttons: gaining focus opens the matching pick screen.
		clientEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v,boolean hasFocus)
			{
				if (v == clientEdit) {
					if (hasFocus) {
						selectClient(null);
					}
				}
			}
		});

		final EditText projectEdit = (EditText) findViewById(R.id.project_edit);
		projectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v,boolean hasFocus)
			{
				if (v == projectEdit) {
					if (hasFocus) {
						selectProject(null);
					}
				}
			}
		});

		final EditText taskEdit = (EditText) findViewById(R.id.task_edit);
		taskEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v,boolean hasFocus)
			{
				if (v == taskEdit) {
					if (hasFocus) {
						selectTask(null);
					}
				}
			}
		});

		final EditText startDateEdit = (EditText) findViewById(R.id.startDateEdit);
		startDateEdit.setText(android.text.format.DateFormat.getDateFormat(this).format(startDate));
		// Only the start date is editable, and onDateSet moves both start and end to the picked
		// day.
		startDateEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DatePickerFragment mDatePicker = new DatePickerFragment();
				Bundle d = new Bundle();
				d.putLong("mDate",startDate);
				mDatePicker.setArguments(d);
				// The date picker does not set awaitingPick, because onDateSet does not check it.
				pickingStart = true;
				mDatePicker.show(getFragmentManager(),"start date picker");
			}
		});

		final EditText startTimeEdit = (EditText) findViewById(R.id.startTimeEdit);
		startTimeEdit.setText(android.text.format.DateFormat.getTimeFormat(this).format(startDate));
		startTimeEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TimePickerFragment timePicker = new TimePickerFragment();
				Bundle d = new Bundle();
				d.putLong("mDate",startDate);
				timePicker.setArguments(d);
				pickingStart = true;
				// Without this flag onTimeSet ignores the picked time.
				awaitingPick = true;
				timePicker.show(getFragmentManager(),"start time picker");
			}
		});

		final EditText endTimeEdit = (EditText) findViewById(R.id.endTimeEdit);
		endTimeEdit.setText(android.text.format.DateFormat.getTimeFormat(this).format(endDate));
		endTimeEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TimePickerFragment timePicker = new TimePickerFragment();
				Bundle d = new Bundle();
				d.putLong("mDate",endDate);
				timePicker.setArguments(d);
				pickingStart = false;
				awaitingPick = true;
				timePicker.show(getFragmentManager(),"end time picker");
			}
		});

		final EditText costEdit = (EditText) findViewById(R.id.cost_edit);
		CurrencyInfo ci = new CurrencyInfo();
		// The decimal input filter is applied only for currencies that use fraction digits.
		if (ci.getFractionDigits() > 0)
			costEdit.setFilters(new InputFilter[]{new DecimalInputFilter(10,ci.getFractionDigits())});
		costEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s,int start,int count,int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s,int start,int before,int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				try {
					float value = Float.parseFloat(costEdit.getText().toString());
					float hrs = AppUtils.minutesToHours(AppUtils.minutesBetween(startDate, endDate));
					if (hrs > 0) {
						hourlyRate = AppUtils.roundToPrecision(value / hrs);
						updateRateLabels();
					}
				}
				catch (Exception ex) {
				}
			}
		});

		// The ids and flags are static and outlive earlier instances, so they are reset before any
		// pre-fill. onRestoreInstanceState runs after onCreate and may overwrite them.
		clientId = projectId = taskId = 0;
		billable = projectBillable = taskBillable = false;
		pendingTaskLoad = false;
		updateDurationLabel();
		updateBillableViews();

		// Pre-fills the screen from the intent when editing or copying.
		if ((jobId != 0) || isNewCopy) {
			clientId = intent.getLongExtra("clientId",0);
			clientEdit.setText(intent.getStringExtra("clientName"));
			// Setting the cost fires the watcher, which recomputes hourlyRate. The intent's price
			// is assigned afterwards so that the stored rate wins.
			costEdit.setText(Float.toString(intent.getFloatExtra("cost",0)));
			EditText notesEdit = (EditText) findViewById(R.id.notes_edit);
			notesEdit.setText(intent.getStringExtra("notes"));
			Bundle loaderData = new Bundle();
			projectId = intent.getLongExtra("projectId",0);
			loaderData.putLong("id",projectId);
			pendingTaskLoad = true; // will load task later after project name load completes
			taskId = intent.getLongExtra("taskId",0);
			getLoaderManager().initLoader(2,loaderData,this); // load project
			hourlyRate = intent.getFloatExtra("price",0);
		}

		updateRateLabels();
	}

	/**
	 * The bundle only decides whether a loader is created at all. Each loader reads the static id
	 * fields instead of the bundle.
	 */
	@Override
	public Loader<NamedEntry> onCreateLoader(int id,Bundle bundle)
	{
		if (id == 1) {
			if (bundle != null)
				return new ClientLoader(this);
		} else if (id == 2) {
			if (bundle != null)
				return new ProjectLoader(this);
		} else if (id == 3) {
			if (bundle != null)
				return new TaskLoader(this);
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dialog_common,menu);
		return true;
	}

	@Override
	public void onDateSet(DatePicker view,int year,int month,int dayOfMonth)
	{
		// moves both start and end to the picked day, keeping their times
		GregorianCalendar cal = new GregorianCalendar();
		// Each date keeps its own time of day, so the duration stays the same. awaitingPick and
		// the duration label are not touched here.
		cal.setTimeInMillis(startDate);
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH,month);
		cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);

		EditText startDateEdit = (EditText) findViewById(R.id.startDateEdit);
		startDateEdit.setText(android.text.format.DateFormat.getDateFormat(this).format(cal.getTimeInMillis()));

		startDate = cal.getTimeInMillis();
		cal.setTimeInMillis(endDate);
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH,month);
		cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);
		endDate = cal.getTimeInMillis();
	}

	@Override
	public void onLoadFinished(Loader loader,Object result)
	{
		handleLoadResult(loader,(NamedEntry) result);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
	}

	/**
	 * Save checks the fields in order: client, project, task, a nonzero duration, then the cost if
	 * billable. Each failure shows a toast and keeps the screen open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.action_save:
				EditText clientEdit = (EditText) findViewById(R.id.client_edit);
				if (clientEdit.getText().toString().isEmpty()) {
					Toast.makeText(this,getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.client),Toast.LENGTH_SHORT).show();
					return true;
				}

				EditText projectEdit = (EditText) findViewById(R.id.project_edit);
				if (projectEdit.getText().toString().isEmpty()) {
					Toast.makeText(this,getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.project),Toast.LENGTH_SHORT).show();
					return true;
				}

				EditText taskEdit = (EditText) findViewById(R.id.task_edit);
				if (taskEdit.getText().toString().isEmpty()) {
					Toast.makeText(this,getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.task),Toast.LENGTH_SHORT).show();
					return true;
				}
				// Rejects spans that convert to zero hours, such as a start equal to the end.
				if (AppUtils.minutesToHours(AppUtils.minutesBetween(startDate,endDate)) == 0) {
					Toast.makeText(this,getResources().getString(R.string.job_duration),Toast.LENGTH_SHORT).show();
					return true;
				}
				// The cost stays empty when the job is not billable, and that empty string is what
				// the caller receives.
				String cost = "";
				if (billable) {
					EditText costEdit = (EditText) findViewById(R.id.cost_edit);
					cost = costEdit.getText().toString();
					if (cost.isEmpty()) {
						Toast.makeText(this,getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.cost),Toast.LENGTH_SHORT).show();
						return true;
					}
				}

				EditText notesEdit = (EditText) findViewById(R.id.notes_edit);
				boolean realCopy = getIntent().getBooleanExtra("realCopy",false);
				// A copy without realCopy is written straight to the JobTable. Every other case
				// returns the values to the calling screen through the result intent.
				if (isNewCopy && !realCopy) { // insert new job in database
					long duration = AppUtils.minutesBetween(startDate,endDate);

					float parsedCost = 0;
					if (billable) {
						try {
							parsedCost = Float.parseFloat(cost);
						}
						catch (Exception ex) {
						}
					}

					// The rate slot receives the parsed cost and the price slot receives
					// hourlyRate. Names are empty strings and id and kind are 0.
					new JobTable().insert(new Job(clientId,"",projectId,"",taskId,
							"",0,startDate,endDate,duration,parsedCost,
							notesEdit.getText().toString(),0,hourlyRate));
					// Broadcasts the action string "update".
					sendBroadcast(new Intent("update"));
				} else {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("clientId",clientId);
					resultIntent.putExtra("projectId",projectId);
					resultIntent.putExtra("taskId",taskId);
					resultIntent.putExtra("id",jobId);
					resultIntent.putExtra("startDate",startDate);
					resultIntent.putExtra("endDate",endDate);
					resultIntent.putExtra("cost",cost);
					resultIntent.putExtra("notes",notesEdit.getText().toString());
					resultIntent.putExtra("price",hourlyRate);
					setResult(Activity.RESULT_OK,resultIntent);
				}
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Each value is restored only if it was saved. jobId and isNewCopy are not saved here,
		// because onCreate reads them again from the intent.
		if (savedInstanceState.containsKey("clientId"))
			clientId = savedInstanceState.getLong("clientId",0);

		if (savedInstanceState.containsKey("projectId"))
			projectId = savedInstanceState.getLong("projectId",0);
		if (savedInstanceState.containsKey("taskId"))
			taskId = savedInstanceState.getLong("taskId",0);
		if (savedInstanceState.containsKey("mStartDate"))
			startDate = savedInstanceState.getLong("mStartDate",0);
		if (savedInstanceState.containsKey("mEndDate"))
			endDate = savedInstanceState.getLong("mEndDate",0);
		if (savedInstanceState.containsKey("billable"))
			billable = savedInstanceState.getBoolean("billable",false);
		if (savedInstanceState.containsKey("projectbillable"))
			projectBillable = savedInstanceState.getBoolean("projectbillable",false);
		if (savedInstanceState.containsKey("taskbillable"))
			taskBillable = savedInstanceState.getBoolean("taskbillable",false);
		if (savedInstanceState.containsKey("price"))
			hourlyRate = savedInstanceState.getFloat("price");
		// A picker left open across the recreation still delivers its pick.
		awaitingPick = savedInstanceState.getBoolean("awaitingPick");
		super.onRestoreInstanceState(savedInstanceState);

		// Refreshes the views from the restored state, since onCreate drew them from the intent.
		updateDurationLabel();
		updateRateLabels();
		updateBillableViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putLong("clientId",clientId);
		outState.putLong("projectId",projectId);
		outState.putLong("taskId",taskId);
		outState.putLong("mStartDate",startDate);
		outState.putLong("mEndDate",endDate);
		outState.putBoolean("billable",billable);
		outState.putBoolean("projectbillable",projectBillable);
		outState.putBoolean("taskbillable",taskBillable);
		outState.putFloat("price",hourlyRate);
		outState.putBoolean("awaitingPick",awaitingPick);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onTimeSet(TimePicker view,int hour,int minute)
	{
		// Only a time picker opened by this screen sets awaitingPick, so a time set without it is
		// ignored.
		if (awaitingPick) {
			GregorianCalendar cal = new GregorianCalendar();
			// Keeps the day of the chosen timestamp, replaces hour and minute, and zeroes the
			// seconds.
			cal.setTimeInMillis(pickingStart ? startDate : endDate);
			cal.set(Calendar.HOUR_OF_DAY,hour);
			cal.set(Calendar.MINUTE,minute);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);

			if (pickingStart) {
				EditText startDateEdit = (EditText) findViewById(R.id.startTimeEdit);
				startDateEdit.setText(android.text.format.DateFormat.getTimeFormat(this).format(cal.getTimeInMillis()));

				startDate = cal.getTimeInMillis();
				// Keeps start no later than end. With start 9:00 and end 10:00, picking 11:00 as
				// start moves end to 11:00, giving a duration of 0.
				if (AppUtils.toDate(startDate).after(AppUtils.toDate(endDate))) {
					endDate = startDate;
					EditText endDateEdit = (EditText) findViewById(R.id.endTimeEdit);
					endDateEdit.setText(android.text.format.DateFormat.getTimeFormat(this).format(endDate));
				}
			} else {
				EditText endDateEdit = (EditText) findViewById(R.id.endTimeEdit);
				endDateEdit.setText(android.text.format.DateFormat.getTimeFormat(this).format(cal.getTimeInMillis()));

				endDate = cal.getTimeInMillis();
				if (AppUtils.toDate(endDate).before(AppUtils.toDate(startDate))) {
					startDate = endDate;
					EditText startDateEdit = (EditText) findViewById(R.id.startTimeEdit);
					startDateEdit.setText(android.text.format.DateFormat.getTimeFormat(this).format(startDate));
				}
			}
			updateDurationLabel();
			// awaitingPick is still true at this point, so the cost is recalculated for the new
			// span before the flag is cleared.
			updateCostField();
			awaitingPick = false;
		}
	}

	public void selectClient(View view)
	{
		Intent mainIntent = new Intent(this,ClientPickActivity.class);
		try {
			PackageManager packageManager = getPackageManager();
			// The pick screen is launched only if the intent resolves. Otherwise nothing happens
			// and awaitingPick stays as it was.
			if (mainIntent.resolveActivity(packageManager) != null) {
				awaitingPick = true;
				startActivityForResult(mainIntent,1);
			}
		}
		catch (Exception ex) {
			AppUtils.logError("ClientPickActivity.selectClient",ex);
		}

	}

	public void selectProject(View view)
	{
		Intent mainIntent = new Intent(this,ProjectPickActivity.class);
		try {
			PackageManager packageManager = getPackageManager();
			if (mainIntent.resolveActivity(packageManager) != null) {
				// Passes the current client id, which is 0 when no client has been chosen yet.
				mainIntent.putExtra("clientId",clientId);
				awaitingPick = true;
				startActivityForResult(mainIntent,2);
			}
		}
		catch (Exception ex) {
			AppUtils.logError("ClientPickActivity.selectProject",ex);
		}

	}

	public void selectTask(View view)
	{
		Intent mainIntent = new Intent(this,TasksActivity.class);
		try {
			PackageManager packageManager = getPackageManager();
			if (mainIntent.resolveActivity(packageManager) != null) {
				EditText clientEdit = (EditText) findViewById(R.id.client_edit);
				EditText projectEdit = (EditText) findViewById(R.id.project_edit);
				mainIntent.putExtra("projectId",projectId);
				mainIntent.putExtra("projectName",projectEdit.getText().toString());
				mainIntent.putExtra("projectBillable",projectBillable);
				mainIntent.putExtra("clientName",clientEdit.getText().toString());
				mainIntent.putExtra("pick",true); // selection mode switch
				awaitingPick = true;
				startActivityForResult(mainIntent,3);
			}
		}
		catch (Exception ex) {
			AppUtils.logError("ClientPickActivity.selectTask",ex);
		}
	}

	/**
	 * Runs on the loader's background thread and reads the static clientId at the moment it loads,
	 * not when it was created.
	 */
	public static class ClientLoader extends ValueLoader
	{
		public ClientLoader(Context ctx)
		{
			super(ctx);
		}

		public Client loadClient()
		{
			ClientTable clientTable = new ClientTable();
			Client client = clientTable.getClient(clientId);
			return client;
		}

		@Override
		public Object loadInBackground()
		{
			return loadClient();
		}
	}

	/**
	 * Reads the static projectId when it loads, so the id set just before restartLoader or
	 * initLoader is the one used.
	 */
	public static class ProjectLoader extends ValueLoader
	{
		public ProjectLoader(Context ctx)
		{
			super(ctx);
		}

		public Project loadProject()
		{
			Project result = null;

			ProjectTable projectTable = new ProjectTable();
			result = projectTable.getRecord(projectId);

			return result;
		}

		@Override
		public Object loadInBackground()
		{
			return loadProject();
		}
	}

	/**
	 * Reads the static taskId when it loads. When pre-filling, that happens only after the project
	 * result has arrived.
	 */
	public static class TaskLoader extends ValueLoader
	{
		public TaskLoader(Context ctx)
		{
			super(ctx);
		}

		public Task loadTask()
		{
			Task result = null;

			TaskTable taskTable = new TaskTable();
			result = taskTable.getTask(taskId);

			return result;
		}

		@Override
		public Object loadInBackground()
		{
			return loadTask();
		}
	}
}
