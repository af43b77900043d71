/*
 * Reads the status and byte progress of one Android DownloadManager entry by id, using a cursor
 * filtered to that id and closed in a finally block.
 */
package com.hl.reader.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Method;

public class SystemDownloadQuery {
	public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

	private static boolean reflectionChecked = false;
	private static boolean reflectionEnabled = false;
	private static Method pauseMethod = null;
	private static Method resumeMethod = null;
	private DownloadManager downloadManager;

	public SystemDownloadQuery(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	private int queryIntColumn(long downloadID, String column) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(new long[] { downloadID });
		Cursor cursor = null;
		// Stays -1 when the cursor is null or the id matches no row.
		int status = -1;
		try {
			cursor = downloadManager.query(query);
			if ((cursor != null) && (cursor.moveToFirst()))
				status = cursor.getInt(cursor.getColumnIndex(column));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}

	public int getStatus(long id) {
		return queryIntColumn(id, "status");
	}

	public int[] queryProgress(long downloadID) {
		// Slots are bytes so far, total size and status. An unknown id returns {-1, -1, 0}, and
		// total_size can itself be -1 while the size is unknown.
		int[] progress = new int[] { -1, -1, 0 };
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(new long[] { downloadID });
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// getColumnIndexOrThrow throws IllegalArgumentException if the column is
					// missing, while status uses getColumnIndex.
					progress[0] = cursor.getInt(cursor.getColumnIndexOrThrow("bytes_so_far"));
					progress[1] = cursor.getInt(cursor.getColumnIndexOrThrow("total_size"));
					progress[2] = cursor.getInt(cursor.getColumnIndex("status"));
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return progress;
	}
}
