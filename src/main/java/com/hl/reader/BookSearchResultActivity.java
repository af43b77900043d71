/*
 * Searches a remote site by book title and lists the matches. The title arrives as an intent
 * extra. initViews shows it and runs the first search, and pull-to-refresh runs the same query
 * again. searchBooks posts a GB2312 form and decodes the reply in GB2312. Marker text in the HTML
 * decides whether parseListPage reads a result table or parseSinglePage reads one book's page;
 * both fill the shared results list that feeds the adapter and item clicks. After parsing,
 * saveResultsTask is posted to refresh stored records, and a tapped row opens DetailActivity with
 * that book's URLs and id.
 */
package com.hl.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.adapter.BookListAdapter;
import com.hl.reader.bean.BookContents;
import com.hl.reader.util.ItemHolder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class BookSearchResultActivity extends Activity implements View.OnClickListener {

    private final String tag = getClass().getSimpleName();

    AppContext appContext;

    String bookName;

    TextView siteView, moreTips;

    ProgressBar moreProgress;

    LinearLayout titleContainer, moreContainer;

    PullToRefreshListView resultList;

    BookListAdapter adapter;

    /**
     * Replaced by a fresh list on every reply that has the results marker. The parsers append to
     * it, the adapter shows it and item clicks index into it, so it is null until the first such
     * reply.
     */
    private List<BookContents> results;

    /**
     * Created on the activity's thread, so posted tasks run there after the current callback
     * returns.
     */
    private Handler handler = new Handler();

    // 更新搜索纪录
    Runnable saveResultsTask = new Runnable() {

        @Override
        public void run() {
            // Runs after parsing. updateBookDetail is called only for books whose id isNewBookId
            // reports as not new, so nothing is inserted here. A null or empty list does nothing.
            if (results != null && results.size() > 0) {
                for (BookContents b : results)
                    if (!appContext.readerDao.isNewBookId(b.getBook_id()))
                        appContext.readerDao.updateBookDetail(b);
            }
        }

    };

    /**
     * Must run after setContentView, since it looks up views in the inflated layout. The search
     * starts here only when a non-empty title came with the intent; otherwise the list stays
     * empty.
     */
    private void initViews() {
        titleContainer = (LinearLayout) findViewById(R.id.base_container_title);
        moreContainer = (LinearLayout) findViewById(R.id.widget_more);
        siteView = (TextView) findViewById(R.id.site);
        resultList = (PullToRefreshListView) findViewById(R.id.list_result_view);
        moreProgress = (ProgressBar) findViewById(R.id.progress_more);
        moreTips = (TextView) findViewById(R.id.textview_more_tips);
        if (getIntent().hasExtra("bookName")) {
            bookName = getIntent().getStringExtra("bookName");
            siteView.setText(bookName);
        }
        adapter = new BookListAdapter(this);
        resultList.setAdapter(adapter);
        if (!TextUtils.isEmpty(bookName)) {
            searchBooks(null);
        }
    }


    /**
     * refreshBase is null for the first search and is the pull-to-refresh view for later ones. It
     * decides whether the footer progress shows now and whether onFinish must end the refresh.
     */
    private void searchBooks(final PullToRefreshBase refreshBase) {

        // Only the first search shows the loading footer; a pull-to-refresh has its own indicator.
        if (refreshBase == null)
            moreContainer.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        // The query is sent in GB2312, and the reply is decoded with the same charset below.
        params.setContentEncoding("GB2312");
        params.put("searchtype", "articlename"); // 搜索类型
        params.put("searchkey", bookName); // 关键字
        sendRequest("http://www.wenxuemi.com/modules/article/search.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body;
                try {
                    body = new String(responseBody, "GB2312");
                    // A result greater than zero means the results marker is present. A reply
                    // without it is treated as a notice page, and its text is shown in the footer
                    // instead of a list.
                    if (body.indexOf("centerm") > 0) {
                        results = new ArrayList<BookContents>();
                        // Everything before the marker is dropped, so later marker searches only
                        // see the result area.
                        body = body.substring(body.indexOf("centerm"));
                        // A page-count marker leads to the multi-row table parser; without it the
                        // reply is parsed as the page of a single book.
                        if (body.indexOf("pages") > 0) {
                            parseListPage(body);
                        } else {
                            parseSinglePage(body);
                        }
                        // Runs even when a parser caught its own exception, so a failed parse
                        // shows whatever rows were collected, possibly none.
                        moreContainer.setVisibility(View.GONE);
                        adapter.setItems(results);
                        adapter.notifyDataSetChanged();
                    } else {
                        moreTips.setVisibility(View.VISIBLE);
                        moreProgress.setVisibility(View.GONE);
                        moreTips.setText(parseMessage(body));
                    }
                } catch (Exception e1) {
                    // Decoding and substring errors, including those thrown by parseMessage, go to
                    // the failure branch so the footer shows the bad-request text.
                    onFailure(statusCode, headers, responseBody, e1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                moreTips.setVisibility(View.VISIBLE);
                moreProgress.setVisibility(View.GONE);
                moreTips.setText(R.string.bad_request);
            }

            @Override
            public void onFinish() {
                // onFinish follows both success and failure, so a pull-to-refresh always ends its
                // animation.
                if (refreshBase != null)
                    refreshBase.onRefreshComplete();
            }
        });
    }

    private void bindListeners() {

        titleContainer.setOnClickListener(this);

        resultList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                searchBooks(refreshView);
            }
        });

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                // The pull-to-refresh list counts a header row before the items, so the list
                // position is one ahead of results. Position 1 opens results.get(0).
                intent.putExtra("displayUrl", results.get(position - 1).getBook_display_url());
                intent.putExtra("bookName", results.get(position - 1).getBook_name());
                intent.putExtra("bookId", results.get(position - 1).getBook_id());
                intent.putExtra("iconUrl", results.get(position - 1).getIcon_url());
                intent.putExtra("downloadUrl", results.get(position - 1).getBook_download_url());
                intent.putExtra("preUrl", results.get(position - 1).getBook_pre_url());
                intent.setClass(BookSearchResultActivity.this, DetailActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 列表页
     *
     * @param body
     */
    private void parseListPage(String body) {

        try {
            // If this marker, the closing em tag or any marker below is missing, substring throws
            // and the catch abandons the rest of the parse.
            String pages = body.substring(body.indexOf("pages"));
            pages = pages.substring(0, pages.indexOf("</em>"));
            // Narrows body to the table from the caption up to the closing table tag, then splits
            // it into row chunks at each closing tr.
            body = body.substring(body.indexOf("caption"));
            body = body.substring(0, body.indexOf("</table>"));
            String[] bodySplites = body.split("</tr>");
            // body now begins with caption, so offset 8 skips that seven-letter word and one more
            // character. The trimmed text up to the next closing tag becomes the type of every
            // row.
            String bookType = body.substring(8, body.indexOf("</")).trim();
            // When a dash follows the first character, only the text from two characters past the
            // dash is kept; for example "A - B" becomes "B".
            if (bookType.indexOf("-") > 0) {
                bookType = bookType.substring(bookType.indexOf("-") + 2);// 过滤分类
            }

            if (bodySplites.length > 1) {
                // Chunk 0 holds the caption and header, and the last chunk is whatever follows the
                // final closing tr. So only chunks 1 to length minus 2 are book rows, and with two
                // chunks the loop runs zero times.
                for (int j = 1; j < bodySplites.length - 1; j++) {
                    BookContents b = new BookContents();
                    // The display link runs from 6 characters past href (the word plus two
                    // characters) through the end of .htm. The download, pre and icon URLs and the
                    // id are all derived from it by homePageLoader.
                    b.setBook_display_url(bodySplites[j].substring(bodySplites[j].indexOf("href") + 6,
                            bodySplites[j].indexOf(".htm") + 4));

                    b.setBook_download_url(appContext.homePageLoader.getDownloadUrl(b.getBook_display_url()));

                    b.setBook_id(appContext.homePageLoader.extractBookId(b.getBook_display_url()));

                    b.setBook_pre_url(appContext.homePageLoader.getPreUrl(b.getBook_display_url()));

                    b.setIcon_url(appContext.homePageLoader.getIconUrl(b.getBook_display_url()));

                    b.setBook_type(bookType);

                    // From the center marker, offset 8 skips the word and the two characters after
                    // it. The trimmed text before the next closing td is the update time.
                    String time = bodySplites[j].substring(bodySplites[j].indexOf("center"));
                    time = time.substring(8, time.indexOf("</td>")).trim();
                    b.setUpdate_time(time);

                    // The name starts 6 characters past .htm (the suffix plus two characters) and
                    // ends at the first closing anchor.
                    b.setBook_name(bodySplites[j].substring(bodySplites[j].indexOf(".htm") + 6,
                            bodySplites[j].indexOf("</a>")));
                    // The latest chapter is the anchor text after _blank, skipping that marker and
                    // the two characters after it.
                    String article = bodySplites[j].substring(bodySplites[j].indexOf("_blank"))
                            .substring(8, bodySplites[j].substring(bodySplites[j].indexOf("_blank")).indexOf("</a>"));
                    b.setUpdate_article(article);
                    // From the first href, the next odd cell holds the author; substring(5) drops
                    // odd and two characters. The following even cell, skipped by 6 characters the
                    // same way, holds the size.
                    article = bodySplites[j].substring(bodySplites[j].indexOf("href")).substring(bodySplites[j].substring(bodySplites[j].indexOf("href")).indexOf("odd"));
                    b.setBook_author(article.substring(5, article.indexOf("</td>")));
                    article = article.substring(article.indexOf("even") + 6);
                    article = article.substring(0, article.indexOf("</td>"));
                    b.setSize(article);

                    // A row equal to one already in results, by BookContents equality, is not
                    // added twice.
                    if (!results.contains(b))
                        results.add(b);
                }
                // Posted only when the whole loop finishes without an exception.
                handler.post(saveResultsTask);
            }

        } catch (Exception e) {
            // Failures are only logged; books added before the failure stay in results and are
            // shown.
            e.printStackTrace();
        }
    }

    /**
     * 单本
     */
    private void parseSinglePage(String body) {
        // Walks the page forward field by field. Each step drops everything through the next
        // full-width colon and reads up to the next closing td, so the step order must match the
        // field order on the page.
        try {
            BookContents b = new BookContents();
            // The name is the text between the first tag end after style and the next tag.
            body = body.substring(body.indexOf("style"));
            body = body.substring(body.indexOf(">") + 1);
            b.setBook_name(body.substring(0, body.indexOf("<")));

            body = body.substring(body.indexOf("</table></td>"));
            body = body.substring(body.indexOf("：") + 1);
            String booktype = body.substring(0, body.indexOf("</td>"));
            b.setBook_type(booktype);

            // 作者
            body = body.substring(body.indexOf("：") + 1);
            String author = body.substring(0, body.indexOf("</td>"));
            b.setBook_author(author);

            // filesize
            body = body.substring(body.indexOf("：") + 1);
            // The first colon after author is passed without reading its value, so size is the
            // value of the label after that.
            body = body.substring(body.indexOf("：") + 1);
            String size = body.substring(0, body.indexOf("</td>"));
            b.setSize(size);

            // 更新时间
            body = body.substring(body.indexOf("：") + 1);
            String update_time = body.substring(0, body.indexOf("</td>"));
            b.setUpdate_time(update_time);

            // The click counts sit in the next table row and are read in order: total, month, then
            // week.
            body = body.substring(body.indexOf("<tr>"));
            body = body.substring(body.indexOf("：") + 1);
            String total_click = body.substring(0, body.indexOf("</td>"));
            b.setTotal_click(total_click);

            body = body.substring(body.indexOf("：") + 1);
            String month_click = body.substring(0, body.indexOf("</td>"));
            b.setMonth_click(month_click);

            body = body.substring(body.indexOf("：") + 1);
            String week_click = body.substring(0, body.indexOf("</td>"));
            b.setWeek_click(week_click);

            body = body.substring(body.indexOf("btnlink"));
            // The start-reading link lies between 6 characters past href and one character before
            // the next closing bracket.
            String startReadUrl = body.substring(body.indexOf("href") + 6, body.indexOf(">") - 1);
            b.setBook_pre_url(startReadUrl);

            // Example: a pre URL /html/1/123/ becomes /info/1/123/. Losing its last character
            // gives /info/1/123, and adding .htm gives the display URL /info/1/123.htm.
            startReadUrl = b.getBook_pre_url().replace("html", "info");
            String displayUrl = startReadUrl.substring(0, startReadUrl.length() - 1) + ".htm";

            b.setBook_display_url(displayUrl);

            // The id and icon come from this class's own helpers rather than homePageLoader; with
            // the example above, the id is 123.
            b.setBook_id(extractBookId(displayUrl));


            b.setBook_download_url(appContext.homePageLoader.getDownloadUrl(displayUrl));

            b.setIcon_url(buildIconUrl(displayUrl));


            body = body.substring(body.indexOf("hottext") + 9);
            body = body.substring(body.indexOf("\">") + 2);
            String lastArticle = body.substring(0, body.indexOf("</a>"));
            b.setUpdate_article(lastArticle);
            body = body.substring(body.indexOf("hottext"));
            body = body.substring(body.indexOf("/>") + 2);
            String shortDesc = body.substring(0, body.indexOf("<span"));
            b.setDesc(shortDesc);
            body = body.substring(body.indexOf("hottext"));
            body = body.substring(body.indexOf("span>") + 4);
            // Added only after every field parsed. A missing marker throws first and leaves
            // results empty, which searchBooks then shows as an empty list.
            results.add(b);
            handler.post(saveResultsTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the notice text after the first <br /> that follows blockcontent, up to the next
     * <br. If blockcontent or that closing <br is absent, substring throws.
     */
    public String parseMessage(String body) {
        body = body.substring(body.indexOf("blockcontent"));
        body = body.substring(body.indexOf("<br />")+6);
        body = body.substring(0,body.indexOf("<br"));
        return body;
    }
    /**
     * 发送请求
     *
     * @param url
     * @param params
     * @param httpListener
     */
    public void sendRequest(String url, RequestParams params, AsyncHttpResponseHandler httpListener) {

        // Each call creates a client with an 8000 ms timeout and sends a POST, passing this
        // activity as the request context.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(8 * 1000);
        httpClient.post(this, url, params, httpListener);

    }

    /**
     * 最后的路径即为bookId
     *
     * @param displayUrl
     * @return
     */
    public String extractBookId(String displayUrl) {
        // Takes the text after the last slash up to one character before the first htm; for
        // example, /info/1/123.htm gives 123. That htm must come after the last slash, or
        // substring throws.
        return displayUrl.substring(displayUrl.lastIndexOf("/") + 1, displayUrl.indexOf("htm") - 1);
    }

    public String buildIconUrl(String displayUrl) {
        // Replaces every info with image and the .htm suffix with /id plus s.jpg; for example,
        // /info/1/123.htm becomes /image/1/123/123s.jpg.
        return displayUrl.replace("info", "image").replace(".htm", "/" + extractBookId(displayUrl) + "s" + ".jpg");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the add in onCreate so that ItemHolder's shared list drops destroyed
        // screens.
        ItemHolder.items.remove(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_searchpage_result);
        ItemHolder.items.add(this);
        // appContext must be set before initViews, because the search it starts uses the DAO and
        // homePageLoader.
        appContext = (AppContext) getApplicationContext();
        initViews();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.base_container_title:
                // The title returns to the search screen and closes this result list rather than
                // stacking on it.
                startActivity(new Intent(this, BookSearchActivity.class));
                finish();
                break;

        }
    }

}
