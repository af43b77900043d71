/*
 * Opens ListActivity from a store card's more button and DetailActivity from a grid book or a list
 * row, checking that each intent carries URLs derived from the book id. The list test pages up and
 * refreshes through the pull-to-refresh listener, then opens a detail and checks the key handling.
 * The detail test checks the loaded fields, the description toggle, the book row saved in
 * ReaderDao and the buttons leading on to downloads and chapters. titles reads the list adapter
 * and text reads a TextView, so the assertions compare plain strings.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.BookMoreTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J4: a card's "全部" opens the category list; J5: a grid book opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class ListAndDetailTest {

    /**
     * Reads the book names in adapter order; every item is cast to BookContents.
     */
    static List<String> titles(ListActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            names.add(((BookContents) list.adapter.getItem(i)).getBook_name());
        }
        return names;
    }

    @Test
    public void allButtonOpensTheListThatPagesAndOpensADetail() throws Exception {
        HomeActivity home = BookStoreTest.openStore();
        // showCard returns the card's view, and its more button starts the list with the card name
        // and the card's ranking URL.
        BookStoreTest.showCard(home, "总排行").findViewById(R.id.card_limit_grid_more_game).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("总排行", started.getStringExtra("cardName"));
        assertEquals("http://www.wenxuemi.com/files/article/topallvisit/0/1.htm",
                ((BookMoreTabs) started.getSerializableExtra("moreTab")).getAction_url());

        ListActivity list = Robolectric.buildActivity(ListActivity.class, started).setup().get();
        // The first page holds three books, and each row shows the name, the latest chapter and
        // the word count on separate lines.
        assertTrue(TestSupport.waitUntil(() -> list.adapter.getCount() == 3));
        assertEquals("总排行", ((TextView) list.findViewById(R.id.base_title)).getText().toString());
        assertEquals(List.of("剑起北荒", "青云剑歌", "长安烽火录"), titles(list));
        String screen = TestSupport.screenText(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains("剑起北荒\n第四章 白狼\n203万字"));

        PullToRefreshListView pull = list.findViewById(R.id.listpage_view);
        // No real drag happens under Robolectric, so the library's private listener is read by
        // reflection and called directly.
        PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(pull, "mOnRefreshListener2");
        // Puts the view in its refreshing state without scrolling, so the wait below ends only
        // once the load has finished and the refresh is marked complete.
        pull.setRefreshing(false);
        listener.onPullUpToRefresh(pull);
        // Pulling up appends the second page: the three new books follow the first three, giving
        // six.
        assertTrue(TestSupport.waitUntil(() -> list.adapter.getCount() == 6 && !pull.isRefreshing()));
        assertEquals(List.of("剑起北荒", "青云剑歌", "长安烽火录", "星河渡客", "大明边军", "南城旧巷"), titles(list));
        // pulling down loads the current page again: nothing is listed twice
        pull.setRefreshing(false);
        listener.onPullDownToRefresh(pull);
        assertTrue(TestSupport.waitUntil(() -> !pull.isRefreshing()));
        assertEquals(List.of("剑起北荒", "青云剑歌", "长安烽火录", "星河渡客", "大明边军", "南城旧巷"), titles(list));

        ListView rows = pull.getRefreshableView();
        // Header rows come first, so header count plus 3 picks the fourth book; its view is built
        // through the adapter because it may not be on screen.
        int position = rows.getHeaderViewsCount() + 3;
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("星河渡客", detail.getStringExtra("bookName"));
        // Every URL is derived from id 2718: info/2/2718.htm and html/2/2718/index.html nest the
        // id under its first digit, the cover is 2718s.jpg, and the download is packdown with
        // id=2718.
        assertEquals("2718", detail.getStringExtra("bookId"));
        assertEquals("http://www.wenxuemi.com/info/2/2718.htm", detail.getStringExtra("displayUrl"));
        assertEquals("http://www.wenxuemi.com/html/2/2718/index.html", detail.getStringExtra("preUrl"));
        assertEquals("http://www.wenxuemi.com/image/2/2718/2718s.jpg", detail.getStringExtra("iconUrl"));
        assertEquals("http://www.wenxuemi.com/modules/article/packdown.php?id=2718&type=txt",
                detail.getStringExtra("downloadUrl"));

        // The list does not consume the volume keys; a full back press, down then up, finishes the
        // activity.
        assertFalse(list.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
    }

    @Test
    public void gridBookOpensItsDetailWhichIsSavedAndOpensDownloadsAndChapters() throws Exception {
        HomeActivity home = BookStoreTest.openStore();
        GridView grid = BookStoreTest.showCard(home, "封面推荐").findViewById(R.id.card_limit_grid_girdview);
        // The first grid cell holds the book with id 1024, so its URLs nest under "1".
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1024", started.getStringExtra("bookId"));
        assertEquals("http://www.wenxuemi.com/info/1/1024.htm", started.getStringExtra("displayUrl"));
        assertEquals("http://www.wenxuemi.com/html/1/1024/index.html", started.getStringExtra("preUrl"));

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, started).setup().get();
        TextView author = detail.findViewById(R.id.app_version);
        // The details load asynchronously, so the author text is what the test waits for before
        // checking the other fields.
        assertTrue(TestSupport.waitUntil(() -> "林间风".contentEquals(author.getText())));
        assertEquals("青云剑歌", text(detail, R.id.app_name));
        assertEquals("玄幻魔法", text(detail, R.id.title_app_name));
        assertEquals("126万字", text(detail, R.id.app_size_desc));
        assertEquals("2024-05-18", text(detail, R.id.app_update_time));
        assertEquals("98213次点击", text(detail, R.id.app_download_desc));
        // the description: short first, then long and short again with the toggle button
        String shortDesc = "少年陆青从山村走来，拜入青云山门下，只为寻回失踪多年的师父。一柄旧剑，一本残谱，他在群峰之间走出了自己的剑道。\n"
                + "宗门之内暗流涌动，山门之外妖兽横行。他曾以为练剑只为自保，后来才明白，剑在手中";
        // The short description is cut and ends in "..."; each toggle press switches between the
        // full text and the short one.
        assertEquals(shortDesc + "...", text(detail, R.id.app_detail_desc));
        detail.findViewById(R.id.btn_toggle_desc).performClick();
        assertEquals(shortDesc + "，便要替身后的人挡住风雨。", text(detail, R.id.app_detail_desc));
        detail.findViewById(R.id.btn_toggle_desc).performClick();
        assertEquals(shortDesc + "...", text(detail, R.id.app_detail_desc));

        // the book's details are saved over the row the home page stored
        BookContents saved = ((AppContext) detail.getApplication()).readerDao.searchBooks("青云剑歌").get(0);
        assertEquals("林间风", saved.getBook_author());
        // The saved row now holds the author and latest chapter from the detail page.
        assertEquals("第四章 试剑", saved.getUpdate_article());

        detail.findViewById(R.id.btn_download_manage).performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(R.id.btn_online_read).performClick();
        Intent chapters = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookOnlineReaderPreActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals("http://www.wenxuemi.com/html/1/1024/index.html", chapters.getStringExtra("preUrl"));
        // The online read button also passes a boolean flag, checked here, alongside the chapter
        // index URL and the book name.
        assertTrue(chapters.getBooleanExtra("wenxuemi", false));
        assertEquals("青云剑歌", chapters.getStringExtra("bookName"));
    }

    /**
     * The view must be a TextView; any other view type makes the cast throw.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
