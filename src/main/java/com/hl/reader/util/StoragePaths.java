/*
 * Fixed storage locations under the external storage root, read once when the class loads; the
 * download, cache and icon folders all sit inside one book folder.
 */
package com.hl.reader.util;

import android.os.Environment;

public class StoragePaths {
	public static final  String externalDir =  Environment.getExternalStorageDirectory().toString();
	public static final  String downloadDir = externalDir+"/YAYA_Reader/book/download";
	public static final  String iconCacheDir = externalDir+"/YAYA_Reader/book/cache/icon";
	public static final String cacheDir=externalDir+"/YAYA_Reader/book/cache";
	public static String htmlSeparator= "</a></br></br></br>";
}
