/*
 * Forwards a tagged message to the Android log at info level.
 */
package com.hl.reader.util;

import android.util.Log;

public class LogHelper {
	public static void info(String tag,String msg){
		Log.i(tag, msg);
	}
}
