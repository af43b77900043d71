/*
 * Drives MainActivity under Robolectric, with TestSupport faking the connection. It checks the
 * three pager pages and their tabs, page changes by click and by touch swipe, the download title,
 * key handling and the network toasts shown at start. Each UI action is followed by idling the
 * main looper, so the pager's posted work runs before the asserts.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.hl.reader.ui.fragment.AppStoreFragment;
import com.hl.reader.ui.fragment.BookLocalFragment;
import com.hl.reader.ui.fragment.BookStoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J17: the tabbed main screen, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Finds a page's fragment by the tag the support FragmentPagerAdapter gives it, made of the
     * view id and the position. A page that was never created gives null, and the instanceof
     * checks then fail.
     */
    private static Fragment page(MainActivity main, int position) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static void swipeLeft(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Starts at 90% of the width and moves 10% left eight times, ending at 10%. Events are 10
        // ms apart and the up comes at 90 ms, so this is a fast drag over 80% of the pager, enough
        // for it to settle on the next page.
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            x -= pager.getWidth() * 0.1f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the settle scroll and the page-change callbacks run before the caller reads
        // getCurrentItem.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Three pages under the tab bar; tabs and a swipe change the page; download title; back once. */
    @Test
    public void tabsPagesTitleAndBack() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(pager).contains("全部")));
        assertTrue(page(main, 0) instanceof BookStoreFragment);
        TextView tab0 = main.findViewById(R.id.textview_tab0);
        TextView tab1 = main.findViewById(R.id.textview_tab1);
        TextView tab2 = main.findViewById(R.id.textview_tab2);
        assertEquals("书城 浏览记录 精品应用", tab0.getText() + " " + tab1.getText() + " " + tab2.getText());

        tab1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(main, 1) instanceof BookLocalFragment);
        // The selected tab is grey 144 and the others grey 201. After the swipe below, tab 2 takes
        // the selected colour, so the colours follow the pager and not only clicks.
        assertEquals(Color.rgb(144, 144, 144), tab1.getCurrentTextColor());
        assertEquals(Color.rgb(201, 201, 201), tab0.getCurrentTextColor());

        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(page(main, 2) instanceof AppStoreFragment);
        assertEquals(Color.rgb(144, 144, 144), tab2.getCurrentTextColor());
        tab0.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());

        main.findViewById(R.id.title_download_layout).performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());

        // keys other than back, such as volume, are left to the system
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // A single back press, sent through dispatchKeyEvent as the system would send it, only
        // shows the toast and leaves the activity running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    /** Offline: the store's no-network toast; on a mobile network with the reminder on: the data-use toast. */
    @Test
    public void networkHints() throws Exception {
        // Offline is set before the first build, so its start-up check sees no connection, and the
        // mobile prompt must not show then.
        TestSupport.offline();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast(offline.getString(R.string.network_no_setting)));
        assertFalse(ShadowToast.showedToast(offline.getString(R.string.using_mobile_network_prompt)));

        // The network type and the reminder preference are both set before the second activity is
        // built, because its setup must show the data-use prompt asserted right after.
        TestSupport.online(ConnectivityManager.TYPE_MOBILE);
        ((AppContext) offline.getApplication()).phoneInfoPrefs.edit().putBoolean("mobile3g_chek", true).commit();
        MainActivity mobile = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast(mobile.getString(R.string.using_mobile_network_prompt)));
    }
}
