/*
 * Static helpers for directories, empty files, appended text lines and network checks. Paths are
 * joined by plain concatenation, so a directory argument must end with a separator. File errors
 * are logged and not rethrown.
 */
package com.hl.reader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

public class FileUtils {

	public static File createFile(String path, String fileName) {
		createDir(path);
		File file = null;
		try {
			// An existing file is deleted first, so a successful call leaves an empty file; if
			// creation throws, the File object is still returned.
			file = new File(path + fileName);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	public static void createDir(String dirName) {
		try {
			File file = new File(dirName);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			Log.i("error:", e + "");
		}
	}

	public static void appendLine(String content, String filePath,
			String fileName) {
		createDir(filePath);
		String fileNameWithPath = filePath + fileName;
		String msg = content + "\r\n";
		try {
			File file = new File(fileNameWithPath);
			if (!file.exists()) {
				LogHelper.info("TestFile", "Create the file:" + fileNameWithPath);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			// Mode "rwd" writes content straight to storage on each write; seeking to the current
			// length turns the write into an append, in GBK with a CRLF ending.
			RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
			try {
				randomFile.seek(file.length());
				randomFile.write(msg.getBytes("GBK"));
			} finally {
				randomFile.close();
			}
		} catch (Exception e) {
			LogHelper.info("TestFile", "Error on write File:" + e);
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null&&info.length>0) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean isMobileNetwork(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {  
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null&&info.isConnected()) { 
				// Only the active network's type name is checked, so an active Wi-Fi connection
				// gives false.
				if(info.getTypeName().equalsIgnoreCase("MOBILE")){
					return true;	
				}
				return false;
			}else{
				return false;
			}
		}
	}

	/**
	 * At most two decimals and no trailing zeros: 3.14159 gives "3.14" and 2.0 gives "2".
	 */
	static final DecimalFormat decimalFormat = new DecimalFormat("0.##"); 
}
