/*
 * Tests how MultiThreadDownloader splits a known size into per-thread byte ranges stored as
 * DownloadDao rows, and how a second prepare reuses them. It also tests what rows and files remain
 * after a run fails or completes over the network. Messages from the downloader are gathered on
 * the main looper, so a test can wait for a given what code and count repeats.
 */
package com.hl.reader.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hl.reader.TestSupport;
import com.hl.reader.database2.DownloadInfo;
import com.hl.reader.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The downloader's rules: how the ranges are split, and what a failed download leaves. */
@RunWith(RobolectricTestRunner.class)
public class MultiThreadDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every message's what code in arrival order; tests poll it through TestSupport.waitUntil and
     * count duplicates.
     */
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    /**
     * The id goes into the download URL, the name is 书 followed by the id, files go in the
     * download folder with a trailing slash, and size is the total byte length the ranges are
     * split from.
     */
    private MultiThreadDownloader downloader(String id, int threads, int size) {
        return new MultiThreadDownloader("http://www.wenxuemi.com/modules/article/packdown.php?id=" + id + "&type=txt",
                id, "书" + id, StoragePaths.downloadDir + "/", threads, app, handler, size);
    }

    @Test
    public void rangesSplitBetweenThreadsAndResumeFromRows() {
        downloader("7305", 3, 1000).prepareTasks();
        DownloadDao dao = new DownloadDao(app);
        List<DownloadInfo> rows = dao.queryByBookId("7305");
        assertEquals(3, rows.size());
        // Worked split for 1000 bytes over 3 threads: 1000 / 3 = 333, so thread 0 covers 0–332,
        // thread 1 covers 333–665, and the last thread takes the remainder, 666–999, which is 334
        // bytes.
        int[][] spans = {{0, 0, 332}, {1, 333, 665}, {2, 666, 999}};
        for (int i = 0; i < 3; i++) {
            DownloadInfo row = rows.get(i);
            assertEquals(spans[i][0], row.getThreadId());
            assertEquals(spans[i][1], row.getStartPos());
            assertEquals(spans[i][2], row.getEndPos());
        }
        // A second start finds the rows, keeps them and marks them running.
        downloader("7305", 3, 1000).prepareTasks();
        rows = dao.queryByBookId("7305");
        assertEquals(3, rows.size());
        assertEquals(2, rows.get(2).getState());
    }

    @Test
    public void failedDownloadDropsItsRowsAndFile() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        new File(StoragePaths.downloadDir).mkdirs();
        downloader("9999", 1, 100).start(); // no such book: the site answers 404
        // Only waits for code 274, so the rows and the .tmp must already be gone by the time that
        // message is posted.
        assertTrue(TestSupport.waitUntil(() -> messages.contains(274)));
        assertTrue(new DownloadDao(app).queryByBookId("9999").isEmpty());
        assertFalse(new File(StoragePaths.downloadDir, "书9999.tmp").exists());
        assertFalse(new File(StoragePaths.downloadDir, "书9999.txt").exists());
    }

    @Test
    public void threeThreadsWriteTheWholeBook() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        new File(StoragePaths.downloadDir).mkdirs();
        byte[] book;
        // The book is read once directly so its exact length can size the ranges and its bytes can
        // be compared with the file the threads assemble.
        try (InputStream in = new URL("http://www.wenxuemi.com/modules/article/packdown.php?id=3456&type=txt").openStream()) {
            book = in.readAllBytes();
        }
        downloader("3456", 3, book.length).start();
        assertTrue(TestSupport.waitUntil(() -> messages.contains(5)));
        // The pause and a second idle give a late duplicate message time to arrive, so the count
        // below would catch a second finish.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Finished once, when all three parts are in.
        assertEquals(1, Collections.frequency(messages, 5));
        assertArrayEquals(book, Files.readAllBytes(new File(StoragePaths.downloadDir, "书3456.txt").toPath()));
        assertTrue(new DownloadDao(app).queryByBookId("3456").isEmpty());
    }
}
