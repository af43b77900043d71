/*
 * Runs the search results screen for a keyword given as the bookName extra. It checks what the
 * screen lists, what a row click sends to DetailActivity, and how a refresh and a failed request
 * end. Each run waits until the search has finished, judged by the footer views, then reads rows
 * from the adapter and from the text on screen. A subclass rewrites the request url so the request
 * fails, and reflection reaches the pull-to-refresh listener to start a reload.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.bean.BookContents;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J8: the search results for a keyword, posted to the site's search: a list, one book, or the site's message. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultTest {

    static BookSearchResultActivity search(String keyword) throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookSearchResultActivity.class);
        intent.putExtra("bookName", keyword);
        BookSearchResultActivity result = Robolectric.buildActivity(BookSearchResultActivity.class, intent).setup().get();
        View more = result.findViewById(R.id.widget_more);
        // Rows found hide the widget_more footer, while no result or a failed request shows
        // textview_more_tips instead. Waiting for either one covers every way a search ends.
        assertTrue(TestSupport.waitUntil(() -> more.getVisibility() == View.GONE
                || result.findViewById(R.id.textview_more_tips).getVisibility() == View.VISIBLE));
        return result;
    }

    @Test
    public void keywordListsTheBooksFoundAndAnItemOpensItsDetail() throws Exception {
        BookSearchResultActivity result = search("剑");
        assertEquals(2, result.adapter.getCount());
        String screen = TestSupport.screenText(result.getWindow().getDecorView());
        // Each row reads the name, the latest chapter and the size on consecutive lines.
        assertTrue(screen, screen.contains("青云剑歌\n第四章 试剑\n126万字"));
        assertTrue(screen, screen.contains("剑起北荒\n第四章 白狼\n203万字"));

        ListView rows = ((PullToRefreshListView) result.findViewById(R.id.list_result_view)).getRefreshableView();
        // Adapter positions count the list headers, so the second book is at header count + 1.
        // getView builds a fresh row for the click.
        int position = rows.getHeaderViewsCount() + 1;
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("剑起北荒", detail.getStringExtra("bookName"));
        assertEquals("3456", detail.getStringExtra("bookId"));
        assertEquals("http://www.wenxuemi.com/info/3/3456.htm", detail.getStringExtra("displayUrl"));
        assertEquals("http://www.wenxuemi.com/html/3/3456/index.html", detail.getStringExtra("preUrl"));
        assertEquals("http://www.wenxuemi.com/modules/article/packdown.php?id=3456&type=txt",
                detail.getStringExtra("downloadUrl"));
    }

    @Test
    public void oneBookFoundIsListedFromItsInfoPageAndNoneFoundShowsTheSiteMessage() throws Exception {
        BookSearchResultActivity single = search("长安");
        assertEquals(1, single.adapter.getCount());
        BookContents book = (BookContents) single.adapter.getItem(0);
        assertEquals("长安烽火录", book.getBook_name());
        assertEquals("7305", book.getBook_id());
        assertEquals("历史军事", book.getBook_type());
        assertEquals("王守拙", book.getBook_author());
        assertEquals("152万字", book.getSize());
        assertEquals("2024-05-16", book.getUpdate_time());
        assertEquals("第四章 记录", book.getUpdate_article());
        assertEquals("http://www.wenxuemi.com/info/7/7305.htm", book.getBook_display_url());
        // The preUrl from the info page ends at the book's directory, unlike the index.html url
        // that a listed result carries.
        assertEquals("http://www.wenxuemi.com/html/7/7305/", book.getBook_pre_url());
        assertEquals("http://www.wenxuemi.com/modules/article/packdown.php?id=7305&type=txt", book.getBook_download_url());
        String screen = TestSupport.screenText(single.getWindow().getDecorView());
        assertTrue(screen, screen.contains("长安烽火录\n第四章 记录\n152万字\n87766"));

        BookSearchResultActivity none = search("魔王");
        // The site's message, which names the keyword, goes into the tip view, with the spinner
        // hidden and no rows.
        assertEquals("对不起，没有找到与“魔王”相关的小说！",
                ((TextView) none.findViewById(R.id.textview_more_tips)).getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.progress_more).getVisibility());
        assertEquals(0, none.adapter.getCount());
    }

    @Test
    public void aRowTappedWhileTheResultsRefreshOpensItsBook() throws Exception {
        BookSearchResultActivity result = search("剑");
        PullToRefreshListView list = result.findViewById(R.id.list_result_view);
        // Puts the list in the refreshing state, then calls the screen's own listener, read from
        // the private mOnRefreshListener field. This way a reload is running when the row is
        // tapped.
        list.setRefreshing(false);
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener<ListView>>getField(list, "mOnRefreshListener").onRefresh(list);
        ListView rows = list.getRefreshableView();
        // Header count alone is the position of the first book. It must open from the rows already
        // shown, and the refresh must still finish afterwards.
        int position = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        assertEquals("青云剑歌", shadowOf(result).getNextStartedActivity().getStringExtra("bookName"));
        assertTrue(TestSupport.waitUntil(() -> !list.isRefreshing()));
    }

    /** Its search page is missing, so the request fails. */
    public static class FailingSearch extends BookSearchResultActivity {
        @Override
        public void sendRequest(String url, RequestParams params, AsyncHttpResponseHandler listener) {
            // String.replace swaps every occurrence of search in the url for missing, so the
            // request goes to a page that is not there and the failure handler runs. The params
            // and listener pass through unchanged.
            super.sendRequest(url.replace("search", "missing"), params, listener);
        }
    }

    @Test
    public void aFailedSearchStopsTheProgressAndSaysSo() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FailingSearch.class).putExtra("bookName", "剑");
        BookSearchResultActivity result = Robolectric.buildActivity(FailingSearch.class, intent).setup().get();
        TextView tips = result.findViewById(R.id.textview_more_tips);
        assertTrue(TestSupport.waitUntil(() -> tips.getVisibility() == View.VISIBLE));
        // The failure uses the same tip view as the no-result case, with the bad_request text and
        // the spinner hidden.
        assertEquals(result.getString(R.string.bad_request), tips.getText().toString());
        assertEquals(View.GONE, result.findViewById(R.id.progress_more).getVisibility());
    }
}
