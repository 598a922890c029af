/*
 * Turns period codes, minute durations and purchase state into display text taken from string
 * resources. getPeriodName and getPeriodNames use the same order: all, day, week, month. This lets
 * a position in the name list be passed back as a period code. formatDuration reads the duration
 * style preference on every call, so a changed setting applies to the next string it builds.
 */
package com.nortaria.timetracker;

import android.preference.PreferenceManager;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Formats {
	
	/**
	 * Any code outside 0–3 keeps the "all" name set before the switch; for example, 5 returns
	 * period_all.
	 */
	public static String getPeriodName(int period){
		String periodName = AppUtils.getStringResource(R.string.period_all);
		
		switch(period){
			case 1 : 
				periodName = AppUtils.getStringResource(R.string.just_period_day); 
				break;
			case 0 : 
				periodName = AppUtils.getStringResource(R.string.period_all); 
				break;
			case 2 : 
				periodName = AppUtils.getStringResource(R.string.just_period_week); 
				break;
			case 3 : 
				periodName = AppUtils.getStringResource(R.string.just_period_month); 
				break;
		}
		
		return periodName;
	}	
	
	/**
	 * duration is in minutes. In the default style, 135 becomes "02" + hour + " 15" + minute. In
	 * any other style it becomes the hour value with two decimals, followed by the hour label.
	 */
	public static String formatDuration(long duration) {
		String formatStyle = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString(
				"pref_DurationFormat", 
				AppUtils.getStringResource(R.string.durationFormat));

		// The preference's default is this same resource string, so a user who never chose a style
		// takes this branch.
		if (formatStyle.equals(AppUtils.getStringResource(R.string.durationFormat))){
			// The "00" pattern pads single digits, as in 5 → "05"; larger hour counts such as 123
			// keep all their digits.
			DecimalFormat decimalFormat = new DecimalFormat("00");
			int hours = (int)duration / 60;
			int remainderMinutes = (int)duration % 60;
			return decimalFormat.format(hours) + AppUtils.getStringResource(R.string.hour) + " " + 
					decimalFormat.format(remainderMinutes)+AppUtils.getStringResource( R.string.minute);
		}else{
			DecimalFormat twoDecimalDigits = new DecimalFormat("0.00");
			return twoDecimalDigits.format(AppUtils.minutesToHours(duration)) + " " + AppUtils.getStringResource(R.string.hour);
		}
	}
	
	/**
	 * List positions 0–3 match the codes getPeriodName accepts, so a selected index can be used as
	 * a period.
	 */
	public static ArrayList<String> getPeriodNames(){
		ArrayList<String> periods = new ArrayList<String>();
		
		periods.add(AppUtils.getStringResource(R.string.period_all));
		periods.add(AppUtils.getStringResource(R.string.just_period_day));
		periods.add(AppUtils.getStringResource(R.string.just_period_week));
		periods.add(AppUtils.getStringResource(R.string.just_period_month));
		
		return periods;
	}
	
	/**
	 * Codes 0–3 and 4–7 follow the same pattern: 1, 2, 3, then -1. Code 8 gives 0, and any other
	 * code gives -1.
	 */
	public static int periodToType(int period){
		int type = -1;
		
		switch(period){
			case 0 : type = 1; break;
			case 1 : type = 2; break;
			case 2 : type = 3; break;
			case 3 : type = -1; break;
			case 4 : type = 1; break;
			case 5 : type = 2; break;
			case 6 : type = 3; break;
			case 7 : type = -1; break;
			case 8 : type = 0; break;
		}
		
		return type;
	}
	
	/**
	 * "pro_version" is checked first, so owning both products reports pro. Owning neither keeps
	 * the free name.
	 */
	public static String getVersionName(){
		String vName = AppUtils.getStringResource(R.string.version_free);
		
		if(BillingHelper.isOwned("pro_version"))
			vName = AppUtils.getStringResource(R.string.version_pro);
		else if(BillingHelper.isOwned("standard_version"))
			vName = AppUtils.getStringResource(R.string.version_standard);

		return vName ;
	}
}
