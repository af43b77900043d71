/*
 * Shows the reading history as a list stretched to its full height. A tap reopens a book, a long
 * press deletes one entry, and a button clears them all. History is read from appContext.readerDao
 * by loadTask, which is posted to handler. Deletes run on a new thread and then send message 2,
 * which dismisses the progress dialog and reloads the list half a second later. initViews posts
 * loadTask before onCreateView sets appContext; this works only because the posted task runs after
 * onCreateView returns on the main thread.
 */
package com.hl.reader.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hl.reader.AppContext;
import com.hl.reader.BookOnlineReaderPreActivity;
import com.hl.reader.R;
import com.hl.reader.adapter.RecommendSearchAdapter;
import com.hl.reader.bean.BookOnlineDetail;
import com.hl.reader.ui.dialog.ConfirmDialog;
import com.hl.reader.ui.dialog.listener.ConfirmDialogListener;
import com.hl.reader.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class BookLocalFragment extends Fragment  {
	private LinearLayout titleContainer;
	
	private RecommendSearchAdapter historyAdapter;
	private RecommendSearchAdapter.RecommendActionListener historyListener;
	private TextView historyHeader;
	private ListView historyListView;
	private TextView clearButton;
	
	private AppContext appContext;
	private final String tag = this.getClass().getSimpleName();
	
	private Dialog progressDialog;
	/**
	 * Message 1 carries a non-empty history list to show, and message 2 marks a finished delete or
	 * clear.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				List<BookOnlineDetail> details = (List<BookOnlineDetail>)msg.obj;
				historyAdapter.setItems(details);
				historyAdapter.notifyDataSetChanged();
				measureListViewHeight(historyListView);
			}
			if(msg.what == 2){
				// The reload after a delete only happens when a progress dialog was shown, which
				// both delete paths do before starting their thread.
				if(progressDialog != null){
					progressDialog.dismiss();
					// Waits 500 ms after the dialog closes before reading the history again.
					handler.postDelayed(loadTask, 500);
				}
			}
		}
	};
	
	/**
	 * Runs through handler, not on a worker thread. A null or empty result clears the adapter
	 * directly and re-measures the list height. Only a non-empty result goes through message 1,
	 * which also re-measures it.
	 */
	Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			List<BookOnlineDetail> details = appContext.readerDao.loadArticleHistory();
			if(details != null && details.size() > 0){
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = details;
				handler.sendMessage(msg);
			}else{
				historyAdapter.setItems(new ArrayList<BookOnlineDetail>());
				historyAdapter.notifyDataSetChanged();
				measureListViewHeight(historyListView);
			}
		}
	};
	
	private void initViews(View view) {
		historyHeader = (TextView) view.findViewById(R.id.history_header);
		clearButton = (TextView) view.findViewById(R.id.btn_clear);
		historyListView = (ListView) view.findViewById(R.id.history_listview);
		historyHeader.setText("浏览记录");
		clearButton.setText("清空浏览记录");

		this.historyListener = new RecommendSearchAdapter.RecommendActionListener() {

			@Override
			public void onItemLongClick(final BookOnlineDetail detail) {
				new ConfirmDialog().show(getActivity(), R.layout.dialog_clear_history, R.string.clear_history_one, new ConfirmDialogListener() {
					
					@Override
					public void onConfirm() {
						// Kept in a field so that message 2, handled later on the main thread, can
						// dismiss it.
						progressDialog = new ConfirmDialog().createLoadingDialog(getActivity(), R.string.clearing);
						progressDialog.show();
						// The delete runs off the main thread and never touches views; it only
						// reports back through message 2.
						new Thread(){
							@Override
							public void run() {
								// Removes the entry by its book name, not by its book id.
								appContext.readerDao.deleteArticleHistory(detail.getBookName());
								handler.sendEmptyMessage(2);
							};
						}.start();
						
					}
					
					@Override
					public void onCancel() {
						
					}
				});
			}

			@Override
			public void onItemClick(BookOnlineDetail detail) {
				// Passes the entry's ids and URLs plus its saved position to the reader start
				// page.
				Intent it = new Intent(BookLocalFragment.this.getActivity(), BookOnlineReaderPreActivity.class);
				it.putExtra("bookName", detail.getBookName());
				it.putExtra("bookId", detail.getBookId());
				it.putExtra("preUrl", detail.getPreUrl());
				it.putExtra("displayUrl", detail.getDisplayUrl());
				// A chapter of a book's www index page reopens that page, as the detail page does.
				it.putExtra("wenxuemi", detail.getPreUrl().startsWith("http://www.wenxuemi.com"));
				LogHelper.info(tag, "position="+detail.getPosition());
				it.putExtra("position", detail.getPosition());
				BookLocalFragment.this.startActivity(it);
			}

		};
		
		// The adapter must be set before loadTask runs, because both the handler and
		// measureListViewHeight read it.
		this.historyAdapter = new RecommendSearchAdapter(this.getActivity(), this.historyListener);
		this.historyListView.setAdapter(this.historyAdapter);
		handler.post(loadTask);
		
		this.clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes 0 as the message, unlike the single-entry dialog, which passes
				// clear_history_one.
				new ConfirmDialog().show(getActivity(), R.layout.dialog_clear_history, 0, new ConfirmDialogListener() {
					@Override
					public void onConfirm() {
						progressDialog = new ConfirmDialog().createLoadingDialog(getActivity(), R.string.loading_more);
						progressDialog.show();
						new Thread(){
							@Override
							public void run() {
								appContext.readerDao.clearArticleHistory();
								handler.sendEmptyMessage(2);
							};
						}.start();
						
					}
					
					@Override
					public void onCancel() {
						
					}
				});
			}
		});
		
	}
	
	/*
	 * 计算ListView的高度
	 */
	public static void measureListViewHeight(ListView listView){
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// With no adapter the height is left as it was.
		if (listAdapter == null) {
			return;
		}

		// Sets the height so every row shows at once. For example, 3 rows of 60px with a 2px
		// divider give 180 + 2 * 2 = 184px. An empty list gets 0.
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {// listAdapter.getCount()返回数据项的数目
			// A null convertView makes the adapter build a fresh view for each row. measure(0, 0)
			// uses an UNSPECIFIED spec, so each row reports its natural height.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_searchpage, container, false);
		titleContainer = (LinearLayout) view.findViewById(R.id.base_container_title);
		// The search page layout is reused here, so its title area is hidden.
		titleContainer.setVisibility(View.GONE);
		initViews(view);
		appContext = (AppContext) getActivity().getApplicationContext();
		return view;
	}
	
	
}
