/*
 * Wraps an Android Bundle so reads return defaults instead of null: "" for a missing string and 0
 * for a missing int or long. setBundle replaces the backing bundle, so all later puts and gets act
 * on the new one.
 */
package com.nortaria.timetracker;

import android.os.Bundle;

public class SettingsBundle {
	private Bundle bundle;
	
	public SettingsBundle() {
		bundle = new  Bundle();
	}
	
	public Bundle getBundle(){
		return bundle;
	}

	public String getString(String s){
		// The containsKey check covers only absent keys; a key stored with a null value still
		// returns null.
		return bundle.containsKey(s)?bundle.getString(s):"";
	}
	
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
	
	public void putInt(String key, int value) {
		bundle.putInt(key, value);
	}
	
	public void putLong(String key, long value) {
		bundle.putLong(key, value);
	}
	
	public void putString(String key, String value) {
		bundle.putString(key, value);
	}
	
	public long getLong(String key) {
		return bundle.getLong(key, 0);
	}
	
	public int getInt(String key) {
		return bundle.getInt(key, 0);
	}
		
}
