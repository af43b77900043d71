/*
 * True only when external storage is mounted read-write; a read-only mount gives false.
 */
package com.hl.reader.util;

import android.os.Environment;

public class SdCardUtils { 
	public static boolean isMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}  
}
