/*
 * Follows the app from SplashActivity's permission request to HomeActivity and then through the
 * side menu. Robolectric records started activities without starting them, so each step reads the
 * recorded intent with lastStarted and builds the next activity from it. shown idles the looper
 * first so pending fragment transactions are committed. The permission tests call
 * onRequestPermissionsResult directly with granted (0) or denied (-1) results and follow each
 * branch: granted, denied for good with the need_permission dialog, and denied while a rationale
 * should be shown.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.hl.reader.ui.fragment.LocalBookFragment;
import com.hl.reader.ui.fragment.NormalFragment;
import com.hl.reader.ui.fragment.SpeedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 start (SplashActivity → HomeActivity) and J2 the home menu. */
@RunWith(RobolectricTestRunner.class)
public class StartAndMenuTest {

    /**
     * A menu click commits its fragment transaction asynchronously, so findFragmentById only sees
     * the new fragment after the looper has run.
     */
    private static Fragment shown(HomeActivity home) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The newest activity the given one started, after the looper has run. */
    static Intent lastStarted(android.app.Activity activity) {
        // getNextStartedActivity also removes the intent it returns, so each call yields the next
        // started activity or null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** J1: permissions granted → HomeActivity with the sliding menu, 分类 selected, and the categories. */
    @Test
    public void startGoesHomeWithSpeedFragment() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The same three requested permissions are passed back in the result, so the names and
        // result arrays line up with the request.
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, permissions.length);
        // Granting on the shadow application first keeps any later permission check consistent
        // with the all-zero, all-granted result array below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        splash.onRequestPermissionsResult(230, permissions, new int[permissions.length]);

        Intent next = lastStarted(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertTrue(home.findViewById(R.id.layout_sliding_panel) instanceof SlidingPaneLayout);
        assertTrue(shown(home) instanceof SpeedFragment);
        // The selected row shows left_red_color with white text, while the other rows keep
        // left_background_color with no_select_white.
        assertSelected(home, R.id.ll_speed, R.id.tvspeed, R.color.left_red_color, R.color.white);
        assertSelected(home, R.id.ll_normal, R.id.tvnormal, R.color.left_background_color, R.color.no_select_white);
        // The category names arrive over the network that online set up, so this polls until they
        // appear in order, followed by a book name.
        assertTrue(TestSupport.waitUntil(() -> TestSupport.screenText(home.findViewById(R.id.content))
                .contains("玄幻魔法\n都市言情\n历史军事\n青云剑歌\n")));
    }

    /**
     * The row background must be a ColorDrawable, or the cast throws. Colors are compared as
     * resolved ints, so the check does not depend on which resource named them.
     */
    static void assertSelected(HomeActivity home, int row, int text, int background, int textColor) {
        assertEquals(home.getResources().getColor(background),
                ((ColorDrawable) home.findViewById(row).getBackground()).getColor());
        assertEquals(home.getResources().getColor(textColor), ((TextView) home.findViewById(text)).getCurrentTextColor());
    }

    /** J1 denied: for good → need_permission dialog (cancel goes home; settings, on return, too); else straight home. */
    @Test
    public void deniedPermissionShowsDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Three -1 results mean every permission was denied. With no rationale requested, the
        // splash treats this as final and shows the need_permission dialog.
        splash.onRequestPermissionsResult(230, permissions, new int[] {-1, -1, -1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.need_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(HomeActivity.class.getName(),
                lastStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second splash is needed because the first is already finishing; its positive button
        // opens the app's system details page.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        second.onRequestPermissionsResult(230, permissions, new int[] {-1, -1, -1});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = lastStarted(second);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.hl.reader", settings.getDataString());
        // A result with code 0 and no data coming back from that page also leads to HomeActivity.
        shadowOf(second).receiveResult(settings, 0, null);
        assertEquals(HomeActivity.class.getName(),
                lastStarted(second).getComponent().getClassName());

        // Once a rationale should be shown for the storage permission, the denial is not final. No
        // new dialog appears, which assertSame checks against the latest dialog from before, and
        // the splash goes straight home.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Dialog before = ShadowDialog.getLatestDialog();
        SplashActivity third = Robolectric.buildActivity(SplashActivity.class).setup().get();
        third.onRequestPermissionsResult(230, permissions, new int[] {-1, -1, -1});
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(HomeActivity.class.getName(), lastStarted(third).getComponent().getClassName());
    }

    /** J2: menu rows switch fragments, import opens LocalBookActivity, its back returns to index 2, back once toasts. */
    @Test
    public void menuSwitchesFragments() {
        TestSupport.offline();
        // Keeping the controller lets a new intent be delivered to this same HomeActivity later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();

        home.findViewById(R.id.ll_local).performClick();
        assertTrue(shown(home) instanceof LocalBookFragment);
        assertSelected(home, R.id.ll_local, R.id.tvlocal, R.color.left_red_color, R.color.white);
        assertSelected(home, R.id.ll_speed, R.id.tvspeed, R.color.left_background_color, R.color.no_select_white);
        home.findViewById(R.id.ll_normal).performClick();
        assertTrue(shown(home) instanceof NormalFragment);

        home.findViewById(R.id.ll_import).performClick();
        Intent imp = lastStarted(home);
        assertEquals(LocalBookActivity.class.getName(), imp.getComponent().getClassName());
        // Import starts LocalBookActivity while leaving the local fragment shown.
        assertTrue(shown(home) instanceof LocalBookFragment);

        home.findViewById(R.id.ll_speed).performClick();
        assertTrue(shown(home) instanceof SpeedFragment);
        LocalBookActivity local = Robolectric.buildActivity(LocalBookActivity.class, imp).setup().get();
        local.findViewById(R.id.titlebar_leftbutton).performClick();
        Intent back = lastStarted(local);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // newIntent delivers the back intent to the existing HomeActivity. That brings back the
        // local fragment even though the speed fragment was showing.
        controller.newIntent(back);
        assertTrue(shown(home) instanceof LocalBookFragment);

        // The first back press only shows the toast and keeps the activity open.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // onKeyDown answers false for the volume key, so keys it does not handle fall through to
        // default handling.
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
