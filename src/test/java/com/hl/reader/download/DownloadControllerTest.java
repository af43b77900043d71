/*
 * Inflates a list row's download button, binds it to a BookContents through DownloadController,
 * and checks what the binding does with the download folder and the DownloadDao rows. It checks
 * whether rows are dropped, whether a click listener is attached, and what title and progress the
 * button shows. It also checks which download state each button text maps to. The activity, book
 * and DAO are fields, so each test must set the book's id and name before calling boundButton.
 */
package com.hl.reader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.hl.reader.R;
import com.hl.reader.bean.BookContents;
import com.hl.reader.database2.DownloadInfo;
import com.hl.reader.ui.widget.DownloadButton;
import com.hl.reader.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;

/** How a download button is bound from the files and rows, and the states its texts give. */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts with its own activity
     * and an empty BookContents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BookContents book = new BookContents();
    private final DownloadDao dao = new DownloadDao(activity);

    /**
     * Inflates a fresh row with no parent on every call, so each bind starts from an untouched
     * button rather than one an earlier bind has changed.
     */
    private DownloadButton boundButton() {
        DownloadButton button = LayoutInflater.from(activity).inflate(R.layout.layou_listpage_adapter, null)
                .findViewById(R.id.adapter_down_btn);
        new DownloadController(activity).bindButton(button, book);
        return button;
    }

    /**
     * Adds one row keyed by the book's current URL, id and name, with the numeric arguments as
     * they stand; call it only after those fields are set.
     */
    private void insertRow() {
        dao.insertInfos(Collections.singletonList(new DownloadInfo(0, 0, 99, 10,
                book.getBook_download_url(), book.getBook_id(), book.getBook_name(), 2)));
    }

    @Test
    public void bindButtonFollowsFilesAndRows() throws Exception {
        book.setBook_id("8642");
        book.setBook_name("大明边军");
        book.setBook_download_url("http://www.wenxuemi.com/modules/article/packdown.php?id=8642&type=txt");
        // Both possible files are deleted first, so a leftover from an earlier run cannot decide
        // the binding; the results are ignored because the files may not exist.
        File tmp = new File(StoragePaths.downloadDir, "大明边军.tmp");
        File txt = new File(StoragePaths.downloadDir, "大明边军.txt");
        tmp.delete();
        txt.delete();

        // Rows without a file are dropped; the button gets its listener.
        insertRow();
        assertTrue(boundButton().hasOnClickListeners());
        assertTrue(dao.queryByBookId("8642").isEmpty());

        // A .tmp keeps its rows.
        insertRow();
        // The order matters: the row is inserted while no file exists and the bind runs after the
        // .tmp is created, so the row must survive only because of that file.
        assertTrue(tmp.createNewFile());
        assertTrue(boundButton().hasOnClickListeners());
        assertEquals(1, dao.queryByBookId("8642").size());

        // A finished .txt: "open", full bar, no listener.
        assertTrue(tmp.delete());
        assertTrue(txt.createNewFile());
        DownloadButton button = boundButton();
        assertEquals(activity.getString(R.string.book_download_open), button.getBtnTitle());
        assertEquals(100, button.getProgressBar().getProgress());
        assertFalse(button.hasOnClickListeners());
        txt.delete();
    }

    @Test
    public void textStatesDecideWhatTheListenerDoes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        book.setBook_id("4096");
        book.setBook_name("灵田小仙农");
        DownloadButton button = boundButton();
        // Each pair is a string resource set as the button text and the state getDownloadState
        // must then report; the last pair leaves the pause text on the button for the click below.
        int[][] states = {{R.string.cancel, 1}, {R.string.book_download_open, 2}, {R.string.book_download_retry, 0},
                {R.string.book_download_pause, 1}};
        for (int[] state : states) {
            button.setText(state[0]);
            assertEquals(state[1], button.getDownloadState());
        }
        // While paused a tap offers the cancel.
        button.performClick();
        // The dialog is the newest one Robolectric recorded, so the assertion relies on the click
        // being the last thing to open one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.book_download_cacel_if),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void reboundButtonFollowsOnlyItsNewBook() {
        book.setBook_id("4096");
        book.setBook_name("灵田小仙农");
        DownloadButton button = boundButton();
        // The row now shows another book, as after a reload of the list.
        BookContents other = new BookContents();
        other.setBook_id("8642");
        other.setBook_name("大明边军");
        // The same button is rebound by a new controller, as a recycled list row would be.
        new DownloadController(activity).bindButton(button, other);
        // The position extra carries the old book's id; idling the main looper delivers the
        // broadcast before the check, and the bar must stay at 0.
        activity.sendBroadcast(new Intent("action_update").putExtra("position", 4096).putExtra("finished", 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, button.getProgressBar().getProgress());
        // The update for the newly bound id, 30 finished, must reach the bar, so the receiver has
        // to match the position extra against the current book.
        activity.sendBroadcast(new Intent("action_update").putExtra("position", 8642).putExtra("finished", 30));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, button.getProgressBar().getProgress());
    }
}
