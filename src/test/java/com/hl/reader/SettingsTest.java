/*
 * Drives the settings screen (DownloadActivity) and AboutActivity and checks what each click
 * leaves behind: preferences, files, database rows, dialogs, toasts and started intents. Each test
 * builds a fresh activity with setup() and clicks a view. It then idles the main looper or polls
 * with TestSupport.waitUntil before asserting, because the results show up only after posted work
 * has run. switchOn reads the switch widget's state by reflection, and write seeds one file in a
 * given folder.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.hl.reader.database.ReaderDao;
import com.hl.reader.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

/** J15 settings / download manager and J16 about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The switch state is read from the widget's private field "opened" through ReflectionHelpers,
     * since the tests compare that field rather than any public getter.
     */
    private static boolean switchOn(View switchView) {
        return ReflectionHelpers.getField(switchView, "opened");
    }

    /**
     * mkdirs comes first because FileWriter does not create missing parent folders. The content
     * never matters; later checks only ask whether the file still exists.
     */
    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter out = new FileWriter(file)) {
            out.write("第一章");
        }
        return file;
    }

    /** J15: the mobile-network reminder switch is saved in prefs and read back on the next start. */
    @Test
    public void reminderSwitchSavedInPrefs() {
        DownloadActivity settings = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        SharedPreferences prefs = ((AppContext) settings.getApplication()).phoneInfoPrefs;
        View switchView = settings.findViewById(R.id.switch_button_notify_me_2g3g);
        assertFalse(switchOn(switchView));

        // Idling the main looper after the click runs whatever the click posted, so the preference
        // and the switch are read in their settled state.
        switchView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default passed here is the opposite of the expected value, so a key that was never
        // written fails the assertion. The same holds for the true default when the switch is
        // turned off again.
        assertTrue(prefs.getBoolean("mobile3g_chek", false));
        assertTrue(switchOn(switchView));
        // A second activity is built from scratch so that its switch can only be on if it read the
        // saved preference during creation, not from the first widget's memory.
        View again = Robolectric.buildActivity(DownloadActivity.class).setup().get()
                .findViewById(R.id.switch_button_notify_me_2g3g);
        assertTrue(switchOn(again));

        switchView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("mobile3g_chek", true));
        assertFalse(switchOn(switchView));
    }

    /** J15: clear cache → confirm → cached files and the DB emptied, success toast. */
    @Test
    public void clearCacheEmptiesFilesAndDb() throws Exception {
        DownloadActivity settings = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        AppContext app = (AppContext) settings.getApplication();
        // The four files cover the chapter cache inside a book folder, the icon cache, and the
        // app's internal files and cache folders; clearing must remove all four.
        File chapter = write(new File(StoragePaths.cacheDir, "1024"), "1.txt");
        File icon = write(new File(StoragePaths.iconCacheDir), "cover.jpg");
        File internal = write(settings.getFilesDir(), "page.html");
        File cached = write(settings.getCacheDir(), "tmp.dat");
        Thread[] clearedOn = new Thread[1];
        // The subclass records the thread that calls clearAll and then delegates. Assigning it to
        // app.readerDao makes the activity use this instance, so the thread check below sees the
        // real call.
        ReaderDao dao = app.readerDao = new ReaderDao(app) {
            @Override
            public void clearAll() {
                clearedOn[0] = Thread.currentThread();
                super.clearAll();
            }
        };
        // One shelf row and one history row give loadLocalBooks and loadHistory something to lose;
        // both answer null once their tables are empty.
        dao.addBook("青云剑歌");
        dao.insertHistory("星河渡客", "2024-01-01");

        settings.findViewById(R.id.clear_cache).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btn_confirm).performClick();
        // the clearing runs off the main thread, which keeps drawing the loading dialog
        assertTrue(TestSupport.waitUntil(() -> clearedOn[0] != null && !app.loadingDialog.isShowing()));
        assertNotSame(Looper.getMainLooper().getThread(), clearedOn[0]);

        assertFalse(confirm.isShowing());
        assertFalse(chapter.exists() || icon.exists() || internal.exists() || cached.exists());
        // An emptied table answers null rather than an empty list, which is the DAO's rule for
        // these loaders.
        assertNull(dao.loadLocalBooks());
        assertNull(dao.loadHistory());
        assertFalse(app.loadingDialog.isShowing());
        assertEquals(settings.getString(R.string.settings_dialog_clear_cache_success),
                ShadowToast.getTextOfLatestToast());
    }

    /** J15 about row → J16 AboutActivity shows its title and text; the back buttons finish both. */
    @Test
    public void aboutOpensAndGoesBack() {
        DownloadActivity settings = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        settings.findViewById(R.id.app_about).performClick();
        // getNextStartedActivity only hands back the intent the click recorded, so AboutActivity
        // is built from that intent in the next step.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        String screen = TestSupport.screenText(about.getWindow().getDecorView());
        // The whole screen text is the assertion message, so a failure prints what was actually
        // shown.
        assertTrue(screen, screen.contains("关于") && screen.contains("小说阅读"));
        about.findViewById(R.id.titlebar_leftbutton).performClick();
        // isFinishing turns true once the back button has called finish, which is how leaving each
        // screen is observed.
        assertTrue(about.isFinishing());
        settings.findViewById(R.id.titlebar_leftbutton).performClick();
        assertTrue(settings.isFinishing());
    }
}
