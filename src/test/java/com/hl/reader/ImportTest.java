/*
 * Places books, other files and a subfolder on mounted external storage, grants the storage
 * permissions to LocalBookActivity, then browses with list taps and the up button and adds books
 * by tapping files. The fields activity and list are set by the test before the tap and path
 * helpers read them. At the end the local shelf in ReaderDao must hold every added book once, each
 * with its id, name, type and full path.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hl.reader.adapter.BkInfo;
import com.hl.reader.database.ReaderDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** J14: importing local books from external storage. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private LocalBookActivity activity;
    private ListView list;

    /**
     * Finds the row by its name in the "|"-joined row text, then clicks the child view at that
     * index, which works only while the row is on screen. Idling the looper lets the resulting
     * folder change or toast happen before the caller checks it.
     */
    private void tap(String name) {
        String[] rows = SearchTest.rows(list).split("\\|");
        int position = java.util.Arrays.asList(rows).indexOf(name);
        assertTrue(name + " in " + SearchTest.rows(list), position >= 0);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String path() {
        return ((TextView) activity.findViewById(R.id.local_file_path)).getText().toString();
    }

    @Test
    public void browseAndAddBooks() throws Exception {
        ReaderDao dao = ((AppContext) RuntimeEnvironment.getApplication()).readerDao;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "小说");
        File sub = new File(folder, "子目录");
        // mkdirs returns false when the folder already exists from an earlier run, so an existing
        // directory is accepted too.
        assertTrue(sub.mkdirs() || sub.isDirectory());
        for (String name : new String[]{"石门记.txt", "合集.zip", "说明.doc", ".隐藏.txt"}) {
            new File(folder, name).createNewFile();
        }
        new File(sub, "续集.TXT").createNewFile();

        activity = Robolectric.buildActivity(LocalBookActivity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The grant alone changes nothing on screen, so the result callback is called directly;
        // new int[2] is all zeros, which equals PackageManager.PERMISSION_GRANTED for both
        // permissions.
        activity.onRequestPermissionsResult(230, permissions, new int[2]);
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.openfile_listview_file_select);
        View up = activity.findViewById(R.id.local_higher_path);
        // At the storage root the path shows the root itself and the up button is hidden.
        assertEquals(root.getPath(), path());
        assertEquals(View.GONE, up.getVisibility());

        tap("小说");
        assertEquals(folder.getPath(), path());
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals("合集.zip|石门记.txt|子目录|", SearchTest.rows(list));  // files first, then folders

        tap("石门记.txt");
        assertEquals(activity.getString(R.string.bkstore_add_success), ShadowToast.getTextOfLatestToast());
        // Tapping the zip adds it as a book, and tapping the folder opens it instead of adding it.
        tap("合集.zip");
        tap("子目录");
        assertEquals("续集.TXT|", SearchTest.rows(list));
        tap("续集.TXT");
        up.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(folder.getPath(), path());
        // A second tap on a book already on the shelf only shows the "already exists" toast, so
        // the shelf still ends with three books.
        tap("石门记.txt");
        assertEquals(activity.getString(R.string.bkstore_add_isExist), ShadowToast.getTextOfLatestToast());
        up.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(root.getPath(), path());
        assertEquals(View.GONE, up.getVisibility());

        List<BkInfo> shelf = dao.loadLocalBooks();
        assertEquals(3, shelf.size());
        StringBuilder rows = new StringBuilder();
        for (BkInfo book : shelf) {
            rows.append(book.getBookId()).append(' ').append(book.getBookName()).append(' ')
                    .append(book.getBookType()).append(' ').append(book.getBookPath()).append('|');
        }
        String rowsText = rows.toString();
        // The expected ids count down from -2 in the order the books were added; names drop the
        // extension, the type is 1 and the path is the full file path.
        assertTrue(rowsText, rowsText.contains("-2 石门记 1 " + folder.getPath() + "/石门记.txt|"));
        assertTrue(rowsText, rowsText.contains("-3 合集 1 " + folder.getPath() + "/合集.zip|"));
        assertTrue(rowsText, rowsText.contains("-4 续集 1 " + sub.getPath() + "/续集.TXT|"));
    }
}
