/*
 * Turns download broadcasts into updates of the download list. Each recognised action calls the
 * adapter's setDownloadProgress with the book id, a progress value, a button label resource and a
 * state code; unrecognised actions are ignored. Only the two cancel actions also show a toast,
 * with one message for a user cancel and another for a network cancel.
 */
package com.hl.reader.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.hl.reader.R;
import com.hl.reader.adapter.DownloadCardAdapter;

public class DownloadBroadCastReceiver extends BroadcastReceiver {

	private DownloadCardAdapter downloadAdapter;
	private Context context;
	private String logTag;

	/**
	 * Every branch of onReceive writes through this adapter, so it must be non-null.
	 */
	public DownloadBroadCastReceiver(DownloadCardAdapter downloadAdapter) {
		this.downloadAdapter = downloadAdapter;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("action_update")) {
			// The "position" extra carries the book id; a missing one falls back to 0.
			int bookId = intent.getIntExtra("position", 0);
			int finished = intent.getIntExtra("finished", 0);//0~100						
			downloadAdapter.setDownloadProgress(bookId,finished,R.string.cancel,2);
			Log.i(logTag, "finished=" + finished);
		} else if (intent.getAction().equals("action_finish")) {
			int bookId = intent.getIntExtra("position", 0);
			// A finished download is shown as 100 whatever the last update reported.
			downloadAdapter.setDownloadProgress(bookId,100,R.string.book_download_open,5);
		}else if (intent.getAction().equals("action_pause")) {
			int bookId = intent.getIntExtra("position", 0);
			// A pause resets the shown progress to 0 instead of keeping the last value.
			downloadAdapter.setDownloadProgress(bookId,0,R.string.book_download_continue,3);
		}else if (intent.getAction().equals("action_cancel")) {
			int bookId = intent.getIntExtra("position", 0);
			Log.i(logTag, intent.getAction());
			downloadAdapter.setDownloadProgress(bookId, 0,R.string.book_download_retry,6);
			Toast.makeText(context,R.string.book_download_cacel_info, Toast.LENGTH_SHORT).show();
		}else if (intent.getAction().equals("action_network_cancel")) {
			int bookId = intent.getIntExtra("position", 0);
			Log.i(logTag, intent.getAction());
			downloadAdapter.setDownloadProgress(bookId, 0,R.string.book_download_retry,6);
			Toast.makeText(context,R.string.book_download_cacel_net_info, Toast.LENGTH_SHORT).show();
		}
	}
}
