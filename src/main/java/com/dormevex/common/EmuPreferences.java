package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings live in the default SharedPreferences, keyed by the text of a string resource.
 */
public class EmuPreferences
{
	public static int getInt(Context context, int keyResId, int def)
	{
		// SharedPreferences throws ClassCastException if this key holds a value that is not an
		// int.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(keyResId), def);
	}

	/**
	 * Writes the default only when the key is missing, so a value the user chose stays.
	 */
	public static void setDefInt(Context context, int keyResId, int def)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(keyResId);
		if( !pref.contains(key) ){
			// apply writes to disk in the background; readers see the value at once.
			pref.edit().putInt(key, def).apply();
		}
	}
}
