/*
 * Runs book downloads in the background and relays their progress as broadcasts. A start request
 * first asks the server for the file size on a new thread, then switches to the main looper to
 * build a MultiThreadDownloader, register it under the book id and start it; a cancel request
 * removes that entry and cancels it. The downloader reports through the shared handler, which maps
 * each message code to a broadcast action and drops any other code. The map of running downloaders
 * is only touched on the main thread.
 */
package com.hl.reader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.hl.reader.AppContext;
import com.hl.reader.bean.BookContents;
import com.hl.reader.download.MultiThreadDownloader;
import com.hl.reader.util.StoragePaths;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads books to StoragePaths.downloadDir as "<book name>.txt" with MultiThreadDownloader.
 * "action_start" with the "book" extra starts a download, "action_cancel" cancels it. The
 * downloader's messages go out as the broadcasts that DownloadButtonListener listens to, with the
 * book id in "position" and the percent in "finished".
 */
public class DownloadService extends Service {
	/** Running downloaders by book id. */
	private Map<String, MultiThreadDownloader> downloaders = new HashMap<String, MultiThreadDownloader>();

	/**
	 * arg2 is the book id; for what 2, arg1 is the percent. The first report closes the loading
	 * dialog that the confirm opened.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Codes other than 2, 3, 5, 6 and 274 return before the dialog call, so they neither
			// close the loading dialog nor broadcast anything.
			String action;
			switch (msg.what) {
			case 2: // 下载中
				action = "action_update";
				break;
			case 3: // 暂停
				action = "action_pause";
				break;
			case 5: // 完成
				action = "action_finish";
				break;
			case 6: // 取消
				action = "action_cancel";
				break;
			case 274: // 网络异常
				action = "action_network_cancel";
				break;
			default:
				return;
			}
			((AppContext) getApplicationContext()).dismissDialog();
			Intent intent = new Intent(action);
			// Both extras are sent for every action, so receivers of codes other than 2 get
			// whatever arg1 the downloader set.
			intent.putExtra("position", msg.arg2);
			intent.putExtra("finished", msg.arg1);
			sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: nothing binds to it, and every request arrives through
		// onStartCommand.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Read before the action check because both branches use it.
		final BookContents book = (BookContents) intent.getSerializableExtra("book");
		if ("action_start".equals(intent.getAction())) {
			// The size comes from the response's Content-Length, off the main thread.
			new Thread() {
				@Override
				public void run() {
					final int size = contentLength(book.getBook_download_url());
					// The downloader is built and registered back on the main looper, so the map
					// is never written from this worker thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							MultiThreadDownloader downloader = new MultiThreadDownloader(book.getBook_download_url(),
									book.getBook_id(), book.getBook_name(), StoragePaths.downloadDir + "/", 1,
									DownloadService.this, handler, size);
							// Keyed by the same String id that the cancel branch looks up.
							downloaders.put(book.getBook_id(), downloader);
							downloader.start();
						}
					});
				}
			}.start();
		} else if ("action_cancel".equals(intent.getAction()) && downloaders.containsKey(book.getBook_id())) {
			// The download thread sees this on its next read and reports 6.
			downloaders.remove(book.getBook_id()).cancel();
		}
		// With START_NOT_STICKY the system does not restart a killed service with a null intent,
		// which the unchecked intent.getAction() calls above would not survive.
		return START_NOT_STICKY;
	}

	/** -1 when the request fails; the download thread then reports the failure. */
	private static int contentLength(String url) {
		try {
			// getContentLength sends the request and reads the header; it also returns -1 when the
			// server sends no Content-Length.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int size = conn.getContentLength();
			// Only the length is needed, so the connection is closed without reading the body.
			conn.disconnect();
			return size;
		} catch (IOException e) {
			return -1;
		}
	}
}
