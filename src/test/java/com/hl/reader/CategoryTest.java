/*
 * Robolectric tests of the speed menu's category page in HomeActivity. The tabs and one
 * AllReadListView per tab come from the site's sort page; each list fills from its category's
 * first page, pulls up for the next one and opens BookOnlineReaderPreActivity on a tap. The tests
 * reach the lists through the pager's children and their adapter field. They drive pulls either by
 * dragging over the window or by calling the list's refresh listener read out by reflection, and
 * they wait on adapter counts because pages load in the background.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.hl.reader.ui.widget.AllReadListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J12: the "speed" menu's category tabs from the mobile sort page, one paged book list each. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Test
    public void categoryTabsWithPagedBookListsOpenChapterList() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ll_speed).performClick();
        // Waits for exactly three tab views, one per category on the sort page.
        assertTrue(TestSupport.waitUntil(() -> home.findViewById(R.id.ll_skilltag) != null
                && ((ViewGroup) home.findViewById(R.id.ll_skilltag)).getChildCount() == 3));
        ViewGroup tabs = home.findViewById(R.id.ll_skilltag);
        assertEquals("玄幻魔法\n都市言情\n历史军事\n", TestSupport.screenText(tabs));

        ViewGroup pager = home.findViewById(R.id.mViewPager);
        // The pager's first child is taken as the first tab's list, which relies on the pages
        // being added in tab order.
        AllReadListView first = (AllReadListView) pager.getChildAt(0);
        ListView list = first.getRefreshableView();
        assertTrue(TestSupport.waitUntil(() -> first.adapter.getCount() == 3));
        String shown = TestSupport.screenText(list);
        // Checks the first row's title, author and opening intro, then the next row's title, so
        // both the field order and the row order are covered.
        assertTrue(shown, shown.startsWith("青云剑歌\n林间风\n简介：少年陆青从山村走来"));
        assertTrue(shown, shown.contains("更新至：第四章 试剑\n星河渡客\n苏墨白\n"));

        // scroll to the end of the list, then pull up: page 2 of 玄幻魔法 (/sort1/1_2.html)
        View screen = home.getWindow().getDecorView();
        // The drag start is 20 px above the list's bottom edge in window coordinates, so it begins
        // inside the list.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float bottom = at[1] + list.getHeight() - 20;
        // drag holds the finger at the end point for the last ten of its twenty moves before
        // lifting, so the list is moved without a fling.
        ChapterListTest.drag(screen, at[0] + 50, bottom, at[0] + 50, bottom - 250);
        ChapterListTest.drag(screen, at[0] + 50, bottom, at[0] + 50, bottom - 300);
        // Page 2 adds one book, so the count goes from 3 to 4 while the first three rows stay.
        assertTrue(TestSupport.waitUntil(() -> first.adapter.getCount() == 4));
        // getView with a null convertView builds the fourth row directly, since it may be off
        // screen.
        assertTrue(TestSupport.screenText(first.adapter.getView(3, null, list)).startsWith("灵田小仙农\n"));

        tabs.getChildAt(1).performClick();
        AllReadListView second = (AllReadListView) pager.getChildAt(1);
        // The second list's adapter can be null at first, so the wait checks for that before
        // reading its count.
        assertTrue(TestSupport.waitUntil(() -> second.adapter != null && second.adapter.getCount() == 2));
        shown = TestSupport.screenText(second);
        assertTrue(shown, shown.startsWith("南城旧巷\n") && shown.contains("\n咖啡馆的第七天\n"));

        // Position 1 is the first book because the pull view's header takes position 0, as the
        // expected extras for the first book show.
        list.performItemClick(list.getChildAt(0), 1, 1);
        Intent chapters = shadowOf(home).getNextStartedActivity();
        assertEquals(BookOnlineReaderPreActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals("青云剑歌", chapters.getStringExtra("bookName"));
        // displayUrl and bookId both carry the book's path, and preUrl is a chapter page under it.
        assertEquals("/1_1024/", chapters.getStringExtra("displayUrl"));
        assertEquals("/1_1024/", chapters.getStringExtra("bookId"));
        assertEquals("/1_1024/102404.html", chapters.getStringExtra("preUrl"));
    }

    @Test
    public void reloadKeepsRowsUntilItsPageArrivesAndAFailedPageIsAskedAgain() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        HomeActivity home = TestSupport.startHome();
        AllReadListView first = (AllReadListView) ((ViewGroup) home.findViewById(R.id.mViewPager)).getChildAt(0);
        assertTrue(TestSupport.waitUntil(() -> first.adapter.getCount() == 3));
        // onPullDownToRefresh reloads page 1, and onPullUpToRefresh asks for the next page.
        PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(first, "mOnRefreshListener2");
        // Kept by identity so the wait below can tell when the reloaded page has replaced the
        // rows.
        Object before = first.adapter.getItem(0);
        pull.onPullDownToRefresh(first);
        ListView list = first.getRefreshableView();
        // With the header at 0, position 2 is the second book, which the old rows still supply.
        list.performItemClick(list.getChildAt(1), 2, 2);  // tapped before the new page arrives
        assertEquals("星河渡客", shadowOf(home).getNextStartedActivity().getStringExtra("bookName"));
        assertTrue(TestSupport.waitUntil(() -> first.adapter.getItem(0) != before));
        // The reload replaces page 1 rather than appending it, so the count stays at 3.
        assertEquals(3, first.adapter.getCount());

        first.setCls("missing");  // page 2 is then a page the site does not have
        pull.onPullUpToRefresh(first);
        // The failed page shows the bad-request toast and must not advance the page count, as the
        // next pull-up shows.
        assertTrue(TestSupport.waitUntil(() -> home.getString(R.string.bad_request).equals(ShadowToast.getTextOfLatestToast())));
        first.setCls("1");
        pull.onPullUpToRefresh(first);
        // Reaching 4 shows that the failed page 2 was asked for again rather than skipped.
        assertTrue(TestSupport.waitUntil(() -> first.adapter.getCount() == 4));
    }

    @Test
    public void pullingTheCategoriesTwiceKeepsOnePagePerTab() throws Exception {
        // Started offline and then switched online, so the categories come only from the two pulls
        // below.
        TestSupport.offline();
        HomeActivity home = TestSupport.startHome();
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        View refresh = home.findViewById(R.id.refresh);
        PullToRefreshBase.OnRefreshListener<ScrollView> pull = ReflectionHelpers.getField(refresh, "mOnRefreshListener");
        ViewGroup tabs = home.findViewById(R.id.ll_skilltag);
        ViewPager pager = home.findViewById(R.id.mViewPager);
        for (int i = 0; i < 2; i++) {
            // Each pull installs a new pager adapter, and the wait keys on that swap.
            Object adapter = pager.getAdapter();
            pull.onRefresh((PullToRefreshBase<ScrollView>) refresh);
            assertTrue(TestSupport.waitUntil(() -> pager.getAdapter() != adapter));
        }
        // After two pulls there are still three tabs and three pages, not six.
        assertEquals("玄幻魔法\n都市言情\n历史军事\n", TestSupport.screenText(tabs));
        assertEquals(3, pager.getChildCount());
        tabs.getChildAt(1).performClick();
        AllReadListView second = (AllReadListView) pager.getChildAt(1);
        // The second tab's list still loads its own page after the repeated rebuilds.
        assertTrue(TestSupport.waitUntil(() -> second.adapter != null && second.adapter.getCount() == 2));
    }
}
