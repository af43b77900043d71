/*
 * Fills the shelf through ReaderDao with one local GBK text file and one book added online, then
 * opens HomeActivity's local menu and checks what tapping each grid cell starts. The first test
 * also stores a byte offset under the file's "begin" key in the readConfig preferences. It builds
 * ReadActivity from the started intent to see reading resume there, and finally opens the sliding
 * pane and the settings screen from the title bar. The second test opens a local book with no
 * network, and the last checks TitleBar alone.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SlidingPaneLayout;
import android.widget.GridView;

import com.hl.reader.adapter.BkInfo;
import com.hl.reader.database.ReaderDao;
import com.hl.reader.ui.fragment.LocalBookFragment;
import com.hl.reader.ui.widget.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** J13: the bookshelf, HomeActivity's menu "local". */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    /**
     * performItemClick gets the cell's view, position and item id, so the grid's item listener
     * receives the same arguments a tap would give it.
     */
    private static void click(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    @Test
    public void shelfOpensBooksImportAndDrawer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ReaderDao dao = ((AppContext) app).readerDao;
        File file = new File(app.getFilesDir(), "石门记.txt");
        // The first paragraph is encoded on its own so its GBK byte length can be saved as the
        // begin offset below; that offset counts bytes, not characters.
        byte[] first = "第一段：山下有一座石门。\n".getBytes("GBK");
        // The whole file is written as GBK bytes, so the reader has to decode GBK to find the
        // second paragraph where the offset points.
        Files.write(file.toPath(), (new String(first, "GBK") + "第二段：门后是一条长河。\n").getBytes("GBK"));
        BkInfo local = new BkInfo();
        local.setBookId(-2);
        local.setBookName("石门记");
        local.setBookPath(file.getPath());
        local.setBookType(1);
        // A small read time keeps this book behind the one added next, which is why the online
        // book comes first on the shelf.
        local.setReadtime("1000");
        dao.insertLocalBook(local);
        dao.addBook("星河渡客");  // read online: newer, so first on the shelf
        // commit writes synchronously, so the offset is stored before any activity reads it; the
        // key is the book's path followed by "begin".
        app.getSharedPreferences("readConfig", 0).edit().putInt(file.getPath() + "begin", first.length).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.online(ConnectivityManager.TYPE_WIFI);

        HomeActivity home = TestSupport.startHome();
        home.findViewById(R.id.ll_local).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LocalBookFragment shelf = (LocalBookFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
        GridView grid = shelf.getView().findViewById(R.id.bkstore_gridview);
        // rows joins the cell texts with "|". The two empty entries after the book names are cells
        // without a title, and position 2 is the one that opens LocalBookActivity.
        assertEquals("星河渡客|石门记||", SearchTest.rows(grid));

        click(grid, 0);  // a book read online does not open from the shelf
        // getNextStartedActivity answers null when the click started nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        click(grid, 2);
        assertEquals(LocalBookActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(grid, 1);
        Intent read = shadowOf(home).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        BkInfo extra = (BkInfo) read.getSerializableExtra("bkinfo");
        assertEquals(-2, extra.getBookId());
        assertEquals(file.getPath(), extra.getBookPath());
        Robolectric.buildActivity(ReadActivity.class, read).setup();
        // The page text must begin at the second paragraph, showing that exactly the saved number
        // of bytes was skipped.
        assertTrue(ReadActivity.lastPageText, ReadActivity.lastPageText.startsWith("第二段"));
        // loadLocalBooks lists the newest read time first, so opening the local book moved it
        // ahead of the online one.
        assertEquals("石门记", dao.loadLocalBooks().get(0).getBookName());  // its read time is now the newest

        SlidingPaneLayout pane = home.findViewById(R.id.layout_sliding_panel);
        assertFalse(pane.isOpen());
        shelf.getView().findViewById(R.id.titlebar_leftbutton).performClick();
        // idleFor moves the looper clock one second forward so delayed posts from the button run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric draws no frames by itself; the slide runs as the screen is drawn.
        home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // The pane only counts as open after the frame above has been drawn.
        assertTrue(pane.isOpen());
        shelf.getView().findViewById(R.id.titlebar_rightbutton).performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localBookOpensWithoutNetwork() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BkInfo local = new BkInfo();
        local.setBookId(-1);
        local.setBookName("石门记");
        local.setBookPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "石门记.txt").getPath());
        local.setBookType(1);
        ((AppContext) RuntimeEnvironment.getApplication()).readerDao.insertLocalBook(local);
        // With no network and only this book on the shelf, the book is cell 0. Its file was never
        // written, so only the started activity is checked.
        TestSupport.offline();
        HomeActivity home = TestSupport.startHome();
        home.findViewById(R.id.ll_local).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.bkstore_gridview);
        click(grid, 0);
        assertEquals(ReadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleGivenAsTextStillWiresTheRightButton() {
        // The bar is built on the application context, with no activity behind it.
        TitleBar bar = new TitleBar(RuntimeEnvironment.getApplication());
        boolean[] clicked = new boolean[1];
        // Even though the title is given as text, the listener passed with it must end up on the
        // right button, which the click below proves.
        bar.setLeftTitleInfo("书架", 0, R.mipmap.set, v -> clicked[0] = true);
        bar.getRightButton().performClick();
        assertTrue(clicked[0]);
    }
}
