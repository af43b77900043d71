/*
 * Builds one row per book for a ranking list: the icon, name, click count, size and latest
 * article, plus a download button bound to a DownloadController. Row views are cached by position
 * in a map instead of being recycled, so each position keeps its own inflated view. After binding,
 * the download folder is scanned for a finished file with the book's name. If one is found, the
 * button shows a full bar and the open label.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hl.reader.AppContext;
import com.hl.reader.R;
import com.hl.reader.bean.BookContents;
import com.hl.reader.download.DownloadController;
import com.hl.reader.ui.widget.DownloadButton;
import com.hl.reader.util.StoragePaths;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 排名filter 书籍信息列表adapter
 *
 */
public class BookListAdapter extends BaseBookAdapter{

	private final String tag = this.getClass().getSimpleName();

	/**
	 * Row view for each list position, filled on first request and reused for that position from
	 * then on; the convertView passed in is not reused.
	 */
	private Map<Integer, View> views = new HashMap<Integer, View>();

	private DownloadController downloader;

	AppContext appContext;
	
	public BookListAdapter(Context context) {
		super(context);
		appContext = (AppContext)context.getApplicationContext();
		downloader = new DownloadController(context);
	}

	/**
	 * 0: 未下载, 1: 下载中(.tmp), 2: 已下载(.txt)
	 */
	private int checkDownloadStatus(String title){
		// Returns on the first matching file in listing order: for a title X, finding X.tmp gives
		// 1 and X.txt gives 2. With no directory or no match, the result is 0.
		File downloadDir = new File(StoragePaths.downloadDir);
		if (downloadDir.exists()){
			File[] files = downloadDir.listFiles();
			for(int i=0;i<files.length;i++){
				if (files[i].isFile()){
					if (files[i].getName().equals(title+".tmp")){
						return 1;
					}
					if (files[i].getName().equals(title+".txt")){
						return 2;
					}
				}
			}
		}

		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookListHolder holder;

		if (views.get(position)==null){
			holder = new BookListHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.layou_listpage_adapter, null);
			views.put(position, convertView);
			holder.icon = (ImageView)convertView.findViewById(R.id.adapter_icon);
			holder.title = (TextView)convertView.findViewById(R.id.adapter_title);
			holder.downloadCount = (TextView)convertView.findViewById(R.id.adapter_down_count);
			holder.size = (TextView)convertView.findViewById(R.id.adapter_size);
			holder.desc = (TextView)convertView.findViewById(R.id.adapter_desc);
			holder.downloadButton = (DownloadButton)convertView.findViewById(R.id.adapter_down_btn);
			convertView.setTag(holder);
		}else{
			holder = (BookListHolder)views.get(position).getTag();
		}

		BookContents book = (BookContents)getItem(position);

		appContext.imageLoader.displayImage(book.getIcon_url(), holder.icon);
		holder.title.setText(book.getBook_name());
		holder.downloadCount.setText(book.getTotal_click());
		holder.desc.setText(book.getUpdate_article());
		holder.size.setText(book.getSize());

		// Binding comes first, so the open label set below overrides the state the controller gave
		// the button.
		downloader.bindButton(holder.downloadButton, book);
		
		//如果已下载，可以直接点击进入阅读
		if (checkDownloadStatus(book.getBook_name())==2){
			Log.i(tag, "id="+book.getBook_id()+"|name="+book.getBook_name());
			holder.downloadButton.getProgressBar().setProgress(100);
			holder.downloadButton.setText(context.getString(R.string.book_download_open));
		}
		return views.get(position);
	}

	class BookListHolder{
		ImageView icon;
		TextView title;
		TextView downloadCount;
		TextView size;
		TextView desc;
		DownloadButton downloadButton;
	}

}
