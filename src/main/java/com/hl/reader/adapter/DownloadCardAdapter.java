/*
 * Shows a card per book with its name, description, icon and a download button bound to a
 * DownloadController. Card views are cached per list position. The first button for each book id
 * is also recorded in a second map, so the message handler can update that button's progress bar
 * and label by book id. The icon is loaded only while the network is available.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hl.reader.AppContext;
import com.hl.reader.R;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.DownloadProgress;
import com.hl.reader.download.DownloadController;
import com.hl.reader.ui.widget.DownloadButton;
import com.hl.reader.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * download 列表 adapter
 *
 */
public class DownloadCardAdapter extends BaseBookAdapter{


	//缓存 list 中的item view
	private Map<Integer, View> views = new HashMap<Integer, View>();
	//下载button map
	private Map<Integer, DownloadButton> buttons = new HashMap<Integer,DownloadButton>();

	private int selectedIndex = 0;

	private DownloadProgress downloadProgress;

	private final String className = this.getClass().getName();

	private DownloadController downloader;

	AppContext appContext;

	public DownloadCardAdapter(Context context) {
		super(context);
		appContext = (AppContext)context.getApplicationContext();
		downloader = new DownloadController(context);
	}

	public void setSelectedIndex(int index){
		this.selectedIndex = index;
	}

	/**
	 * 设置下载进度
	 */
	public void setDownloadProgress(int bookId,int progress,int text,int state){
		// Keeps only the latest update, built in the order text, progress, book id, and then asks
		// the list to redraw.
		downloadProgress = new DownloadProgress(text, progress, bookId);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookContents item = (BookContents)getItem(position);
		// The book id string must parse as an int, or NumberFormatException ends the call; this
		// int is the key into the buttons map.
		int bookId = Integer.parseInt(item.getBook_id());
		DownloadCardHolder holder;
		if (views.get(position)==null){
			holder = new DownloadCardHolder();
			convertView = this.inflater.inflate(R.layout.layout_cardview_grid_card_item, null);
			holder.icon = (ImageView)convertView.findViewById(R.id.fragment_limit_card_item_icon);
			holder.name = (TextView)convertView.findViewById(R.id.fragment_limit_card_item_name);
			holder.desc = (TextView)convertView.findViewById(R.id.fragment_limit_card_item_desc);
			holder.downloadButton = (DownloadButton)convertView.findViewById(R.id.fragment_limit_card_item_downloadbutton);
			convertView.setTag(holder);
			views.put(position, convertView);
		}else{
			holder = (DownloadCardHolder)views.get(position).getTag();
		}

		holder.name.setText(item.getBook_name());
		holder.desc.setText(item.getDesc());
 		
		if (FileUtils.isNetworkAvailable(context)){
			appContext.imageLoader.displayImage(item.getIcon_url(), holder.icon);
		}
		

		DownloadButton button = holder.downloadButton;
		// Only the first button seen for a book id is kept, so later positions that show the same
		// book leave the mapping unchanged.
		if (buttons.get(bookId)==null){
			buttons.put(bookId, button);
		}

		downloader.bindButton(button, item);


		return views.get(position);
	}

	class DownloadCardHolder{
		public DownloadButton downloadButton;
		public ImageView icon;
		public TextView desc;
		public TextView name;
	}

	/**
	 * Looks up the button by the message's book id. Codes 2 and 5 set progress and text, and 2
	 * also redraws the list. Codes 3 and 6 set only the text, and other codes are ignored. A book
	 * id with no card shown yet has no entry in the map.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
				DownloadProgress info = (DownloadProgress) msg.obj;
				// msg.what 为下载状态码
				switch (msg.what) {
				case 2:
					buttons.get(info.getBookId()).getProgressBar().setProgress(info.getProgress());
					buttons.get(info.getBookId()).setText(info.getText());
					DownloadCardAdapter.this.notifyDataSetChanged();
					break;
				case 3:
					buttons.get(info.getBookId()).setText(info.getText());
					break;
				case 5:
					buttons.get(info.getBookId()).getProgressBar().setProgress(info.getProgress());
					buttons.get(info.getBookId()).setText(info.getText());
					break;
				case 6:
					buttons.get(info.getBookId()).setText(info.getText());
					break;
				default:
					break;
				}
				
		}
	};
}
