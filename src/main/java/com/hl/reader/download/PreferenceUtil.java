/*
 * Reads and writes long values in the private shared preferences file named by prefsName.
 */
package com.hl.reader.download;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
	/**
	 * Public and not final, so assigning it sends every later read and write to another file.
	 */
	public static String prefsName = "ReaderAndroidCommon";

	public static long getLong(Context context, String key) {
	// A missing key reads as -1.
	return getLongWithDefault(context, key, -1);
}

public static boolean putLong(Context context, String key, long value) {
	SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
	editor.putLong(key, value);
	// commit writes synchronously and returns whether the write succeeded.
	return editor.commit();
}

public static long getLongWithDefault(Context context, String key, long dft) {
	SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	return preferences.getLong(key, dft);
}

}
