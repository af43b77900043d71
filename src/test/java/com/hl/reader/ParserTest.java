/*
 * Checks the page parsers through the screens that call them, plus a direct reflective call into
 * the home-page loader for malformed pages. Each screen is built with Robolectric after
 * TestSupport reports Wi-Fi. The tests poll until the app's shared loading dialog hides before
 * reading the adapter or the views. Parsed home cards are read both from AppContext.cachedBooks
 * and back from ReaderDao, and the last test covers BookContents' equality by id and its
 * description cut.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hl.reader.bean.BookCard;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.BookMoreTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** The page parsers, the list page urls and BookContents' identity and short description. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * Hands the url to ListActivity inside a BookMoreTabs under the moreTab extra. It returns once
     * the loading dialog hides, which happens both for a parsed page and for one that yields no
     * rows; a timeout fails the assert.
     */
    static ListActivity list(String actionUrl) throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        BookMoreTabs tab = new BookMoreTabs();
        tab.setAction_url(actionUrl);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class);
        intent.putExtra("moreTab", tab);
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        AppContext app = (AppContext) list.getApplication();
        assertTrue(TestSupport.waitUntil(() -> !app.loadingDialog.isShowing()));
        return list;
    }

    @Test
    public void homePageParserBuildsTheCardsAndStoresThem() throws Exception {
        // Opening the store parses the home page into app.cachedBooks. Index 0 is the banner card
        // and index 1 the next card, which the field checks below rely on.
        HomeActivity home = BookStoreTest.openStore();
        AppContext app = (AppContext) home.getApplication();
        List<String> types = new ArrayList<>();
        for (BookCard card : app.cachedBooks) {
            types.add(card.getCardType());
        }
        assertEquals(List.of("1", "2", "5", "6", "7"), types);
        BookContents banner = app.cachedBooks.get(0).getBooks().get(0);
        assertEquals("玄幻魔法", banner.getBook_type());
        assertEquals("http://www.wenxuemi.com/image/1/1024/1024s.jpg", banner.getIcon_url());
        assertEquals("http://www.wenxuemi.com/html/1/1024/index.html", banner.getBook_pre_url());
        BookContents top = app.cachedBooks.get(1).getBooks().get(0);
        assertEquals("剑起北荒", top.getBook_name());
        assertEquals("120388", top.getTotal_click());
        assertEquals("http://www.wenxuemi.com/image/3/3456/3456s.jpg", top.getIcon_url());
        // the cards are stored with their list urls
        List<BookCard> stored = app.readerDao.loadCards();
        assertEquals("历史军事", stored.get(stored.size() - 1).getCardName());
        assertEquals("http://www.wenxuemi.com/sort3/1.htm", stored.get(stored.size() - 1).getMoreTabs().get(0).getAction_url());

        // a page without the markers, or one cut after the banner, sends 4000 and no cards
        List<Message> sent = new ArrayList<>();
        // Message.obtain(msg) keeps a copy, because the looper recycles each message after
        // handleMessage returns and the stored fields would be cleared.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(Message.obtain(msg));
            }
        };
        for (String page : new String[] {"<html><body>维护中</body></html>",
                "<ul class=\"fn-clear\">\n<li><a href=\"http://www.wenxuemi.com/info/1/1024.htm\"><img src=\"x.jpg\" alt=\"青云剑歌\" />"
                        + "</a><label class=\"score\">玄幻魔法</label><h5><a href=\"http://www.wenxuemi.com/html/1/1024/index.html\">"
                        + "青云剑歌</a></h5></li>\n</ul>"}) {
            // parseHomePage is private, so it is reached by reflection with the exact parameter
            // types byte[] and Handler. The pages are passed as GB2312 bytes.
            ReflectionHelpers.callInstanceMethod(app.homePageLoader, "parseHomePage",
                    ClassParameter.from(byte[].class, page.getBytes(Charset.forName("GB2312"))),
                    ClassParameter.from(Handler.class, handler));
        }
        // The parser posts its messages, and idling delivers both before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sent.size());
        assertEquals(4000, sent.get(0).what);
        assertEquals(4000, sent.get(1).what);
        // After the cut page, only the banner card is left in cachedBooks: the five cards from the
        // real page are gone, even though the 4000 message was sent.
        assertEquals(1, app.cachedBooks.size());
        assertEquals("封面推荐", app.cachedBooks.get(0).getCardName());
    }

    @Test
    public void listPageParserFillsTheRowsAndAPageWithoutTheMarkerListsNothing() throws Exception {
        // The adapter holds exactly the two book rows of the page, in page order.
        ListActivity list = list("http://www.wenxuemi.com/sort3/1.htm");
        assertEquals(2, list.adapter.getCount());
        BookContents book = (BookContents) list.adapter.getItem(0);
        assertEquals("长安烽火录", book.getBook_name());
        assertEquals("7305", book.getBook_id());
        assertEquals("历史军事", book.getBook_type());
        assertEquals("王守拙", book.getBook_author());
        assertEquals("152万字", book.getSize());
        assertEquals("2024-05-16", book.getUpdate_time());
        assertEquals("第四章 记录", book.getUpdate_article());
        assertEquals("http://www.wenxuemi.com/html/7/7305/index.html", book.getBook_pre_url());
        assertEquals("大明边军", ((BookContents) list.adapter.getItem(1)).getBook_name());
        // page 1 (index 0) keeps the url; page N puts N in place of the file name
        assertEquals("http://www.wenxuemi.com/sort3/1.htm", list.buildPageUrl("http://www.wenxuemi.com/sort3/1.htm", 0));
        assertEquals("http://www.wenxuemi.com/sort3/4.htm", list.buildPageUrl("http://www.wenxuemi.com/sort3/1.htm", 4));
        assertEquals("http://www.wenxuemi.com/files/article/topallvote/0/12.htm",
                list.buildPageUrl("http://www.wenxuemi.com/files/article/topallvote/0/1.htm", 12));

        // a book's info page has no "pages" marker: no rows, and the activity goes on
        ListActivity wrong = list("http://www.wenxuemi.com/info/7/7305.htm");
        // There are no rows, yet list() returned, so the loading dialog also closes on this
        // outcome, and the activity stays open.
        assertEquals(0, wrong.adapter.getCount());
        assertFalse(wrong.isFinishing());
    }

    @Test
    public void detailOfAPageWithoutTheMarkerDoesNotCrash() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        // A list page is given as displayUrl, so the page lacks what the detail parser looks for.
        // The title still shows the bookName extra, the version and description views are left
        // empty, and the activity keeps running.
        intent.putExtra("displayUrl", "http://www.wenxuemi.com/sort3/1.htm");
        intent.putExtra("bookName", "长安烽火录");
        intent.putExtra("bookId", "7305");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        AppContext app = (AppContext) detail.getApplication();
        assertTrue(TestSupport.waitUntil(() -> !app.loadingDialog.isShowing()));
        assertFalse(detail.isFinishing());
        assertEquals("长安烽火录", ListAndDetailTest.text(detail, R.id.app_name));
        assertEquals("", ListAndDetailTest.text(detail, R.id.app_version));
        assertEquals("", ListAndDetailTest.text(detail, R.id.app_detail_desc));
    }

    @Test
    public void booksAreEqualByIdAndLongDescriptionsAreShortened() {
        BookContents a = new BookContents();
        a.setBook_id("1024");
        a.setBook_name("青云剑歌");
        BookContents b = new BookContents();
        b.setBook_id("1024");
        b.setBook_name("另一个名字");
        BookContents c = new BookContents();
        c.setBook_id("2718");
        c.setBook_name("青云剑歌");
        // a and b share only the id, and a and c share only the name. Equality and hashCode follow
        // the id alone, and neither null nor a String holding the same id is equal.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, c);
        assertNotEquals(a, null);
        assertNotEquals(a, "1024");

        // The cut is inclusive: 100 characters come back whole, while 101 keep the first 100 and
        // gain '...'.
        a.setDesc("剑".repeat(100));
        assertEquals("剑".repeat(100), a.getShortDesc());
        a.setDesc("剑".repeat(101));
        assertEquals("剑".repeat(100) + "...", a.getShortDesc());
    }
}
