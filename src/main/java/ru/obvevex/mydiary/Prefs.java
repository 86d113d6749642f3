/*
 * Reads and writes single typed values in a private SharedPreferences file by key. Getters return
 * fixed defaults for missing keys: null for strings, -1 for int and long, false for boolean and 0
 * for the cookie time. Most writers use commit, which writes to disk before returning;
 * setCookiesTime uses apply, which writes in the background. A key should be read with the same
 * type it was written with, since SharedPreferences throws ClassCastException on a type mismatch.
 */
package ru.obvevex.mydiary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every accessor uses one private preferences file.
 */
public class Prefs {
	private static final String PREFS_NAME = "preferences"; 

	public static String getPref(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}
	
	public static void addPref(Context context, String key, String pref) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(key, pref);
	    editor.commit();
	}
	
	/**
	 * Same as addPrefBoolean; both store a boolean under the key.
	 */
	public static void addPref(Context context, String key, boolean pref) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(key, pref);
	    editor.commit();
	}
	
	public static void removePref(Context context, String key) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.remove(key);
	    editor.commit();
	}

	public static void addPrefBoolean(Context context, String key, boolean pref) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(key, pref);
	    editor.commit();
	}

	public static void addPrefInt(Context context, String key, int pref) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(key, pref);
	    editor.commit();
	}

	public static void addPref(Context context, String key, long pref) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putLong(key, pref);
	    editor.commit();
	}

	public static int getPrefInt(Context context, String key) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// -1 also means "missing", so a stored -1 cannot be told apart from no value.
		return settings.getInt(key, -1);
	}

	public static long getPrefLong(Context context, String key) {
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    return settings.getLong(key, -1);
	}

	public static boolean getBooleanPref(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, false);
	}

	public static void setCookiesTime(Context context, String key, long time) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// apply returns at once; the value is visible to later reads in this process right away,
		// while the disk write finishes later.
		settings.edit().putLong(key, time).apply();
	}

	public static long getCookiesTime(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to 0, unlike getPrefLong, which returns -1 for a missing key.
		return settings.getLong(key, 0);
	}
}
