package com.hl.reader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.hl.reader.AppContext;
import com.hl.reader.bean.BookContents;
import com.hl.reader.download.DownloadDao;
import com.hl.reader.download.MultiThreadDownloader;
import com.hl.reader.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Downloads books to StoragePaths.downloadDir as "<book name>.txt".
 * <p>
 * "action_start" with the "book" extra (BookContents) starts a download, "action_cancel" with the
 * same extra cancels it. Progress goes out as broadcasts carrying the book id in "position":
 * "action_update" (with the percent in "finished"), "action_finish", "action_pause",
 * "action_cancel" and "action_network_cancel".
 */
public class DownloadService extends Service {
	private final String logTag = getClass().getSimpleName();

	public static final String ACTION_START = "action_start";
	public static final String ACTION_CANCEL = "action_cancel";
	public static final String ACTION_UPDATE = "action_update";
	public static final String ACTION_FINISH = "action_finish";
	public static final String ACTION_PAUSE = "action_pause";
	public static final String ACTION_NETWORK_CANCEL = "action_network_cancel";

	/** The connect and read timeout of the size request, in milliseconds. */
	private static final int SIZE_TIMEOUT = 10 * 1000;

	// All the state below is touched on the main thread only.
	/** Running downloaders by book id. */
	private Map<Integer, MultiThreadDownloader> downloaders = new HashMap<Integer, MultiThreadDownloader>();
	/** Books whose size is still being fetched. */
	private Set<Integer> starting = new HashSet<Integer>();
	/** Books cancelled while their size was being fetched. */
	private Set<Integer> cancelledEarly = new HashSet<Integer>();
	/** Books whose loading dialog closes at their first report. */
	private Set<Integer> awaitingReport = new HashSet<Integer>();
	private int lastStartId;

	/**
	 * Receives the downloaders' messages: arg2 is the book id, and for what 2 arg1 is the
	 * percent.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int bookId = msg.arg2;
			switch (msg.what) {
			case 2: // 下载中
				sendDownloadBroadcast(ACTION_UPDATE, bookId, msg.arg1);
				break;
			case 3: // 暂停
				sendDownloadBroadcast(ACTION_PAUSE, bookId, 0);
				break;
			case 5: // 完成
				sendDownloadBroadcast(ACTION_FINISH, bookId, 100);
				downloaders.remove(bookId);
				break;
			case 6: // 取消
				sendDownloadBroadcast(ACTION_CANCEL, bookId, 0);
				downloaders.remove(bookId);
				break;
			case 274: // 网络异常
				sendDownloadBroadcast(ACTION_NETWORK_CANCEL, bookId, 0);
				downloaders.remove(bookId);
				break;
			default:
				return;
			}
			reported(bookId);
			stopIfIdle();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String action = intent == null ? null : intent.getAction();
		BookContents book = intent == null ? null : (BookContents) intent.getSerializableExtra("book");
		if (action == null || book == null) {
			stopIfIdle();
			return START_NOT_STICKY;
		}
		int bookId;
		try {
			// The downloader and the receivers all treat the book id as a number.
			bookId = Integer.parseInt(book.getBook_id());
		} catch (NumberFormatException e) {
			Log.e(logTag, "book id is not a number: " + book.getBook_id());
			dismissLoading();
			stopIfIdle();
			return START_NOT_STICKY;
		}
		if (ACTION_START.equals(action)) {
			startDownload(book, bookId);
		} else if (ACTION_CANCEL.equals(action)) {
			cancelDownload(book, bookId);
		} else {
			stopIfIdle();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Reads the size on a worker thread, then starts a one-thread downloader on the main thread.
	 */
	private void startDownload(final BookContents book, final int bookId) {
		if (downloaders.containsKey(bookId) || starting.contains(bookId)) {
			// Already downloading; its progress keeps coming.
			dismissLoading();
			return;
		}
		starting.add(bookId);
		awaitingReport.add(bookId);
		final String url = book.getBook_download_url();
		new Thread() {
			@Override
			public void run() {
				final int size = fetchContentLength(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onSizeFetched(book, bookId, size);
					}
				});
			}
		}.start();
	}

	private void onSizeFetched(BookContents book, int bookId, int size) {
		starting.remove(bookId);
		if (cancelledEarly.remove(bookId)) {
			sendDownloadBroadcast(ACTION_CANCEL, bookId, 0);
		} else if (size <= 0) {
			// No answer or no Content-Length: the downloader cannot size its file.
			Log.w(logTag, "no size for " + book.getBook_download_url());
			sendDownloadBroadcast(ACTION_NETWORK_CANCEL, bookId, 0);
		} else {
			new File(StoragePaths.downloadDir).mkdirs();
			MultiThreadDownloader downloader = new MultiThreadDownloader(book.getBook_download_url(),
					book.getBook_id(), book.getBook_name(), StoragePaths.downloadDir + "/", 1,
					getApplicationContext(), handler, size);
			downloaders.put(bookId, downloader);
			downloader.start2();
			return;
		}
		reported(bookId);
		stopIfIdle();
	}

	private void cancelDownload(BookContents book, int bookId) {
		MultiThreadDownloader downloader = downloaders.get(bookId);
		if (downloader != null) {
			// The download thread sees this on its next read and reports 6.
			downloader.cancel();
			return;
		}
		if (starting.contains(bookId)) {
			cancelledEarly.add(bookId);
			return;
		}
		// Nothing running for this book, e.g. rows left by an earlier run: drop them and
		// report the cancel so the button resets.
		if (book.getBook_download_url() != null) {
			DownloadDao dao = new DownloadDao(getApplicationContext());
			dao.deleteByUrl(book.getBook_download_url());
			dao.close();
		}
		sendDownloadBroadcast(ACTION_CANCEL, bookId, 0);
		stopIfIdle();
	}

	/**
	 * The Content-Length of url, or -1 if the request fails or the server does not send it.
	 */
	private int fetchContentLength(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(SIZE_TIMEOUT);
			conn.setReadTimeout(SIZE_TIMEOUT);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return -1;
			}
			return conn.getContentLength();
		} catch (IOException e) {
			Log.e(logTag, "size request failed: " + url, e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void sendDownloadBroadcast(String action, int bookId, int percent) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("position", bookId);
		intent.putExtra("finished", percent);
		sendBroadcast(intent);
	}

	/** Closes the loading dialog the confirm opened, at the first report for that book. */
	private void reported(int bookId) {
		if (awaitingReport.remove(bookId)) {
			dismissLoading();
		}
	}

	private void dismissLoading() {
		try {
			((AppContext) getApplicationContext()).dismissDialog();
		} catch (IllegalArgumentException e) {
			// The dialog's activity is already gone.
			Log.w(logTag, "loading dialog already detached", e);
		}
	}

	private void stopIfIdle() {
		if (downloaders.isEmpty() && starting.isEmpty()) {
			stopSelf(lastStartId);
		}
	}
}
