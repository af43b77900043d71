/*
 * Shows the locally stored shelf as a grid of book tiles followed by one add tile, and opens a
 * book or starts an import when a tile is tapped. The list is rebuilt from the reader database
 * whenever the handler gets message 1, which initViews sends once on view creation and onResume
 * sends again each time the fragment returns to the front. The adapter, the click listener and
 * loadBooks all share bookList, so a grid position is also an index into that list. onCreateView
 * must set appContext before initViews, because loading, binding and opening all go through it.
 */
package com.hl.reader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap.Config;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.hl.reader.AppContext;
import com.hl.reader.DownloadActivity;
import com.hl.reader.R;
import com.hl.reader.ReadActivity;
import com.hl.reader.adapter.BkInfo;
import com.hl.reader.adapter.SimpleListAdapter;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.LogHelper;
import com.hl.reader.util.SdCardUtils;
import com.hl.reader.util.ViewHolder;
import com.hl.reader.ui.helper.ImportBookHelper;
import com.hl.reader.ui.widget.TitleBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title:LocalBookFragment
 * </p>
 * <p>
 * Description:本地书架
 * </p>
 */
public class LocalBookFragment extends BaseFragment implements OnClickListener {
	// 顶部标题栏
	@ViewInject(R.id.titlebar)
	private TitleBar titleBar;

	// 书籍列表
	@ViewInject(R.id.bkstore_gridview)
	private GridView gridView;

	/**
	 * Backing list for both the grid and the click listener; after loadBooks has run it always
	 * ends with the add tile.
	 */
	private List<BkInfo> bookList = new ArrayList<BkInfo>();

	private Activity activity;
	private AppContext appContext;
	private SimpleListAdapter<BkInfo> adapter;

	/**
	 * Built in initViews before the adapter, since convert passes it to every image load.
	 */
	private DisplayImageOptions imageOptions;

	private View rootView;
	private final String tag = getClass().getSimpleName();

	/**
	 * 更新书籍列表
	 */
	private void loadBooks() {
		// Clearing first keeps a reload from stacking a second copy of every book and a second add
		// tile.
		bookList.clear();

		// A null result is treated like an empty shelf, so the grid then holds only the add tile.
		List<BkInfo> books = appContext.readerDao.loadLocalBooks();
		if (books != null) {
			for (BkInfo bkInfo : books) {
				bookList.add(bkInfo);
			}
		}
		// 加上【添加】小图标
		bookList.add(new BkInfo());
	}

	/**
	 * Message 1 reloads the shelf and pushes it into the adapter; any other code is ignored.
	 * initViews and onResume both refresh by sending this message rather than calling loadBooks
	 * themselves.
	 */
	private Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadBooks();
				adapter.setItems(bookList);
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};

	private void initViews() {
		titleBar.setLeftTitleInfo(R.string.app_local, R.mipmap.drawer,
				R.mipmap.set, this);

		// 图片背景配置
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.bkstore_add_books)
				.showImageForEmptyUri(R.mipmap.bkstore_add_books)
				.showImageOnFail(R.mipmap.frame_book_shop_cover_local).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Config.RGB_565).build();

		adapter = new SimpleListAdapter<BkInfo>(getActivity(), bookList,
				R.layout.item_book_store) {
			@Override
			public void convert(ViewHolder holder, BkInfo bkinfo) {
				// bookId 0 is the add tile, not a book. It shows the image options' placeholder
				// art and no name. A reused cell first drops a local book's background.
				holder.setBackgroundRes(R.id.book_layout, 0);
				if (bkinfo.getBookId() == 0) {
					appContext.imageLoader.displayImage(bkinfo.getIconUrl(),(ImageView) holder.findView(R.id.book_image),imageOptions);
					holder.setTextRes(R.id.book_name, 0);
				} else {
					if (bkinfo.getBookType() == 1)// 本地书籍
					{
						holder.setBackgroundRes(R.id.book_layout,R.mipmap.trans_bg);
						holder.setImageRes(R.id.book_image,R.mipmap.frame_book_shop_cover_local);
					} else {// 在线书籍
						appContext.imageLoader.displayImage(bkinfo.getIconUrl(),(ImageView) holder.findView(R.id.book_image),imageOptions);
					}
					holder.setText(R.id.book_name, bkinfo.getBookName());
				}
			}
		};

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(onItemClickListener);

		// 刷新
		handler.sendEmptyMessage(1);
	}

	/**
	 * Inflated without a parent; appContext comes from the application before initViews, because
	 * the adapter and the refresh both reach the database and image loader through it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_book_local, null);
		ViewUtils.inject(this, rootView);
		activity = getActivity();
		appContext = (AppContext) getActivity().getApplicationContext();

		initViews();
		return rootView;
	}

	/**
	 * Reloads on each resume, so books imported or changed elsewhere show up when the user comes
	 * back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogHelper.info(tag, "onResume");
		// 刷新
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onClick(View v) {
		// Both title bar buttons lead here; the left one needs the host activity's layout to hold
		// the sliding panel, or openPane is called on null.
		switch (v.getId()) {
		case R.id.titlebar_leftbutton:
			// 打开侧滑管理界面
			SlidingPaneLayout slidingPane = (SlidingPaneLayout) activity
					.findViewById(R.id.layout_sliding_panel);
			slidingPane.openPane();
			break;
		case R.id.titlebar_rightbutton:// 下载管理
			Intent mIntent = new Intent(activity, DownloadActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Positions match bookList directly because the adapter was built on the same list; the last
	 * tile is the add tile.
	 */
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LogHelper.info(tag, "position=" + position + "|id=" + id);

			// 判断是否添加
			if (bookList.get(position).getBookId() == 0) {
				// 添加书籍
				ImportBookHelper.getInstance(appContext, activity).startImport();
			} else {
				// The add tile starts an import without this check. Only a real book goes through
				// the storage test, and only bookType 1 opens; other types do nothing on click.
				if (SdCardUtils.isMounted()) {
					if (bookList.get(position).getBookType() == 1)// 本地书籍打开
					{
						// The read time is updated before ReadActivity starts, and the tapped book
						// is passed whole under the extra key bkinfo, so BkInfo must be
						// serializable for the cast to succeed.
						appContext.readerDao.updateReadtime(bookList.get(position).getBookId());
						Intent intent = new Intent(activity, ReadActivity.class);
						intent.putExtra("bkinfo", (Serializable) bookList.get(position));
						startActivity(intent);
					}
				} else {
					// Shown for any real book, whatever its type, when storage is not mounted.
					Toast.makeText(activity, R.string.sdcard_missing,
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	};
}
