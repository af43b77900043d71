/*
 * Handles taps on a book's download button and keeps its progress bar and label in step with
 * download broadcasts. When the SD card is mounted, a tap branches on the button state. State 0
 * asks for confirmation, with a mobile-data warning where that applies, and then sends
 * action_start with the book to DownloadService. Any state other than 0 or 2 asks to confirm and
 * then sends action_cancel. Progress, finish and cancel broadcasts come back through
 * downloadReceiver, which matches them to this book by numeric id. The button's tag holds its
 * current listener, so binding a new one first unregisters the old listener's receiver.
 */
package com.hl.reader.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.hl.reader.AppContext;
import com.hl.reader.R;
import com.hl.reader.bean.BookContents;
import com.hl.reader.service.DownloadService;
import com.hl.reader.ui.dialog.ConfirmDialog;
import com.hl.reader.ui.dialog.listener.ConfirmDialogListener;
import com.hl.reader.ui.widget.DownloadButton;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.SdCardUtils;

/**
 * 下载按钮监听
 */
public class DownloadButtonListener implements View.OnClickListener {
	private final String logTag = getClass().getSimpleName();
	private Context context;
	private DownloadButton button; // 下载按钮
	private BookContents book; // 要下载的小说
	private Handler handler = new DownloadHandler();// 消息处理
	private AppContext appContext;
	/** 目前下载状态  1:未下载 3：暂停 */
	private int state = 1;

	/**
	 * The receiver is registered on the passed context, not the application context, and keeps
	 * receiving broadcasts until it is unregistered on that same context: the next listener bound
	 * to the same button does that.
	 */
	public DownloadButtonListener(Context context, DownloadButton downloadButton, BookContents book) {
		this.button = downloadButton;
		this.book = book;
		this.context = context;
		// The application object must be an AppContext or this cast throws; it is used only for
		// the loading indicator shown before a download starts.
		appContext= (AppContext) this.context.getApplicationContext();
		// 注册Receiver，监控下载进度；按钮上一个监听的Receiver先注销
		if (downloadButton.getTag() instanceof DownloadButtonListener) {
			DownloadButtonListener old = (DownloadButtonListener) downloadButton.getTag();
			// The tag must be read before setTag(this) below. In the other order this listener's
			// own receiver, not yet registered, would be unregistered, and that throws
			// IllegalArgumentException.
			old.context.unregisterReceiver(old.downloadReceiver);
		}
		downloadButton.setTag(this);
		// action_pause and action_network_cancel are registered, but onReceive acts only on
		// update, finish and cancel, so those two arrive and are ignored.
		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction("action_update");
		downloadFilter.addAction("action_finish");
		downloadFilter.addAction("action_pause");
		downloadFilter.addAction("action_cancel");
		downloadFilter.addAction("action_network_cancel");
		context.registerReceiver(downloadReceiver, downloadFilter);
		
		
		// The pop-up ad is set up only when the remote config value for show/app is exactly
		// "reader"; the same test guards each showPopAd call below.
		if(AppConnect.getInstance(context).getConfig("show","app").equals("reader")){ //发广告要选这句代码
			AppConnect.getInstance(this.context).initPopAd(context);
		}
	}

	@Override
	public void onClick(View view) {
		// With no SD card mounted the tap does nothing and shows no message.
		if (SdCardUtils.isMounted()) { // SD卡可用
			if (button.getDownloadState() == 0) { // 点击下载事件
				if (!FileUtils.isNetworkAvailable(context)) { // 没有可用的网络
					Toast.makeText(context, R.string.network_no_setting2, Toast.LENGTH_SHORT).show();
				} else if (FileUtils.isMobileNetwork(context)) { // 是否是移动网络,下载内容可能额外收费
					// The Intent is built now but sent only from onConfirm, so dismissing the
					// dialog starts nothing.
					Intent intent = new Intent(context, DownloadService.class);
					intent.putExtra("book", book);
					intent.setAction("action_start");
					ConfirmDialog confirmDialog = new ConfirmDialog();
					confirmDialog.show(context, R.layout.dialog_confirm, R.string.book_download_info_tips, R.string.book_download_nowifi_download_if, new ConfirmDialogListener() {

						@Override
						public void onCancel() {
						}

						@Override
						public void onConfirm() {// 点击确定后开始下载
							if(AppConnect.getInstance(context).getConfig("show","app").equals("reader")) {
								AppConnect.getInstance(DownloadButtonListener.this.context).showPopAd(DownloadButtonListener.this.context); //按钮动画广告
							}
							// The loading indicator is shown before the service starts; the cancel
							// path below shows none.
							appContext.showLoadingMore(context);
							context.startService(intent);
							
						}
					});
				} else {// 非移动网络
					// Same flow as the mobile branch; only the prompt text differs.
					Intent intent = new Intent(context, DownloadService.class);
					intent.putExtra("book", book);
					intent.setAction("action_start");

					ConfirmDialog confirmDialog = new ConfirmDialog();
					confirmDialog.show(context, R.layout.dialog_confirm, R.string.book_download_info_tips, R.string.book_download_download_if, new ConfirmDialogListener() {

						@Override
						public void onCancel() {
						}

						@Override
						public void onConfirm() {
							if(AppConnect.getInstance(context).getConfig("show","app").equals("reader")) {
								AppConnect.getInstance(DownloadButtonListener.this.context).showPopAd(DownloadButtonListener.this.context); //按钮动画广告
							}
							appContext.showLoadingMore(context);
							context.startService(intent);
						}
					});

				}
			} else if (button.getDownloadState() != 2) { // 取消
				Intent intent = new Intent(context, DownloadService.class);
				intent.putExtra("book", book);
				intent.setAction("action_cancel");

				ConfirmDialog confirmDialog = new ConfirmDialog();
				confirmDialog.show(context, R.layout.dialog_confirm, R.string.book_download_info_tips, R.string.book_download_cacel_if, new ConfirmDialogListener() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onConfirm() {
						if(AppConnect.getInstance(context).getConfig("show","app").equals("reader")) {
							AppConnect.getInstance(DownloadButtonListener.this.context).showPopAd(DownloadButtonListener.this.context); //按钮动画广告
						}
						context.startService(intent);
					}
				});
			}
		}
	}

	// 监听下载情况--广播用
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The book id is read from the position extra and the percent from finished, each 0
			// when absent.
			int book_id = intent.getIntExtra("position", 0);
			int downLoadPercent = intent.getIntExtra("finished", 0);
			if (intent.getAction().equals("action_update")) {
				// Each bound listener's receiver gets every broadcast, so each one compares the id
				// with its own book's string id, parsed to a number: "1024" matches position 1024.
				if (book_id == Integer.valueOf(book.getBook_id())) {
					Log.i(logTag, book_id+"|book_id="+book.getBook_id());
					button.getProgressBar().setProgress(downLoadPercent);
					button.setText(R.string.cancel);
				}
			} else if (intent.getAction().equals("action_finish")) {// 完成下载后的事件
				if (book_id == Integer.valueOf(book.getBook_id())) {
					
					button.getProgressBar().setProgress(100);
					button.setText(R.string.book_download_open);
				}
			} else if (intent.getAction().equals("action_cancel")) {// 取消下载后的事件
				if (book_id == Integer.valueOf(book.getBook_id())) {
					// A cancel fills the bar to 100 just as a finish does, but labels the button
					// retry.
					button.getProgressBar().setProgress(100);
					button.setText(R.string.book_download_retry);
				}
			}
		}
	};
	
	// 下载进度
	private DownloadCallback callback = new DownloadCallback() {

	};
	
	/**
	 * Reacts to what 5 (finished) and what 3 (paused). For pause, arg1*100/arg2 sets the bar: 300
	 * and 1200 give 25.
	 */
	private class DownloadHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:// 下载结束
				button.getProgressBar().setProgress(100);
				button.setText(context.getString(R.string.book_download_open));
				break;
			case 3: // 下载暂停
				state = 3;
				button.getProgressBar().setProgress(msg.arg1* 100 / msg.arg2);
				button.setText(context.getString(R.string.book_download_continue));
				break;
			default:
				break;
			}
		}
	}

}
