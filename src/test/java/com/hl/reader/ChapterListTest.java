/*
 * Robolectric tests of BookOnlineReaderPreActivity's chapter list. The activity is opened with the
 * extras its callers pass, and the visible rows are compared as text while pages load in the
 * background. Pulls come either from synthetic drags over the window or from the list's refresh
 * listener read out by reflection. Private fields such as displayUrl and pageNumber are set or
 * read the same way, to force a failed page and observe it. A row tap is checked through the
 * ReadActivity intent it starts, and drag is also used by CategoryTest.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.bean.BookOnlineDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J9: a book's chapters, from the mobile pages (paged) or from the book's www index page. */
@RunWith(RobolectricTestRunner.class)
public class ChapterListTest {

    /** A finger drawn from one point to another over the window, held still before it lifts. */
    static void drag(View root, float x0, float y0, float x1, float y1) {
        // All events share one down time, and event times step forward by 20 ms.
        long t = SystemClock.uptimeMillis();
        // Sent to the root view, so the events go through normal dispatch to whichever child is
        // under the point.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            // f rises by 0.1 per step to 1 at step 10 and stays there. Example: from y 400 to y
            // 100, step 3 is at y 310.
            float f = Math.min(i, 10) / 10f;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
        // Lifts at t + 420, 20 ms after the last move.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static BookOnlineReaderPreActivity open(Intent extras) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(BookOnlineReaderPreActivity.class, extras).setup().get();
    }

    static ListView rows(BookOnlineReaderPreActivity activity) {
        // Unwraps the PullToRefreshListView to the ListView that holds the rows and the header.
        return ((PullToRefreshListView) activity.findViewById(R.id.listpage_view)).getRefreshableView();
    }

    @Test
    public void mobileChapterPagesPullUpAndDownThenOpenChapter() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        // the extras a category list item gives
        BookOnlineReaderPreActivity activity = open(new Intent().putExtra("bookName", "青云剑歌")
                .putExtra("bookId", "/1_1024/").putExtra("preUrl", "/1_1024/102404.html")
                .putExtra("displayUrl", "/1_1024/"));
        ListView list = rows(activity);
        String page1 = "第一章 山门\n第二章 旧剑\n第三章 残谱\n";
        // page1 is the whole visible text, so any extra row or header text fails the match.
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(list).equals(page1)));
        View screen = activity.getWindow().getDecorView();
        drag(screen, 100, 400, 100, 100); // pull up: index_2.html
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(list).equals(page1 + "第四章 试剑\n")));
        drag(screen, 100, 100, 100, 400); // pull down: page 1 again
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(list).equals(page1)));

        // Position 2 is the second chapter after the header, and its preArticleUrl is that
        // chapter's page under the book path.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        BookOnlineDetail article = (BookOnlineDetail) read.getSerializableExtra("article");
        assertEquals("第二章 旧剑", article.getArticleName());
        assertEquals("/1_1024/102402.html", article.getPreArticleUrl());
        assertEquals("/1_1024/", article.getDisplayUrl());
        // The position extra is the tapped list position, header included, rather than a chapter
        // index counted from 0.
        assertEquals(2, read.getIntExtra("position", 0));
    }

    @Test
    public void rowsStayWhileAReloadLoadsAndAFailedPageIsAskedAgain() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        // No preUrl is given here; displayUrl alone is enough to load page 1.
        BookOnlineReaderPreActivity activity = open(new Intent().putExtra("bookName", "青云剑歌")
                .putExtra("bookId", "/1_1024/").putExtra("displayUrl", "/1_1024/"));
        ListView list = rows(activity);
        String page1 = "第一章 山门\n第二章 旧剑\n第三章 残谱\n";
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(list).equals(page1)));
        PullToRefreshListView view = activity.findViewById(R.id.listpage_view);
        PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(view, "mOnRefreshListener2");
        ReflectionHelpers.setField(activity, "displayUrl", "/1_9999/"); // page 2 is then a page the site does not have
        pull.onPullUpToRefresh(view);
        // pageNumber reading 1 after the failed pull shows that page was not counted, so the next
        // pull asks for page 2 again.
        assertTrue(TestSupport.waitUntil(() -> (int) ReflectionHelpers.getField(activity, "pageNumber") == 1));
        ReflectionHelpers.setField(activity, "displayUrl", "/1_1024/");
        pull.onPullUpToRefresh(view);
        // The retried pull-up appends page 2's chapter to page 1.
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(list).equals(page1 + "第四章 试剑\n")));

        // The reload goes back to page 1 alone and drops the appended chapter once it arrives, as
        // the last wait shows.
        pull.onPullDownToRefresh(view);
        list.performItemClick(list.getChildAt(2), 2, 2); // tapped before the reloaded page arrives
        BookOnlineDetail article = (BookOnlineDetail) shadowOf(activity).getNextStartedActivity().getSerializableExtra("article");
        assertEquals("第二章 旧剑", article.getArticleName());
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(list).equals(page1)));
    }

    @Test
    public void onlineReadButtonListsTheBookIndexPage() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        // the extras DetailActivity's online-read button gives
        BookOnlineReaderPreActivity activity = open(new Intent().putExtra("bookName", "青云剑歌")
                .putExtra("bookId", "1024").putExtra("preUrl", "http://www.wenxuemi.com/html/1/1024/index.html")
                .putExtra("wenxuemi", true));
        // With the index-page flag the whole chapter list is one page, so all four chapters show
        // at once.
        ListView list = rows(activity);
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(list)
                .equals("第一章 山门\n第二章 旧剑\n第三章 残谱\n第四章 试剑\n")));
        PullToRefreshListView pull = activity.findViewById(R.id.listpage_view);
        drag(activity.getWindow().getDecorView(), 100, 400, 100, 100); // pull up: the index page is one page
        // Waits for the refresh to end, then checks the rows are unchanged: a pull-up on the index
        // page adds nothing.
        assertTrue(TestSupport.waitUntil(() -> !pull.isRefreshing()));
        assertEquals("第一章 山门\n第二章 旧剑\n第三章 残谱\n第四章 试剑\n", TestSupport.screenText(list));
        // Position 4 is the fourth chapter, and its page address sits in the same directory as the
        // index page.
        list.performItemClick(list.getChildAt(4), 4, 4);
        Intent read = shadowOf(activity).getNextStartedActivity();
        BookOnlineDetail article = (BookOnlineDetail) read.getSerializableExtra("article");
        assertEquals("第四章 试剑", article.getArticleName());
        assertEquals("http://www.wenxuemi.com/html/1/1024/102404.html", article.getPreArticleUrl());
        assertEquals(4, read.getIntExtra("position", 0));
        // The index-page flag is passed on to the reader.
        assertTrue(read.getBooleanExtra("wenxuemi", false));
    }

    @Test
    public void pageWithoutChapterListSaysSo() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        // a mobile page without the chapter list's markers (a category page)
        BookOnlineReaderPreActivity activity = open(new Intent().putExtra("bookName", "青云剑歌")
                .putExtra("bookId", "1024").putExtra("displayUrl", "/sort1/"));
        // The toast is the only feedback; the list stays empty, with not even header text.
        assertTrue(TestSupport.waitUntil(() -> "暂无章节,请下拉重试！".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", TestSupport.screenText(rows(activity)));
    }
}
