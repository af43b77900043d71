/*
 * Shows one book's details. onCreate reads the display URL, id, name, cover, download and pre URLs
 * from the intent, binds the views and calls loadDetail. loadDetail shows the name and cover at
 * once, then fetches the display page. parseDetail walks the GB2312 reply into the shared book
 * object; on success the book is saved to readerDao. The labels are filled and the
 * DownloadController binds the download button to the book. Clicks toggle the long and short
 * description, open the download manager, or start online reading with the id and pre URL.
 */
package com.hl.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hl.reader.download.DownloadController;
import com.hl.reader.bean.BookContents;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.ItemHolder;
import com.hl.reader.ui.widget.DownloadButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class DetailActivity extends Activity implements View.OnClickListener {

    /**
     * Built in loadDetail only when a display URL exists; the response callbacks and the
     * description toggle read it.
     */
    private BookContents book;

    private String displayUrl, preUrl;

    private DownloadButton downloadButton, onlineReadButton;

    private TextView typeView, bookNameView, authorView, updateTimeView, clicksView, sizeView, descView;

    private ImageView coverView, toggleDescButton, downloadManageButton, backButton;

    private RelativeLayout headerPanel;

    private String bookId, downloadUrl, iconUrl, bookName;

    /**
     * The response callback renders whichever description form this flag names, so a toggle made
     * before the reply keeps its choice.
     */
    private boolean showingShortDesc = true;

    private DownloadController downloadStatusBinder;

    private final String tag = getClass().getName();

    AppContext appContext;

    private void loadDetail() {
        // The loading dialog is dismissed in onFinish after the request, or at once in the else
        // branch when there is nothing to fetch.
        appContext.showLoadingMore(this);
        if (!TextUtils.isEmpty(iconUrl))
            appContext.imageLoader.displayImage(iconUrl, coverView);
        if (!TextUtils.isEmpty(bookName))
            bookNameView.setText(bookName);
        // Without a display URL no request is made and book stays null.
        if (!TextUtils.isEmpty(displayUrl)) {
            book = new BookContents();
            book.setBook_id(bookId);
            book.setBook_name(bookName);
            book.setBook_download_url(downloadUrl);
            // The description starts empty so it has a value even when parseDetail stops before
            // reaching it.
            book.setDesc("");
            // params is null, so the GET goes to the display URL exactly as given.
            sendRequest(displayUrl, null, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The labels are filled even when parsing failed, showing the fields set
                    // before the failure; only a complete parse is saved.
                    boolean parsed = parseDetail(responseBody);
                    toggleDescButton.setEnabled(true);

                    if (parsed)
                        appContext.readerDao.save(book);

                    authorView.setText(book.getBook_author());

                    typeView.setText(book.getBook_type());

                    sizeView.setText(book.getSize());

                    updateTimeView.setText(book.getUpdate_time());

                    clicksView.setText(book.getTotal_click() + "次点击");

                    if (!showingShortDesc)
                        descView.setText(Html.fromHtml(book.getDesc()));
                    else
                        descView.setText(Html.fromHtml(book.getShortDesc()));

                    // bind status only if we got detail info
                    downloadStatusBinder.bindButton(downloadButton, book);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request leaves the description toggle disabled.
                    toggleDescButton.setEnabled(false);
                }

                @Override
                public void onFinish() {
                    appContext.dismissDialog();
                }
            });
        } else {
            appContext.dismissDialog();
        }
    }

    /**
     * Decodes the reply as GB2312 and fills book by cutting the text forward. Each step drops
     * everything through the next full-width colon and reads up to the next closing td. The order
     * is type, author, one unread value, size and update time, then total, month and week clicks
     * from the next row. Any exception, including one from a missing marker, returns false and
     * leaves the fields set so far in book.
     */
    private boolean parseDetail(byte[] responseBody) {
        String body;
        try {
            body = new String(responseBody, "GB2312");
            body = body.substring(body.indexOf("</table></td>"));
            body = body.substring(body.indexOf("：") + 1);
            String booktype = body.substring(0, body.indexOf("</td>"));
            book.setBook_type(booktype);

            // 作者
            body = body.substring(body.indexOf("：") + 1);
            String author = body.substring(0, body.indexOf("</td>"));
            book.setBook_author(author);

            // filesize
            body = body.substring(body.indexOf("：") + 1);
            body = body.substring(body.indexOf("：") + 1);
            String size = body.substring(0, body.indexOf("</td>"));
            book.setSize(size);

            // 更新时间
            body = body.substring(body.indexOf("：") + 1);
            String update_time = body.substring(0, body.indexOf("</td>"));
            book.setUpdate_time(update_time);

            body = body.substring(body.indexOf("<tr>"));
            body = body.substring(body.indexOf("：") + 1);
            String total_click = body.substring(0, body.indexOf("</td>"));
            book.setTotal_click(total_click);

            body = body.substring(body.indexOf("：") + 1);
            String month_click = body.substring(0, body.indexOf("</td>"));
            book.setMonth_click(month_click);

            body = body.substring(body.indexOf("：") + 1);
            String week_click = body.substring(0, body.indexOf("</td>"));
            book.setWeek_click(week_click);

            // The latest chapter is the anchor text after the first hottext marker, starting past
            // the next quote-and-bracket pair.
            body = body.substring(body.indexOf("hottext") + 9);
            body = body.substring(body.indexOf("\">") + 2);
            String lastArticle = body.substring(0, body.indexOf("</a>"));
            book.setUpdate_article(lastArticle);
            body = body.substring(body.indexOf("hottext"));
            body = body.substring(body.indexOf("/>") + 2);
            // The text between the next /> and <span is stored as the description.
            String shortDesc = body.substring(0, body.indexOf("<span"));
            book.setDesc(shortDesc);
            body = body.substring(body.indexOf("hottext"));
            body = body.substring(body.indexOf("span>") + 4);
            // Reaching here means every marker was found and every field was set.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发送请求
     *
     * @param url
     * @param params
     * @param httpListener
     */
    public void sendRequest(String url, RequestParams params, AsyncHttpResponseHandler httpListener) {

        // Each call creates a client with an 8000 ms timeout; unlike the search screen, this one
        // sends a GET.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(8 * 1000);
        httpClient.get(this, url, params, httpListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ItemHolder.items.remove(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_detail);
        // Registered in ItemHolder until onDestroy removes it.
        ItemHolder.items.add(this);
        appContext = (AppContext) getApplicationContext();
        // The extras are read only when displayUrl is present. Otherwise they all stay null and
        // loadDetail just dismisses its dialog.
        if (getIntent().hasExtra("displayUrl")) {
            displayUrl = getIntent().getStringExtra("displayUrl");
            bookName = getIntent().getStringExtra("bookName");
            bookId = getIntent().getStringExtra("bookId");
            iconUrl = getIntent().getStringExtra("iconUrl");
            downloadUrl = getIntent().getStringExtra("downloadUrl");
            preUrl = getIntent().getStringExtra("preUrl");
        }

        backButton = (ImageView) findViewById(R.id.btn_title_back);
        coverView = (ImageView) findViewById(R.id.app_icon);
        headerPanel = (RelativeLayout) findViewById(R.id.dynamic_header_panel);
        bookNameView = (TextView) findViewById(R.id.app_name);
        authorView = (TextView) findViewById(R.id.app_version);
        updateTimeView = (TextView) findViewById(R.id.app_update_time);
        clicksView = (TextView) findViewById(R.id.app_download_desc);
        typeView = (TextView) findViewById(R.id.title_app_name);
        sizeView = (TextView) findViewById(R.id.app_size_desc);
        descView = (TextView) findViewById(R.id.app_detail_desc);
        toggleDescButton = (ImageView) findViewById(R.id.btn_toggle_desc);
        downloadManageButton = (ImageView) findViewById(R.id.btn_download_manage);
        downloadButton = (DownloadButton) findViewById(R.id.btn_download);
        onlineReadButton = (DownloadButton) findViewById(R.id.btn_online_read);
        backButton.setOnClickListener(this);
        toggleDescButton.setOnClickListener(this);
        downloadManageButton.setOnClickListener(this);
        onlineReadButton.setOnClickListener(this);
        // Created before loadDetail, because the response callback binds the download button
        // through it.
        downloadStatusBinder = new DownloadController(this);
        loadDetail();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_title_back:
                finish();

                break;
            case R.id.btn_toggle_desc:
                Log.i(tag, descView.getLineCount() + "");
                // Without a network, as FileUtils reports it, the toggle does nothing. Otherwise
                // it flips between the full and short description and swaps the icon to match.
                if (FileUtils.isNetworkAvailable(this)) {
                    if (showingShortDesc) {
                        descView.setText(Html.fromHtml(book.getDesc()));
                        toggleDescButton.setImageResource(R.mipmap.details_details_less);
                        showingShortDesc = false;
                    } else {
                        descView.setText(Html.fromHtml(book.getShortDesc()));
                        toggleDescButton.setImageResource(R.mipmap.details_details_more);
                        showingShortDesc = true;
                    }
                }
                break;
            case R.id.btn_download_manage:
                startActivity(new Intent(this, DownloadActivity.class));
                break;

            case R.id.btn_online_read:
                // The reader screen gets the name, id and pre URL, plus a boolean extra that is
                // always true here.
                Intent intent = new Intent(DetailActivity.this, BookOnlineReaderPreActivity.class);
                intent.putExtra("bookName", bookName);
                intent.putExtra("bookId", bookId);
                intent.putExtra("preUrl", preUrl);
                intent.putExtra("wenxuemi", true);
                startActivity(intent);

                break;

        }
    }



}
