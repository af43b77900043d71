/*
 * Reads a chapter from the chapter list through the reader: a row click on the list screen starts
 * ReadActivity, which the helpers build from the started intent. Tests poll the static
 * ReadActivity.lastPageText for the shown page and check the GBK files that chapters are cached to
 * under the app cache directory. They turn pages and open the menu with drags from
 * ChapterListTest, and they read the page offset stored in the readConfig preferences. They finish
 * on the history and shelf rows in ReaderDao and on the toasts at the chapter bounds and for an
 * absent chapter.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.hl.reader.adapter.BkInfo;
import com.hl.reader.bean.BookOnlineDetail;
import com.hl.reader.database.ReaderDao;
import com.hl.reader.network.ChapterParserTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

/** J10: a chapter read online: fetched, cached, shown as pages, turned by touch; the menu. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {
    static final Charset GBK = Charset.forName("GBK");

    /** The database helper is a static singleton that outlives a test's app: open this app's own. */
    /** The reader a chapter list row opens (row counts from 1). */
    static ReadActivity openRow(Intent chapterList, int row) throws Exception {
        BookOnlineReaderPreActivity pre = ChapterListTest.open(chapterList);
        ListView list = ChapterListTest.rows(pre);
        // Chapters load asynchronously, so the count is polled first. The click needs more than
        // row + 1 items, so row 4 needs at least six.
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getCount() > row + 1));
        list.performItemClick(list.getChildAt(row), row, row);
        // The field is static and keeps the page of any earlier reader. Clearing it before the
        // build keeps waitForPage from passing on stale text.
        ReadActivity.lastPageText = null;
        return Robolectric.buildActivity(ReadActivity.class, shadowOf(pre).getNextStartedActivity()).setup().get();
    }

    /** Waits until the page shows the text and the page view is laid out. */
    static void waitForPage(ReadActivity reader, String text) throws Exception {
        ViewGroup layout = reader.findViewById(R.id.readlayout);
        // The last child of readlayout is taken as the page view. A width above zero means layout
        // has run, which the coordinate-based drags need.
        assertTrue(TestSupport.waitUntil(() -> ReadActivity.lastPageText != null
                && ReadActivity.lastPageText.contains(text)
                && layout.getChildAt(layout.getChildCount() - 1).getWidth() > 0));
    }

    static void tapCentre(ReadActivity reader) {
        // A drag that starts and ends at the same point acts as a tap at (160, 250), and the test
        // expects it to open the menu.
        ChapterListTest.drag(reader.getWindow().getDecorView(), 160, 250, 160, 250);
    }

    /** Clicks a button of the shown menu popups. */
    static void menu(int id) {
        // Menu popups are separate windows, so every root view the window manager holds is
        // searched, and a button that exists but is not shown is passed over.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View button = window.findViewById(id);
            if (button != null && button.isShown()) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("menu not shown");
    }

    static int savedOffset(ReadActivity reader, File chapter) {
        // Returns the offset of the shown page, stored under the cache file's path plus begin, or
        // -1 when nothing is stored.
        return reader.getSharedPreferences("readConfig", 0).getInt(chapter.getPath() + "begin", -1);
    }

    @Test
    public void readChapterTurnPagesMoveBetweenChapters() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        ReadActivity reader = openRow(new Intent().putExtra("bookName", "青云剑歌").putExtra("bookId", "1024")
                .putExtra("displayUrl", "/1_1024/"), 1);
        waitForPage(reader, "陆青背着竹篓走到青云山脚下时");
        File first = new File(reader.getCacheDir(), "1024/102401.txt");
        String cached = new String(Files.readAllBytes(first.toPath()), GBK);
        // The cache holds plain text: no markup is left, and a paragraph break becomes a newline
        // before the next paragraph.
        assertTrue(cached, cached.startsWith("陆青背着竹篓走到青云山脚下时，天刚下过一场雨") && !cached.contains("<"));
        assertTrue(cached, cached.contains("\n他没有多问，只是一级一级往上走。"));

        // a drag from the right edge leftwards, through the middle of the screen: next page
        View screen = reader.getWindow().getDecorView();
        ChapterListTest.drag(screen, 310, 250, 120, 250);
        assertNull("the menu opened during a page turn", shadowOf(reader.getApplication()).getLatestPopupWindow());
        assertTrue(ReadActivity.lastPageText, ReadActivity.lastPageText.startsWith("他没有多问"));
        // A forward turn stores a positive offset and the turn back stores 0, so the saved value
        // follows the page in both directions.
        assertTrue(savedOffset(reader, first) > 0);
        // from the left edge rightwards: previous page
        ChapterListTest.drag(screen, 10, 250, 200, 250);
        assertTrue(ReadActivity.lastPageText, ReadActivity.lastPageText.startsWith("陆青背着竹篓"));
        assertEquals(0, savedOffset(reader, first));

        tapCentre(reader);
        assertTrue(shadowOf(reader.getApplication()).getLatestPopupWindow().isShowing());
        ViewGroup layout = reader.findViewById(R.id.readlayout);
        int views = layout.getChildCount();
        menu(R.id.bookNext);
        waitForPage(reader, "入门的第一天");
        assertEquals("the next chapter's page view replaces the last one", views, layout.getChildCount());
        assertTrue(new File(reader.getCacheDir(), "1024/102402.txt").exists());

        // the previous chapter is cached: it opens from its file
        Files.write(first.toPath(), "缓存里的第一章\r\n".getBytes(GBK));
        tapCentre(reader); // the first tap after a menu choice only clears the menu flag
        tapCentre(reader);
        menu(R.id.bookPre);
        waitForPage(reader, "缓存里的第一章");

        ReaderDao dao = ((AppContext) reader.getApplication()).readerDao;
        List<BookOnlineDetail> history = dao.loadArticleHistory();
        // Three rows for three chapter opens (first, second and first again), so each open adds a
        // row, even for a chapter read before.
        assertEquals(3, history.size());
        for (BookOnlineDetail read : history) {
            assertEquals("青云剑歌", read.getBookName());
            assertTrue(read.getArticleName(), read.getArticleName().matches("第一章 山门|第二章 旧剑"));
        }
        List<BkInfo> shelf = dao.loadLocalBooks();
        // There is one shelf row even though three chapters were opened, so the book is stored
        // once.
        assertEquals(1, shelf.size());
        assertEquals("青云剑歌", shelf.get(0).getBookName());

        tapCentre(reader);
        tapCentre(reader);
        menu(R.id.btn_back);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void indexPageChaptersAndTheirBounds() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        // This intent takes the index-page path, with preUrl and a boolean flag extra instead of a
        // displayUrl.
        Intent index = new Intent().putExtra("bookName", "青云剑歌").putExtra("bookId", "1024")
                .putExtra("preUrl", "http://www.wenxuemi.com/html/1/1024/index.html").putExtra("wenxuemi", true);
        // Row 4 is the last chapter here, so the next-chapter item has nothing to open and only
        // shows a toast. The toast arrives later, so it is polled.
        ReadActivity last = openRow(index, 4);
        waitForPage(last, "三年一次的试剑大会上");
        String cached = new String(Files.readAllBytes(new File(last.getCacheDir(), "1024/102404.txt").toPath()), GBK);
        // Text from this path keeps the page's four-space indents and a blank line between
        // paragraphs.
        assertTrue(cached, cached.startsWith("    三年一次的试剑大会上") && cached.contains("\n\n    他没有用起风"));
        tapCentre(last);
        menu(R.id.bookNext);
        assertTrue(TestSupport.waitUntil(() -> "暂无最新章节".equals(ShadowToast.getTextOfLatestToast())));

        ReadActivity first = openRow(index, 1);
        waitForPage(first, "陆青背着竹篓");
        tapCentre(first);
        menu(R.id.bookPre);
        assertTrue(TestSupport.waitUntil(() -> "当前是第一章".equals(ShadowToast.getTextOfLatestToast())));

        // a chapter the site does not have
        Robolectric.buildActivity(ReadActivity.class,
                new Intent().putExtra("article", ChapterParserTest.chapter("/1_1024/102409.html"))).setup();
        // Building the reader for a chapter the site lacks must not throw; the failure shows up
        // later as a toast.
        assertTrue(TestSupport.waitUntil(() -> "网络错误，请返回重试！".equals(ShadowToast.getTextOfLatestToast())));
    }
}
