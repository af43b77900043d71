/*
 * Lists a book's chapters fetched online and opens ReadActivity for the one tapped. initData reads
 * the book's extras, makes a BookFetcher bound to the handler and requests the first page; pulls
 * on the list call loadBooks, which moves pageNumber and requests again. The fetcher's results
 * come back as messages to the handler, which grows or replaces bookList and refreshes the
 * adapter. pageNumber is the page asked for and shownPage the last that arrived, so a failed
 * request can roll the count back.
 */
package com.hl.reader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.adapter.BookOnlinePreAdapter;
import com.hl.reader.bean.BookOnlineDetail;
import com.hl.reader.network.BookFetcher;
import com.hl.reader.ui.activity.BaseActivity;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.ItemHolder;
import com.hl.reader.util.LogHelper;
import com.hl.reader.util.StoragePaths;

import java.util.ArrayList;
import java.util.List;

public class BookOnlineReaderPreActivity extends BaseActivity implements View.OnClickListener {

    PullToRefreshListView listView;
    BookOnlinePreAdapter adapter;

    BookFetcher bookLoader;
    AppContext appContext;

    ImageView backButton;
    TextView titleView;

    List<BookOnlineDetail> bookList = new ArrayList<BookOnlineDetail>();
    /**
     * preUrl and displayUrl come from the intent: preUrl is the whole index page URL used for a
     * wenxuemi book, displayUrl the path that buildUrl pages through.
     */
    String preUrl;
    String bookName;
    String displayUrl;
    String bookId;
    int position;
    /**
     * Set from the "wenxuemi" extra; it picks the URL form in buildUrl and the pull mode, and is
     * passed on to BookFetcher and ReadActivity.
     */
    boolean wenxuemiSite = false;

    private final String tag = getClass().getSimpleName();
    private int pageNumber = 1;
    /** The last page that arrived. */
    private int shownPage = 1;

    /**
     * Every message first closes the loading dialog. 256 adds a page, which page 1 replaces; 258,
     * a failed request or no network, goes back to the last page that arrived.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message message) {
            appContext.dismissDialog();
            switch (message.what) {
                case 256: {
                    @SuppressWarnings("unchecked")
                    List<BookOnlineDetail> temChapters = (List<BookOnlineDetail>) message.obj;
                    if (temChapters != null && temChapters.size() > 0) {
                        // Page 1 comes from a pull-down or the first load, so it replaces the old
                        // chapters instead of adding to them; a null or empty result changes
                        // nothing.
                        if (pageNumber == 1) bookList.clear();
                        shownPage = pageNumber;
                        bookList.addAll(temChapters);
                        adapter.setItems(bookList);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }

                case 257: {
                    Toast.makeText(BookOnlineReaderPreActivity.this, "暂无章节,请下拉重试！", Toast.LENGTH_SHORT).show();
                    break;
                }

                case 258:
                    // Example: page 2 is shown, a pull-up asks for page 3 and fails; pageNumber
                    // goes back to 2, so the next pull-up asks for page 3 again.
                    pageNumber = shownPage;
                    break;
            }
        }
    };

    /**
     * type true means pull-down: loading restarts at page 1, whose chapters replace the list when
     * they arrive. False means pull-up: the page number goes up by one.
     */
    private void loadBooks(boolean type, PullToRefreshBase<ListView> refreshView) {

        if (FileUtils.isNetworkAvailable(this)) {
            if (type) {
                pageNumber = 1;
            } else {
                pageNumber += 1;
            }
            bookLoader.loadChapters(buildUrl(), bookId, bookName, refreshView, wenxuemiSite);
        } else {
            // With no network no request is made, so the refresh is completed here to stop the
            // pull indicator; the 258 message also closes any loading dialog.
            handler.sendEmptyMessage(258);
            refreshView.onRefreshComplete();
        }
    }

    private void initData() {
        // AppConnect's online config decides whether the mini ad strip is shown, and a non-empty
        // "content_reg" value replaces the static StoragePaths.htmlSeparator, which is shared with
        // the rest of the app.
        if (AppConnect.getInstance(this).getConfig("show", "app").equals("reader")) {
            AppConnect.getInstance(this).setAdForeColor(Color.BLACK);
            LinearLayout miniLayout = (LinearLayout) findViewById(R.id.miniAdLinearLayout);
            AppConnect.getInstance(this).showMiniAd(this, miniLayout, 10);
        }

        if (!TextUtils.isEmpty(AppConnect.getInstance(this).getConfig("content_reg", ""))) {
            StoragePaths.htmlSeparator = AppConnect.getInstance(this).getConfig("content_reg", "");
        }

        // Must be set before showLoadingMore below and before any handler message, since each
        // message calls appContext.dismissDialog.
        appContext = (AppContext) getApplicationContext();
        backButton.setImageResource(R.drawable.selector_title_back);
        bookName = getIntent().getStringExtra("bookName");
        preUrl = getIntent().getStringExtra("preUrl");
        bookId = getIntent().getStringExtra("bookId");
        position = getIntent().getIntExtra("position", 0);
        displayUrl = getIntent().getStringExtra("displayUrl");
        wenxuemiSite = getIntent().getBooleanExtra("wenxuemi", false);
        pageNumber = 1;
        adapter = new BookOnlinePreAdapter(this);
        listView.setAdapter(adapter);
        LogHelper.info(tag, "bookName=" + bookName + "|preUrl=" + preUrl + "|displayUrl =" + displayUrl);
        if (!TextUtils.isEmpty(bookName)) {
            titleView.setText(bookName);
        }

        // 显示正在加载
        appContext.showLoadingMore(this);
        // The handler must exist before the fetcher is built with it; the first request passes no
        // refresh view because no pull is in progress, and its reply closes the loading dialog
        // opened just above.
        bookLoader = new BookFetcher(this, handler);
        bookLoader.loadChapters(buildUrl(), bookId, bookName, null, wenxuemiSite);
    }

    /**
     * Example: with displayUrl "/b/", page 1 gives base + "/b/" and page 3 gives base +
     * "/b/index_3.html". A book opened from its detail page ("wenxuemi") lists its index page,
     * preUrl, whole.
     */
    private String buildUrl() {
        if (wenxuemiSite) {
            return preUrl;
        } else if (pageNumber == 1) {
            return "http://m.wenxuemi.com" + displayUrl;
        } else {
            return "http://m.wenxuemi.com" + displayUrl + "index_" + pageNumber + ".html";
        }
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        // BOTH turns on pull-down (reload page 1) and pull-up (next page). A book's index page is
        // one page, so it only reloads.
        listView.setMode(wenxuemiSite ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 重新加载第一页
                loadBooks(true, refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 加载下一页
                loadBooks(false, refreshView);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent();
                intent.setClass(BookOnlineReaderPreActivity.this, ReadActivity.class);
                // The list's first row is the pull-to-refresh header, so click position 1 is
                // bookList item 0; the unshifted position is what is sent as the "position" extra.
                BookOnlineDetail detail = bookList.get(position - 1);
                // The chapter gets the list's displayUrl before it is sent, and
                // appContext.onlineBooks is pointed at bookList so the whole list is reachable
                // from AppContext.
                detail.setDisplayUrl(displayUrl);
                LogHelper.info(tag, detail.toString() + "***");
                intent.putExtra("article", detail);
                intent.putExtra("position", position);
                intent.putExtra("wenxuemi", wenxuemiSite);
                appContext.onlineBooks = bookList;
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_left_image: {
                finish();
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inflateContent comes from BaseActivity; the views it provides must be found before
        // initData, which sets the back icon and the adapter on them.
        inflateContent(R.layout.layout_listpage);
        ItemHolder.items.add(this);
        backButton = (ImageView) findViewById(R.id.base_left_image);
        titleView = (TextView) findViewById(R.id.base_title);
        listView = (PullToRefreshListView) findViewById(R.id.listpage_view);
        // initData creates the adapter and sets wenxuemiSite, both of which initListeners relies
        // on for the pull mode and item clicks.
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ItemHolder.items.remove(this);
    }
}
