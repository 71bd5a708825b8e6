/*
 * A contract for objects that write themselves into a SharedPreferences editor and read themselves
 * back from preferences.
 */
package com.brirenex.cavagrande.objects;

import android.content.SharedPreferences;

public interface Saveable {
	public void save(SharedPreferences.Editor editor);
	public void load(SharedPreferences prefs);
}
