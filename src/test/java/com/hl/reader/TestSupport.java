/*
 * Static helpers shared by the tests and the start run. online and offline replace the shadow
 * ConnectivityManager's networks so the app's network checks see the chosen state. waitUntil polls
 * by idling the main looper, which lets results posted from background threads arrive. startHome
 * and screenText build on it to give a ready HomeActivity and read what it shows.
 */
package com.hl.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hl.reader.site.SiteServer;
import com.hl.reader.util.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What the tests and the start share: the site stand-in, a network, and waiting on callbacks. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the site stand-in and gives the device a connected network of the given type. */
    public static void online(int type) throws Exception {
        // SiteServer is started before the network is reported connected.
        SiteServer.start();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The type name is set by reflection to match the type; any type other than TYPE_WIFI is
        // named MOBILE.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing first leaves the set network as the only one known to the manager.
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /** No network at all. */
    public static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        // A null active network is how the shadow manager reports no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock, not looper time. Each round idles, checks, then sleeps
        // 20 ms so background threads can progress, giving at most about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** HomeActivity as it starts: online, its categories load behind a dialog before the menu can be used. */
    public static HomeActivity startHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup tabs = home.findViewById(R.id.ll_skilltag);
        // Returns once the device is offline or the tab strip has children. The result is ignored,
        // so after ten seconds it returns anyway.
        waitUntil(() -> !FileUtils.isNetworkAvailable(home) || tabs.getChildCount() > 0);
        return home;
    }

    /** The texts of the visible TextViews under a view, one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE skips its whole subtree; recursion order follows child order,
        // so lines come out in layout order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so the result holds no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
