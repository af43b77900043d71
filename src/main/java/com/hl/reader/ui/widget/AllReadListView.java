/*
 * Pull-to-refresh list of online books that fetches pages of a category through BookFetcher and
 * opens a book's preview activity on tap. loadIfNeeded triggers setUp, which installs the adapter
 * and listeners and requests the current page. Pull-down and pull-up go through requestPage, which
 * moves the page counter. Every response, success or failure, arrives as a message on handler,
 * which updates books and the adapter or rolls the page back. The category and host must be set
 * before loading, because without them buildUrl returns an empty string and each request ends in
 * the failure message.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.AppContext;
import com.hl.reader.BookOnlineReaderPreActivity;
import com.hl.reader.R;
import com.hl.reader.adapter.ReaderBookAdapter;
import com.hl.reader.bean.BookContents;
import com.hl.reader.network.BookFetcher;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class AllReadListView extends PullToRefreshListView {

	private final String tag = getClass().getSimpleName();

	private Context context;
	public ReaderBookAdapter adapter;
	private BookFetcher loader;
	/**
	 * This is the page most recently requested; it can run ahead of shownPage until a response
	 * arrives.
	 */
	private int page = 1;
	/** The last page that arrived. */
	private int shownPage = 1;
	private String comId;
	/**
	 * Set once setUp has run, so later loadIfNeeded calls skip reloading while the device is
	 * online.
	 */
	private boolean loaded = false;
	private AppContext appContext;
	private Resources resources;
	private List<BookContents> books = new ArrayList<BookContents>();
	/**
	 * Every message dismisses the loading dialog first. 2000 appends the page to books, which page 1
	 * replaces; a null or empty page leaves the list as it is. 4000 goes back to the last page that
	 * arrived and shows a toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			appContext.dismissDialog();
			switch (msg.what) {
			case 2000: // book list loaded
				// This is an unchecked cast, so the loader must put a List of BookContents, or
				// null, in msg.obj for message 2000.
				List<BookContents> result = (List<BookContents>) msg.obj;
				if (result != null && result.size() > 0) {
					if (page == 1) books.clear();
					shownPage = page;
					books.addAll(result);
					adapter.setItems(books);
					adapter.notifyDataSetChanged();
				}
				break;
			case 4000: // request failed
				page = shownPage;
				Toast.makeText(context, R.string.bad_request,
						Toast.LENGTH_SHORT).show();
				break;
				
			}
		};
	};

	private String category;
	private String requestUrlHost;

	public AllReadListView(Context context) {
		super(context);
		this.context = context;
		resources = getResources();
		// Field initializers run before the rest of the constructor body, so handler already
		// exists when it is handed to the loader.
		loader = new BookFetcher(this.context, handler);
		appContext = (AppContext) this.context.getApplicationContext();
	}

	public AllReadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resources = getResources();
		loader = new BookFetcher(this.context, handler);
		appContext = (AppContext) this.context.getApplicationContext();
	}

	public AllReadListView(Context context, Mode mode) {
		super(context, mode);
		this.context = context;
		resources = getResources();
		loader = new BookFetcher(this.context, handler);
		appContext = (AppContext) this.context.getApplicationContext();
	}

	public AllReadListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
		this.context = context;
		resources = getResources();
		loader = new BookFetcher(this.context, handler);
		appContext = (AppContext) this.context.getApplicationContext();
	}

	public void setCls(String cls) {
		this.category = cls;
	}

	public void setComid(String comid) {
		this.comId = comid;
	}

	public void setRequestUrlHost(String url) {
		this.requestUrlHost = url;
	}

	/**
	 * Refresh restarts at page 1, whose rows replace books when they arrive, and load-more increments
	 * page before the URL is built. When offline or when no URL can be built, the refresh view is
	 * finished and 4000 is sent so the user gets a toast.
	 */
	private void requestPage(boolean refresh, int sort,
			final PullToRefreshBase<ListView> refreshView) {
		if (FileUtils.isNetworkAvailable(context)) {
			if (refresh) {
				page = 1;
			} else {
				page++;
			}
			String url = buildUrl(page);
			if (!TextUtils.isEmpty(url)) {
				// The refresh view goes to the loader together with the URL.
				loader.loadBookList(url, refreshView);
			}else{
				refreshView.onRefreshComplete();
				handler.sendEmptyMessage(4000);
			}
		}else{
			refreshView.onRefreshComplete();
			handler.sendEmptyMessage(4000);
		}
	}

	/**
	 * Both category and host must be non-empty, or the empty string is returned. For example, with
	 * host "h/" and category "c", page 1 gives "h/" and page 3 gives "h/c_3.html". The suffix
	 * reads the field page, which every caller passes as the argument.
	 */
	private String buildUrl(int page) {
		String requestUrl = "";
		if(TextUtils.isEmpty(category) || TextUtils.isEmpty(requestUrlHost)){
			return requestUrl;
		}else{
			if(page<2){
				requestUrl = requestUrlHost;
			}else{
				requestUrl = requestUrlHost+category+"_"+this.page+".html";
			}
		}
		return requestUrl;
	}

	/**
	 * Each call builds a new adapter and re-registers both listeners before the initial load. It
	 * does not check the network itself.
	 */
	private void setUp() {

		LogHelper.info(tag, "init");
		adapter = new ReaderBookAdapter(context);

		// BOTH enables pull-down, which refreshes, and pull-up, which loads more.
		setMode(Mode.BOTH);
		
		setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestPage(true, 0, refreshView);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestPage(false, 0, refreshView);
			}
		});

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                Intent intent = new Intent(getContext(), BookOnlineReaderPreActivity.class);
                // The position includes the list's refresh header row, so position minus one
                // indexes books. A tap on row 1 opens books.get(0).
                intent.putExtra("bookName", books.get(position-1).getBook_name());
                intent.putExtra("bookId", books.get(position-1).getBook_id());
                intent.putExtra("preUrl", books.get(position-1).getBook_pre_url());
                intent.putExtra("displayUrl", books.get(position-1).getBook_display_url());
                getContext().startActivity(intent);
			}
		});
		setAdapter(adapter);
		// The loading dialog stays up until handler receives either message 2000 or 4000.
		appContext.showLoading(context, R.string.loading_more);
		books.clear();
		String url = buildUrl(page);
		if (!TextUtils.isEmpty(url)) {
			// The initial load passes no refresh view, since no pull gesture is in progress.
			loader.loadBookList(url, null);
		} else {
			handler.sendEmptyMessage(4000);
		}

	}

	/**
	 * While offline, loaded is reset, so every call runs setUp again. Once online, the first call
	 * loads and later calls do nothing.
	 */
	public void loadIfNeeded() {
		if (!FileUtils.isNetworkAvailable(context))
			loaded = false;
		if (!loaded) {
			setUp();
			loaded = true;
		}
	}


}
