package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.hl.reader.bean.BookOnlineDetail;
import com.hl.reader.database.ReaderDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: the reading history page of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private AppContext app;
    private ReaderDao dao;

    @Before
    public void setUp() {
        app = (AppContext) RuntimeEnvironment.getApplication();
        dao = app.searchHistoryDao;
        TestSupport.offline();
    }

    /** A chapter read, stored as ReadActivity stores it. */
    private void read(String id, String book, String chapter, int position, String time) {
        BookOnlineDetail b = new BookOnlineDetail();
        b.setBookId(id);
        b.setBookName(book);
        b.setPreUrl("http://www.wenxuemi.com/html/1/" + id + "/index.html");
        b.setPreArticleUrl("http://www.wenxuemi.com/html/1/" + id + "/" + position + ".html");
        b.setArticleName(chapter);
        b.setDisplayUrl("http://m.wenxuemi.com/info/" + id + "/");
        b.setPosition(position);
        dao.insertArticleHistory(b, time);
    }

    @Test
    public void historyOpensDeletesAndClears() throws Exception {
        read("1024", "青云剑歌", "第一章", 1, "1000");
        read("7305", "长安烽火录", "第三章", 3, "3000");
        read("1024", "青云剑歌", "第二章", 2, "2000");
        dao.insertHistory("剑", "1");  // a search keyword: must survive the reading history's delete and clear

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        home.findViewById(R.id.textview_tab1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        ListView list = app.bookLocalFragment.getView().findViewById(R.id.history_listview);
        assertEquals("长安烽火录-第三章|青云剑歌-第二章|青云剑歌-第一章|", SearchTest.rows(list));

        list.getChildAt(0).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BookOnlineReaderPreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("长安烽火录", next.getStringExtra("bookName"));
        assertEquals("7305", next.getStringExtra("bookId"));
        assertEquals("http://www.wenxuemi.com/html/1/7305/index.html", next.getStringExtra("preUrl"));
        assertEquals("http://m.wenxuemi.com/info/7305/", next.getStringExtra("displayUrl"));
        assertEquals(3, next.getIntExtra("position", 0));

        list.getChildAt(1).performLongClick();
        assertTrue(SearchTest.confirmAndWait("确定删除这条记录吗？", () -> SearchTest.rows(list).equals("长安烽火录-第三章|")));
        assertEquals(1, dao.loadArticleHistory().size());
        assertEquals(1, dao.loadHistory().size());

        app.bookLocalFragment.getView().findViewById(R.id.btn_clear).performClick();
        assertTrue(SearchTest.confirmAndWait("确定清空全部记录吗？", () -> SearchTest.rows(list).isEmpty()));
        assertNull(dao.loadArticleHistory());
        assertEquals(1, dao.loadHistory().size());
    }
}
