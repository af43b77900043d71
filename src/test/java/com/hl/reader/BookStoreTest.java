/*
 * Robolectric tests that drive HomeActivity's store page as a user would and read back what is on
 * screen. Each test goes online or offline through TestSupport, opens the store with the ll_normal
 * tab and waits until the store fragment's adapter holds the five expected cards. screenText then
 * flattens a card's visible views into lines for comparison. A refresh is triggered by calling the
 * pull view's own listener, read out by reflection, so the fragment's real refresh path runs. The
 * last test binds a lone CardViewGrid with no activity at all.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.adapter.CardGridAdapter;
import com.hl.reader.bean.BookCard;
import com.hl.reader.ui.fragment.BookStoreFragment;
import com.hl.reader.ui.widget.CardViewGrid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J3: the book store page of HomeActivity: cards from the site, pull to refresh, cards from the DB offline. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {

    /** Opens HomeActivity online and waits for the store's cards. */
    static HomeActivity openStore() throws Exception {
        // Set before startHome so the loads that run at startup already see a network.
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        HomeActivity home = TestSupport.startHome();
        home.findViewById(R.id.ll_normal).performClick();
        // Waits for all five cards rather than just a non-null adapter, because the cards arrive
        // from a background load.
        assertTrue(TestSupport.waitUntil(() -> cards(home) != null && cards(home).getCount() == 5));
        return home;
    }

    static CardGridAdapter cards(HomeActivity home) {
        // The store fragment is reached through the application object and is null until the store
        // page has been created, hence the null check.
        BookStoreFragment store = ((AppContext) home.getApplication()).bookStoreFragment;
        return store == null ? null : store.bookAdapter;
    }

    static PullToRefreshListView storeList(HomeActivity home) {
        // Assumes the store fragment exists and has a view, so call it only after openStore or an
        // equivalent wait.
        return ((AppContext) home.getApplication()).bookStoreFragment.getView()
                .findViewById(R.id.fragment_bookstore_view_main_listview);
    }

    /** Scrolls the store to the card with this title, as a person would, and gives its view. */
    static CardViewGrid showCard(HomeActivity home, String name) throws Exception {
        ListView list = storeList(home).getRefreshableView();
        // Selection positions count list headers, so the header count is added to the card's
        // adapter index; a name not among the cards gives indexOf -1, and the wait below then
        // fails with the name as its message.
        list.setSelection(list.getHeaderViewsCount() + cardNames(cards(home)).indexOf(name));
        // A one-element array lets the lambda hand the found view back out.
        CardViewGrid[] found = new CardViewGrid[1];
        assertTrue(name, TestSupport.waitUntil(() -> (found[0] = find(list, name)) != null));
        return found[0];
    }

    /**
     * Depth-first search for the first CardViewGrid whose title view shows name; only views
     * currently attached to the list are seen, which is why showCard scrolls first.
     */
    private static CardViewGrid find(View view, String name) {
        if (view instanceof CardViewGrid
                && name.equals(((TextView) view.findViewById(R.id.card_limit_grid_name)).getText().toString())) {
            return (CardViewGrid) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CardViewGrid found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> cardNames(CardGridAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Reads the adapter's data, not the screen, so cards that are off screen are included.
            names.add(((BookCard) adapter.getItem(i)).getCardName());
        }
        return names;
    }

    @Test
    public void storeShowsHomePageCardsAndPullRefreshesThem() throws Exception {
        HomeActivity home = openStore();
        CardGridAdapter adapter = cards(home);
        assertEquals(List.of("封面推荐", "总排行", "玄幻魔法", "都市言情", "历史军事"), cardNames(adapter));
        // the banner: the first four books, shown in full grid rows of three; the ranking, by total clicks
        assertEquals("封面推荐\n>\n全部\n青云剑歌\n下载\n星河渡客\n下载\n剑起北荒\n下载\n",
                TestSupport.screenText(showCard(home, "封面推荐")));
        assertEquals("总排行\n>\n全部\n剑起北荒\n下载\n青云剑歌\n下载\n长安烽火录\n下载\n星河渡客\n下载\n大明边军\n下载\n"
                + "南城旧巷\n下载\n", TestSupport.screenText(showCard(home, "总排行")));

        PullToRefreshListView pull = storeList(home);
        Object before = adapter.getItem(0);
        // Puts the view into the refreshing state as a pull would, so the wait below can see that
        // state cleared once the new cards land.
        pull.setRefreshing(false);
        // The listener field is private to the library, so reflection reads it; calling it runs
        // the fragment's own refresh code.
        PullToRefreshBase.OnRefreshListener<ListView> listener = ReflectionHelpers.getField(pull, "mOnRefreshListener");
        listener.onRefresh(pull);
        // A changed identity for item 0 shows the adapter received fresh objects rather than the
        // same list redrawn.
        assertTrue(TestSupport.waitUntil(() -> adapter.getItem(0) != before && !pull.isRefreshing()));
        // Same order and the same banner rows after the refresh, so a reload neither duplicates
        // nor reorders cards.
        assertEquals(List.of("封面推荐", "总排行", "玄幻魔法", "都市言情", "历史军事"), cardNames(adapter));
        assertEquals("封面推荐\n>\n全部\n青云剑歌\n下载\n星河渡客\n下载\n剑起北荒\n下载\n",
                TestSupport.screenText(showCard(home, "封面推荐")));
    }

    @Test
    public void offlineStoreShowsTheCardsSavedByAnEarlierLoad() throws Exception {
        // started without a network, so the categories save no cards; the store then loads online
        TestSupport.offline();
        HomeActivity first = TestSupport.startHome();
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        first.findViewById(R.id.ll_normal).performClick();
        assertTrue(TestSupport.waitUntil(() -> cards(first) != null && cards(first).getCount() == 5));
        // Going offline before the second start makes the new activity fall back to the cards the
        // first one saved.
        TestSupport.offline();
        HomeActivity home = TestSupport.startHome();
        home.findViewById(R.id.ll_normal).performClick();
        // Runs the queued main-thread work, so the offline toast and the stored cards are in place
        // without polling.
        shadowOf(Looper.getMainLooper()).idle();
        // The offline path shows the network toast and still fills the store.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_no_setting),
                ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("封面推荐", "总排行", "玄幻魔法", "都市言情", "历史军事"), cardNames(cards(home)));
        assertEquals("封面推荐\n>\n全部\n青云剑歌\n下载\n星河渡客\n下载\n剑起北荒\n下载\n",
                TestSupport.screenText(showCard(home, "封面推荐")));
        // each book is stored once, under the first card it came in: the ranking keeps those not in the banner
        assertEquals("总排行\n>\n全部\n长安烽火录\n下载\n大明边军\n下载\n南城旧巷\n下载\n",
                TestSupport.screenText(showCard(home, "总排行")));
    }

    @Test
    public void cardWithoutTabsHidesItsAllButton() {
        // Built from the application context, with no activity or list around it.
        CardViewGrid view = new CardViewGrid(RuntimeEnvironment.getApplication());
        BookCard card = new BookCard();
        // Only a name is set, so the card has no tabs.
        card.setCardName("新书");
        view.bind(card);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.card_limit_grid_more_game).getVisibility());
    }
}
