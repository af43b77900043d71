package com.hl.reader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.extend.SlideWall;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.adapter.BookListAdapter;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.BookMoreTabs;
import com.hl.reader.ui.activity.BaseActivity;
import com.hl.reader.util.ItemHolder;
import com.hl.reader.util.StoragePaths;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ListActivity extends BaseActivity {

	private final String tag = getClass().getSimpleName();
	
	AppContext appContext;
	PullToRefreshListView listView;
	BookListAdapter adapter;
	
	ImageView backImage;
	TextView titleView;
	
	BookMoreTabs moreTabs;
	
	/**
	 * URL of the first page of this book list, taken from the selected tab.
	 */
	String actionUrl;
	
	/**
	 * The page count of this book list; defaultPages is used when the tab gives none.
	 */
	int totalPages;
	String cardName;
	
	/**
	 * The page No where to load.
	 */
	int currentPage = 1;
	int defaultPages = 300;
	
	/**
	 * The books that were newly added by the last parsed page.
	 */
	List<BookContents> newBooks;
	
	private Handler handler = new Handler();
	/**
	 * Only books already stored are updated; new books are never inserted here. The
	 * task reads newBooks when it runs, not when it was posted.
	 */
	Runnable saveBooksTask = new Runnable() {
		
		@Override
		public void run() {
			for(BookContents book : newBooks) {
				if(!appContext.readerDao.isNewBookId(book.getBook_id())) {
					// The book is already saved, so its record is updated.
					appContext.readerDao.updateBookDetail(book);
				}
			}
		}
	};
	
	/**
	 * All books loaded so far.
	 */
	List<BookContents> bookList;
	
	/**
	 * Cuts the GB2312 page between marker strings, so any missing marker throws; the exception is
	 * printed and a toast says the list is incomplete. Rows parsed before the failure stay in
	 * bookList, and no save task is posted.
	 */
	private void parseBookList(byte[] responseBody) {
		try {
			newBooks = new ArrayList<BookContents>();
			String allStr = new String(responseBody, "GB2312");
			String pagStr = allStr.substring(allStr.indexOf("pages"));
			pagStr = pagStr.substring(0, pagStr.indexOf("</em>"));
			
			String bookStr = allStr.substring(allStr.indexOf("caption"));
			bookStr = bookStr.substring(0, bookStr.indexOf("</table>"));
			String[] books = bookStr.split("</tr>");
			// The category is the text after the caption's first 8 characters, up to the next
			// closing tag. When it has a dash past index 0, everything up to 2 characters after
			// the dash is dropped, so "A - B" becomes "B".
			String typeStr = bookStr.substring(8, bookStr.indexOf("</")).trim();
			if(typeStr.indexOf("-") > 0) {
				typeStr = typeStr.substring(typeStr.indexOf("-") + 2);
			}
			
			if(books.length > 1) {
				for (int i = 1, len = books.length - 1; i < len; i++) {
					// books[0] is the caption, and the last item is what follows the final row.
					BookContents single = new BookContents();
					// Starts 6 characters after "href", past the href=" text, and keeps ".htm".
					// The download url, id, pre url and icon url below are all derived from it, so
					// it must be set first.
					single.setBook_display_url(books[i].substring(books[i].indexOf("href") + 6, books[i].indexOf(".htm") + 4));
					single.setBook_download_url(appContext.homePageLoader.getDownloadUrl(single.getBook_display_url()));
					single.setBook_id(appContext.homePageLoader.extractBookId(single.getBook_display_url()));
					single.setBook_pre_url(appContext.homePageLoader.getPreUrl(single.getBook_display_url()));
					single.setIcon_url(appContext.homePageLoader.getIconUrl(single.getBook_display_url()));
					single.setBook_type(typeStr);
					
					String update_time = books[i].substring(books[i].indexOf("center"));
					update_time = update_time.substring(8, update_time.indexOf("</td>")).trim();
					single.setUpdate_time(update_time);
					
					single.setBook_name(books[i].substring(books[i].indexOf(".htm") + 6, books[i].indexOf("</a>")));
					
					single.setUpdate_article(books[i].substring(books[i].indexOf("_blank")).substring(8, books[i].substring(books[i].indexOf("_blank")).indexOf("</a>")));
					
					String str = books[i].substring(books[i].indexOf("href")).substring(books[i].substring(books[i].indexOf("href")).indexOf("odd"));
					single.setBook_author(str.substring(5, str.indexOf("</td>")));
					
					str = str.substring(str.indexOf("even") + 6);
					single.setSize(str.substring(0, str.indexOf("</td>")));
					
					// Books already in bookList are skipped, so reloading a page adds nothing
					// twice; this depends on how BookContents defines equality.
					if(!bookList.contains(single)) {
						bookList.add(single);
						newBooks.add(single);
					}
				}
				// Posted after every parsed page, even when no row was new.
				handler.post(saveBooksTask);
			}
		} catch( Exception e ) {
			e.printStackTrace();
			Toast.makeText(this, "网络不畅通，未能完全显示", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initView() {
		// The mini ad is shown only when the online configuration asks for it
		if(AppConnect.getInstance(this).getConfig("show", "app").equals("reader")) {
			AppConnect.getInstance(this).setAdForeColor(Color.BLACK);
			LinearLayout miniLayout = (LinearLayout)findViewById(R.id.miniAdLinearLayout);
			AppConnect.getInstance(this).showMiniAd(this, miniLayout, 10);
		}
		
		// A non-empty online content_reg value replaces StoragePaths.htmlSeparator for every later
		// reader of that field.
		if(!TextUtils.isEmpty(AppConnect.getInstance(this).getConfig("content_reg", ""))){
			StoragePaths.htmlSeparator = AppConnect.getInstance(this).getConfig("content_reg", "");
		}
		
		adapter = new BookListAdapter(this);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		backImage.setImageResource(R.drawable.selector_title_back);
		if(!TextUtils.isEmpty(cardName)) {
			titleView.setText(cardName);
		}
		
		// Must exist before the first load, because parsing appends to it.
		bookList = new ArrayList<BookContents>();
		appContext.showLoadingMore(this);
		// Index 0 fetches the tab url unchanged. Without a url the loading dialog is closed right
		// away and nothing loads.
		if(!TextUtils.isEmpty(actionUrl))
			loadPage(actionUrl, 0, null);
		else
			appContext.dismissDialog();

	}
	
	private void bindListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		downloadTitleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListActivity.this, DownloadActivity.class);
				startActivity(intent);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// List positions are one ahead of bookList indexes; the list's first row is not a
				// book.
				intent.putExtra("displayUrl", bookList.get(position - 1).getBook_display_url());
				intent.putExtra("bookName", bookList.get(position - 1).getBook_name());
				intent.putExtra("bookId", bookList.get(position - 1).getBook_id());
				intent.putExtra("iconUrl", bookList.get(position - 1).getIcon_url());
				intent.putExtra("downloadUrl", bookList.get(position - 1).getBook_download_url());
				intent.putExtra("preUrl", bookList.get(position - 1).getBook_pre_url());
				intent.setClass(ListActivity.this, DetailActivity.class);
				startActivity(intent);
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reloads the current page and leaves currentPage unchanged.
				loadPage(actionUrl, currentPage, refreshView);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Go the next page; currentPage advances once it has loaded
				loadPage(actionUrl, currentPage + 1, refreshView);
			}
		});
	}
	
	/**
	 * Build the page url for the given page index; an index of 0 or less keeps the url.
	 */
	public String buildPageUrl(String url, int pageIndex) {
		// Swaps the file name for the page number and keeps the extension, so "a/b/1.html" with
		// page 3 gives "a/b/3.html". The url must contain a dot.
		if(pageIndex > 0) {
			return url.substring(0, url.lastIndexOf("/") + 1) + pageIndex + url.substring(url.lastIndexOf("."));
		}
		return url;
	}
	
	public void loadPage(String url, final int pageIndex, final PullToRefreshBase refreshView) {
		String pageUrl = buildPageUrl(url, pageIndex);
		appContext.homePageLoader.sendRequest(pageUrl, null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFinish() {
				if(refreshView != null) {
					refreshView.onRefreshComplete();
				}
				appContext.dismissDialog();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if(pageIndex > currentPage) {
					currentPage = pageIndex;
				}
				parseBookList(responseBody);
				// The adapter always receives the whole accumulated list, not just the new page.
				adapter.setItems(bookList);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(ListActivity.this, "网络不畅通，未能完全显示", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ItemHolder.items.remove(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContent(R.layout.layout_listpage);
		ItemHolder.items.add(this);
		appContext = (AppContext)getApplicationContext();
		
		listView = (PullToRefreshListView) findViewById(R.id.listpage_view);
		backImage = (ImageView)findViewById(R.id.base_left_image);
		titleView = (TextView)findViewById(R.id.base_title);
		
		// Without this extra, actionUrl stays null and initView only closes the loading dialog.
		if(getIntent().hasExtra("moreTab")) {
			moreTabs = (BookMoreTabs) getIntent().getSerializableExtra("moreTab");
			cardName = getIntent().getStringExtra("cardName");
			actionUrl = moreTabs.getAction_url();
			totalPages = moreTabs.getPages() > 0 ? moreTabs.getPages() : defaultPages;
		}
		
		initView();
		bindListeners();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is left to the platform's default handling, which finishes the list; the press
			// is consumed only to close an open drawer.
			if(SlideWall.getInstance().slideWallDrawer == null || !SlideWall.getInstance().slideWallDrawer.isOpened()) {
				return super.onKeyDown(keyCode, event);
			}
			SlideWall.getInstance().closeSlidingDrawer();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
