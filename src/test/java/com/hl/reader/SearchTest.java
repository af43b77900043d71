/*
 * Tests the search screen against the app's ReaderDao: suggestions taken from saved books as the
 * text changes, and the keyword history written when a search is submitted. Each activity is built
 * with Robolectric, and the main looper is idled after input so posted work has run before the
 * rows are read. Deleting history goes through a confirm dialog, a worker thread and a delayed
 * reload, so the helper polls while advancing the looper clock.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.hl.reader.bean.BookContents;
import com.hl.reader.database.ReaderDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J7: suggestions from the DB while typing; the search history (saved on search, delete one, clear all). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The DAO of the application Robolectric builds for each test; what is saved here is what the
     * activities read.
     */
    private ReaderDao dao;

    @Before
    public void setUp() {
        dao = ((AppContext) RuntimeEnvironment.getApplication()).readerDao;
    }

    private void saveBook(String id, String name) {
        BookContents book = new BookContents();
        book.setBook_id(id);
        book.setBook_name(name);
        dao.save(book);
    }

    /** The texts of the rows a list shows. */
    static String rows(android.view.ViewGroup list) {
        // Reads only the children laid out now, each trimmed and followed by |. An empty list
        // gives an empty string, which the clear check relies on.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(TestSupport.screenText(list.getChildAt(i)).trim()).append('|');
        }
        return text.toString();
    }

    /** A finger held on a row past the long-press timeout, then lifted. */
    static void longPress(View row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding past the long-press timeout plus 100 ms lets the long-press callback posted on
        // the down event fire before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The up keeps t as its down time, so it ends the same gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the latest dialog and waits for the worker thread and the delayed reload. */
    static boolean confirmAndWait(String message, BooleanSupplier done) throws InterruptedException {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is checked before confirming, so a different dialog fails here instead of
        // being confirmed.
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        return TestSupport.waitUntil(() -> {  // the looper's clock must run too, for the delayed reload
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private BookSearchActivity search(String keyword) {
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        ((android.widget.EditText) activity.findViewById(R.id.search_ed)).setText(keyword);
        // Clicking the search title submits the typed keyword, and idling lets the work it posts
        // run.
        activity.findViewById(R.id.title_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void suggestionsWhileTyping() {
        saveBook("1024", "青云剑歌");
        saveBook("3456", "剑起北荒");
        saveBook("7305", "长安烽火录");
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        ListView suggestions = activity.findViewById(R.id.listpage_view);
        // Suggestions stay hidden while the box is empty, and the history block hides once they
        // show.
        assertEquals(View.GONE, suggestions.getVisibility());

        ((android.widget.EditText) activity.findViewById(R.id.search_ed)).setText("剑");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.history_ll).getVisibility());
        // The third saved name lacks the typed character, so there are two rows.
        assertEquals("青云剑歌|剑起北荒|", rows(suggestions));

        ((android.widget.EditText) activity.findViewById(R.id.search_ed)).append("起");
        shadowOf(Looper.getMainLooper()).idle();
        // Appending narrows the list to names containing the whole typed text.
        assertEquals("剑起北荒|", rows(suggestions));
    }

    @Test
    public void historySavedOnSearchThenDeletedAndCleared() throws Exception {
        BookSearchActivity first = search("长安");
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(BookSearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("长安", next.getStringExtra("bookName"));
        // Submitting starts the results screen with the keyword and finishes the search screen.
        assertTrue(first.isFinishing());
        search("剑");
        search("剑");  // a keyword already in the history is not stored twice

        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = activity.findViewById(R.id.history_listview);
        // A fresh activity reads the history from the DAO, newest first: the latest keyword comes
        // before the earlier one, and the repeated keyword appears once.
        assertEquals("剑|长安|", rows(history));

        longPress(history.getChildAt(1));  // only asks: the name does not go into the search box
        assertEquals("", ((TextView) activity.findViewById(R.id.search_ed)).getText().toString());
        // Deleting the second row leaves only the latest keyword on screen and one row in the DAO.
        assertTrue(confirmAndWait("确定删除这条记录吗？", () -> rows(history).equals("剑|")));
        assertEquals(1, dao.loadHistory().size());

        activity.findViewById(R.id.history_clear).performClick();
        assertTrue(confirmAndWait("确定清空全部记录吗？", () -> rows(history).isEmpty()));
        // Once cleared, loadHistory returns null rather than an empty list.
        assertNull(dao.loadHistory());
    }
}
