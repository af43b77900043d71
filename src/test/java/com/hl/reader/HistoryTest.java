/*
 * Builds a reading history by opening chapters through the ReadTest helpers, then checks that the
 * home screen's history page lists the rows newest first, that tapping a row opens that book's
 * chapter list, and that delete and clear work. ReaderDao is used both to add a search keyword and
 * to prove that this keyword is stored apart from the reading history, since it survives both the
 * delete and the clear.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.hl.reader.database.ReaderDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: the reading history page of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void historyOpensDeletesAndClears() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        ReaderDao dao = app.readerDao;
        // chapter 1 from a category list, then the menu's next; then a chapter after a detail page's online-read button
        ReadActivity reader = ReadTest.openRow(new Intent().putExtra("bookName", "青云剑歌").putExtra("bookId", "/1_1024/")
                .putExtra("preUrl", "/1_1024/102404.html").putExtra("displayUrl", "/1_1024/"), 1);
        ReadTest.waitForPage(reader, "陆青背着竹篓");
        ReadTest.tapCentre(reader);
        // Reading on to the next chapter from the menu puts both chapters of this book into the
        // history.
        ReadTest.menu(R.id.bookNext);
        ReadTest.waitForPage(reader, "入门的第一天");
        ReadTest.waitForPage(ReadTest.openRow(new Intent().putExtra("bookName", "长安烽火录").putExtra("bookId", "7305")
                .putExtra("preUrl", "http://www.wenxuemi.com/html/7/7305/index.html").putExtra("wenxuemi", true), 3), "城破的消息");
        dao.insertHistory("剑", "1");  // a search keyword: must survive the reading history's delete and clear

        HomeActivity home = TestSupport.startHome();
        // After each click the main looper is idled so the fragment switch and the pager move
        // happen before the checks.
        home.findViewById(R.id.ll_normal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = home.findViewById(R.id.pager);
        home.findViewById(R.id.textview_tab1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        ListView list = app.bookLocalFragment.getView().findViewById(R.id.history_listview);
        // Newest first: the chapter read last leads the list, and each row is the book name and
        // chapter joined by a dash.
        assertEquals("长安烽火录-第三章 出城|青云剑歌-第二章 旧剑|青云剑歌-第一章 山门|", SearchTest.rows(list));

        // Expected chapter lists for rows 0 to 2; rows 1 and 2 belong to the same book, so they
        // expect the same list.
        String[] chapters = {"第一章 抄书吏\n第二章 军报\n第三章 出城\n第四章 记录\n",
                "第一章 山门\n第二章 旧剑\n第三章 残谱\n", "第一章 山门\n第二章 旧剑\n第三章 残谱\n"};
        for (int row = 0; row < 3; row++) {
            list.getChildAt(row).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(BookOnlineReaderPreActivity.class.getName(), next.getComponent().getClassName());
            ListView opened = ChapterListTest.rows(ChapterListTest.open(next));
            String expected = chapters[row];
            assertTrue(expected, TestSupport.waitUntil(() -> TestSupport.screenText(opened).equals(expected)));
        }

        SearchTest.longPress(list.getChildAt(1));  // only asks: no other screen opens
        assertNull(shadowOf(home).getNextStartedActivity());
        // Deleting row 1 removes both chapters of that book, leaving one row, while the search
        // keyword stays in loadHistory.
        assertTrue(SearchTest.confirmAndWait("确定删除这条记录吗？", () -> SearchTest.rows(list).equals("长安烽火录-第三章 出城|")));
        assertEquals(1, dao.loadArticleHistory().size());
        assertEquals(1, dao.loadHistory().size());

        app.bookLocalFragment.getView().findViewById(R.id.btn_clear).performClick();
        assertTrue(SearchTest.confirmAndWait("确定清空全部记录吗？", () -> SearchTest.rows(list).isEmpty()));
        // After a clear, loadArticleHistory returns null rather than an empty list.
        assertNull(dao.loadArticleHistory());
        assertEquals(1, dao.loadHistory().size());
    }
}
