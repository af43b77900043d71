/*
 * Tests ChapterCache's parsers and BookFetcher's list loaders with GBK bytes shaped like the novel
 * site's mobile and www pages. Chapter lists and indexes are parsed at once and returned. Chapter
 * bodies are cut and written to the cache folder under the book id, and one message per chapter
 * reaches the handler. Tests therefore wait on the collected codes before reading a file back as
 * GBK. The later tests feed pages that lack the markers the parsers cut at, and a malformed page
 * that must end only its parse thread.
 */
package com.hl.reader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.hl.reader.AboutActivity;
import com.hl.reader.AppContext;
import com.hl.reader.TestSupport;
import com.hl.reader.bean.BookOnlineDetail;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The parsers behind J9, J10 and J12: where they cut the pages, and what a missing marker does. */
@RunWith(RobolectricTestRunner.class)
public class ChapterParserTest {
    /**
     * Fixture pages are encoded, and cached files decoded, with this one charset, matching the
     * bytes the parsers are given.
     */
    static final Charset GBK = Charset.forName("GBK");
    final List<Integer> messages = new ArrayList<>();
    /**
     * The callback returns List.add's result, true, so every message counts as handled.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));
    final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
    final ChapterCache cache = new ChapterCache(app, handler);

    static byte[] gbk(String s) {
        return s.getBytes(GBK);
    }

    /**
     * Every chapter belongs to book 1024, so its cached file lands in the 1024 folder; only the
     * URL varies.
     */
    public static BookOnlineDetail chapter(String url) {
        BookOnlineDetail detail = new BookOnlineDetail();
        detail.setBookId("1024");
        detail.setBookName("青云剑歌");
        detail.setPreArticleUrl(url);
        return detail;
    }

    String cached(String url) throws Exception {
        String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        return new String(Files.readAllBytes(new File(app.getCacheDir(), "1024/" + name + ".txt").toPath()), GBK);
    }

    @Test
    public void chapterListAndIndexPages() {
        // The links inside ul.chapter become chapters, and the listpage block must follow them:
        // with that class renamed the parser returns an empty list.
        String mobile = "<a class=\"chapter\" href=\"/\">目录</a><ul class=\"chapter\">\n"
                + "<li><a href=\"/1_1024/102401.html\">第一章 山门</a></li>\n"
                + "<li><a href=\"/1_1024/102402.html\">第二章 旧剑</a></li>\n</ul>\n<div class=\"listpage\">1/2</div>";
        List<BookOnlineDetail> list = cache.parseChapterList(gbk(mobile), "http://m.wenxuemi.com/1_1024/", "1024", "青云剑歌");
        assertEquals(2, list.size());
        assertEquals("第二章 旧剑", list.get(1).getArticleName());
        // The href is kept relative as it appears, and the page URL passed in is stored separately
        // as the pre URL.
        assertEquals("/1_1024/102402.html", list.get(1).getPreArticleUrl());
        assertEquals("http://m.wenxuemi.com/1_1024/", list.get(1).getPreUrl());
        assertTrue(cache.parseChapterList(gbk(mobile.replace("listpage", "pages")), "u", "1024", "青云剑歌").isEmpty());
        // A page with no list markers at all also gives an empty list rather than an exception.
        assertTrue(cache.parseChapterList(gbk("<html>出错了</html>"), "u", "1024", "青云剑歌").isEmpty());

        // The first dl holds only a heading and no links, so both expected chapters come from the
        // dl inside div#list.
        String index = "<dl><dt>最新章节</dt></dl><div id=\"list\"><dl>\n<dt>《青云剑歌》正文</dt>\n"
                + "<dd><a href=\"http://www.wenxuemi.com/html/1/1024/102401.html\">第一章 山门</a></dd>\n"
                + "<dd><a href=\"http://www.wenxuemi.com/html/1/1024/102402.html\">第二章 旧剑</a></dd>\n</dl></div>";
        list = cache.parseChapterIndex(gbk(index), "http://www.wenxuemi.com/html/1/1024/", "1024", "青云剑歌");
        assertEquals(2, list.size());
        assertEquals("第一章 山门", list.get(0).getArticleName());
        assertEquals("http://www.wenxuemi.com/html/1/1024/102401.html", list.get(0).getPreArticleUrl());
        assertEquals("http://www.wenxuemi.com/html/1/1024/", list.get(0).getPreUrl());
        // With every closing dl tag removed the index has no end marker, and the parser must
        // return an empty list.
        assertTrue(cache.parseChapterIndex(gbk(index.replace("</dl>", "")), "u", "1024", "青云剑歌").isEmpty());
    }

    @Test
    public void mobileChapterCutAtNr1() throws Exception {
        // The expected text shows what the cut does: &nbsp; indents are dropped, tags are removed
        // and their line breaks kept. The cut runs up to the nr_page block, so the newline after
        // the closing divs survives, then CRLF is appended.
        cache.cacheNovelArticle(gbk("<div id=\"nr_title\">第一章</div><div id=\"nr\"><div id=\"nr1\">&nbsp;&nbsp;甲段上山。<br />\n"
                + "<br />\n&nbsp;&nbsp;乙段下山。</div></div>\n<div class=\"nr_page\"><a href=\"/\">目录</a></div>"),
                chapter("/1_1024/102401.html"));
        // This page has div#nr but no div#nr1, the case the test treats as having no marker.
        String page = "<html><div id=\"nr\">页面改版了</div></html>";
        cache.cacheNovelArticle(gbk(page), chapter("/1_1024/102402.html"));
        // The writes happen off the test thread; waiting for two messages makes sure both files
        // exist before they are read.
        assertTrue(TestSupport.waitUntil(() -> messages.size() == 2));
        // A successful write posts 256, so this list shows both chapters were written but not
        // which one finished first.
        assertEquals(List.of(256, 256), messages);
        assertEquals("甲段上山。\n\n乙段下山。\n\r\n", cached("/1_1024/102401.html"));
        // without the marker the page is kept as it came
        assertEquals(page + "\r\n", cached("/1_1024/102402.html"));
    }

    @Test
    public void wwwChapterCutAtTextAreaOrContent() throws Exception {
        // For text_area each &nbsp; becomes a plain space and each <br /> a newline. For content
        // the indent and the <br /> are dropped entirely. A page with neither marker is written as
        // a fixed error text.
        BookOnlineDetail text = chapter("http://www.wenxuemi.com/html/1/1024/102401.html");
        cache.cacheTextArticle(gbk("<div class=\"bookname\"><h1>第一章</h1></div>\n<div id=\"text_area\">&nbsp;&nbsp;甲段。"
                + "<br /><br />&nbsp;&nbsp;乙段。</div>\n<div class=\"bottem\"></div>"), text);
        cache.cacheTextArticle(gbk("<h1>第二章</h1><div id=\"content\">&nbsp;&nbsp;丙段。<br />丁段。</div>"),
                chapter("http://www.wenxuemi.com/html/1/1024/102402.html"));
        cache.cacheTextArticle(gbk("<div class=\"block\">页面不存在！</div>"),
                chapter("http://www.wenxuemi.com/html/1/1024/102403.html"));
        assertTrue(TestSupport.waitUntil(() -> messages.size() == 3));
        assertEquals("  甲段。\n\n  乙段。\r\n", cached(text.getPreArticleUrl()));
        // Only the last path segment names the cache file, so this short URL reaches the file of
        // the full chapter URL.
        assertEquals("丙段。丁段。\r\n", cached("/102402.html"));
        assertEquals("内容出错,请联系QQ\r\n", cached("/102403.html"));
    }

    @Test
    public void categoryAndBookListPagesWithoutMarkers() throws Exception {
        // Puts the device online over Wi-Fi before the fetcher makes real requests.
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        // AboutActivity is used only as a live activity for the fetcher and the loading dialog.
        Activity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        BookFetcher fetcher = new BookFetcher(screen, handler);
        // the sort page has no "toptab": the list gets nothing, the loading dialog closes
        app.showLoadingMore(screen);
        fetcher.loadBookList("http://m.wenxuemi.com/sort.html", null);
        assertTrue(TestSupport.waitUntil(() -> !app.loadingDialog.isShowing()));
        // a chapter list page has no "content\">": no categories
        app.showLoadingMore(screen);
        fetcher.refreshBooks(null, "http://m.wenxuemi.com/1_1024/");
        assertTrue(TestSupport.waitUntil(() -> !app.loadingDialog.isShowing()));
        // a page the site does not have: the failure message, and nothing before it
        fetcher.loadBookList("http://m.wenxuemi.com/sort9/", null);
        assertTrue(TestSupport.waitUntil(() -> !messages.isEmpty()));
        // Exactly one message, 4000, and nothing was posted before it.
        assertEquals(List.of(4000), messages);
        assertTrue(app.cachedBooks.isEmpty());

        // a sort page whose second item lost its "</a>": the parse thread ends without killing the app
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = gbk("<div class=\"content\"><ul><li><a href=\"/sort1/\">玄幻魔法</a></li>"
                + "<li><a href=\"/sort2/\">都市言情</li></ul></div><div class=\"footer\">文学迷</div>");
        // Every request, whatever its path, gets this one page; closing the exchange ends the
        // response.
        cut.createContext("/", ex -> {
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        cut.start();
        List<Throwable> crashes = new ArrayList<>();
        // The default uncaught handler is swapped so an exception on the parse thread is recorded
        // instead of ending the run; finally restores the one that was set.
        Thread.UncaughtExceptionHandler given = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            fetcher.refreshBooks(null, "http://127.0.0.1:" + cut.getAddress().getPort() + "/sort.html");
            // Two entries are expected, so both li items must be picked up despite the missing
            // tag.
            assertTrue(TestSupport.waitUntil(() -> app.cachedBooks.size() == 2));
            // The extra 300 ms gives the parse thread time to throw after it has filled the list.
            Thread.sleep(300);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(given);
            cut.stop(0);
        }
    }

    @Test
    public void chaptersWithoutExtensionCutOffOrWithoutUrl() throws Exception {
        // Covers chapter URLs without .html, a www page cut off before its closing div, and a
        // chapter with no URL; the null-URL chapter is checked only through its message.
        cache.cacheNovelArticle(gbk("<div id=\"nr1\">甲段。</div>\n<div class=\"nr_page\"></div>"), chapter("/1_1024/102405"));
        // a www chapter cut off before its closing div keeps what came
        cache.cacheTextArticle(gbk("<div id=\"text_area\">&nbsp;&nbsp;乙段。<br />丙"),
                chapter("http://www.wenxuemi.com/html/1/1024/102406"));
        cache.cacheTextArticle(gbk("<div id=\"content\">丁段。"), chapter("/102407"));
        cache.cacheTextArticle(gbk("<div id=\"text_area\">戊段。</div>"), chapter(null));
        assertTrue(TestSupport.waitUntil(() -> messages.size() == 4));
        assertEquals(List.of(256, 256, 256, 256), messages);
        // Extensionless URLs are read back with a trailing dot so the helper's cut yields the bare
        // id.
        assertEquals("甲段。\n\r\n", cached("/102405."));
        // The cut-off text_area keeps the indent spaces, the newline from the <br /> and the
        // trailing 丙 that has no closing tag.
        assertEquals("  乙段。\n丙\r\n", cached("/102406."));
        assertEquals("丁段。\r\n", cached("/102407."));
    }
}
