/*
 * Wraps one private SharedPreferences file per name. Each put takes a fresh editor and commits
 * synchronously, so the value is written when the call returns. Reads of a missing key return
 * null, 0 or 1111111111L.
 */
package com.misaza.qumi;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
	SharedPreferences prefs;
	Context context;
	SharedPreferences.Editor editor;
	
	public PrefsStore(Context context, String name) {
		this.context = context;
		prefs = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// This editor is replaced on every put, so edits never carry over between calls.
		editor = prefs.edit();
	}
	
	public String getString(String key) {
		
		return prefs.getString(key, null);
	}
	
	public int getInt(String key) {
		
		return prefs.getInt(key, 0);
	}
	
	public long getLong(String key) {
		
		return prefs.getLong(key, 1111111111L);
	}
	
	public void putString(String key, String value) {
		
		editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void putInt(String key, int value) {
		
		editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void putLong(String key, long value) {
		
		editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

}
