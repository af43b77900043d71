/*
 * Drives book downloads end to end under Robolectric: a download button on a detail screen or list
 * row raises a confirmation dialog, the confirm click queues a start intent, and the test builds
 * DownloadService from that intent so the download actually runs. Results are read from the
 * button's title and progress bar, the files in StoragePaths.downloadDir and the DownloadDao rows
 * for the book id. slowBook serves a local socket response that stalls after its first chunk, so a
 * cancel or pause can land mid-download. The last two tests drive MultiThreadDownloader and
 * DownloadBroadCastReceiver directly, without a screen.
 */
package com.hl.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.hl.reader.adapter.DownloadCardAdapter;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.BookMoreTabs;
import com.hl.reader.broadcast.DownloadBroadCastReceiver;

import com.hl.reader.download.DownloadDao;
import com.hl.reader.download.MultiThreadDownloader;
import com.hl.reader.service.DownloadService;
import com.hl.reader.ui.widget.DownloadButton;
import com.hl.reader.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J6: a book downloaded from the detail screen or a list row, through the service, from the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** A mounted SD card (Robolectric's default is removed) and the site over wifi. */
    static void device(int network) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The network type is passed through: the detail tests use wifi, while the list test uses
        // mobile data so that the no-wifi prompt appears instead of the plain one.
        TestSupport.online(network);
    }

    /**
     * Builds a DetailActivity from the same extras a list row would send; setup() runs it through
     * create, start and resume before it is returned.
     */
    static DetailActivity detail(String id, String name, String downloadUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        // The info path nests the id under its first character, so "3456" gives
        // ".../info/3/3456.htm"; an empty id would throw on charAt(0).
        intent.putExtra("displayUrl", "http://www.wenxuemi.com/info/" + id.charAt(0) + "/" + id + ".htm");
        intent.putExtra("bookName", name);
        intent.putExtra("bookId", id);
        intent.putExtra("downloadUrl", downloadUrl);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /** Clicks the confirm button of the latest dialog after checking its message. */
    static void confirm(Activity activity, int message) {
        // Checking the message first keeps the click from landing on a stale dialog from an
        // earlier step; with no dialog shown at all this line throws a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void downloadFromDetailEndsAsTextFileWithOpenButton() throws Exception {
        device(ConnectivityManager.TYPE_WIFI);
        File txt = new File(StoragePaths.downloadDir, "剑起北荒.txt");
        // Deleting any file left by an earlier run keeps the later reads from passing on old
        // content.
        txt.delete();
        DetailActivity activity = detail("3456", "剑起北荒",
                "http://www.wenxuemi.com/modules/article/packdown.php?id=3456&type=txt");
        DownloadButton button = activity.findViewById(R.id.btn_download);
        // The click listener is attached only after the screen has loaded, so a click before this
        // wait would do nothing.
        assertTrue(TestSupport.waitUntil(button::hasOnClickListeners));

        button.performClick();
        confirm(activity, R.string.book_download_download_if);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action_start", start.getAction());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

        // Completion shows up as the button's title switching to "open"; the progress bar must
        // also read a full 100.
        assertTrue(TestSupport.waitUntil(() -> button.getBtnTitle().equals(activity.getString(R.string.book_download_open))));
        assertEquals(100, button.getProgressBar().getProgress());
        // The book is read back as GBK; it must begin with the bracketed title and hold chapter
        // headings from its start and end.
        String text = new String(Files.readAllBytes(txt.toPath()), Charset.forName("GBK"));
        assertTrue(text, text.startsWith("《剑起北荒》"));
        for (String part : new String[] {"第一章 大雪", "第四章 白狼", "　　韩北望握紧了剑，跟了上去。"}) {
            assertTrue(part, text.contains(part));
        }
        // No .tmp file and no DAO row after completion mean the partial file is gone and the
        // progress record was removed.
        assertFalse(new File(StoragePaths.downloadDir, "剑起北荒.tmp").exists());
        assertTrue(new DownloadDao(activity).queryByBookId("3456").isEmpty());

        // At "open" a tap starts nothing more.
        Dialog last = ShadowDialog.getLatestDialog();
        button.performClick();
        assertEquals(last, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * A book whose text comes slowly: each request gets its headers and a first chunk, the rest
     * only once released, so the download is still running when the cancel comes. Serves the
     * service's size request and the download, then closes.
     */
    static String slowBook(CountDownLatch release) throws Exception {
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            // Skips the request headers up to the blank line; if the client hangs
                            // up first, readLine returns null and the resulting exception ends
                            // this connection quietly.
                            while (!in.readLine().isEmpty()) {
                            }
                            OutputStream out = s.getOutputStream();
                            // Announces 8192 bytes but sends only 2048 at first, which is 25
                            // percent; the cancel test waits for exactly that 25 on the progress
                            // bar.
                            out.write("HTTP/1.1 200 OK\r\nContent-Length: 8192\r\nConnection: close\r\n\r\n".getBytes());
                            out.write(new byte[2048]);
                            out.flush();
                            // If the latch is never released, the wait gives up after 10 seconds
                            // and the remaining 6144 bytes are sent anyway.
                            release.await(10, TimeUnit.SECONDS);
                            out.write(new byte[6144]);
                        } catch (Exception e) {
                            // the size request hangs up early
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
            try {
                server.close();
            } catch (IOException e) {
                // closed anyway
            }
        });
        // A daemon thread cannot keep the test JVM alive if a connection never comes.
        accept.setDaemon(true);
        accept.start();
        // The URL carries id 5210, the same book id the cancel and pause tests use for their DAO
        // lookups.
        return "http://127.0.0.1:" + server.getLocalPort() + "/packdown.php?id=5210&type=txt";
    }

    @Test
    public void cancelWhileRunningLeavesNoFileAndRetry() throws Exception {
        device(ConnectivityManager.TYPE_WIFI);
        CountDownLatch release = new CountDownLatch(1);
        DetailActivity activity = detail("5210", "南城旧巷", slowBook(release));
        DownloadButton button = activity.findViewById(R.id.btn_download);
        assertTrue(TestSupport.waitUntil(button::hasOnClickListeners));
        button.performClick();
        confirm(activity, R.string.book_download_download_if);
        // The controller is kept so the cancel can go to the same service instance that is running
        // the download.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        // The first quarter has come: the bar shows it and the button offers the cancel.
        assertTrue(TestSupport.waitUntil(() -> button.getProgressBar().getProgress() == 25));
        assertEquals(activity.getString(R.string.cancel), button.getBtnTitle());
        File tmp = new File(StoragePaths.downloadDir, "南城旧巷.tmp");
        // While running, the partial .tmp file exists and the DAO holds exactly one row for the
        // book.
        assertTrue(tmp.exists());
        assertEquals(1, new DownloadDao(activity).queryByBookId("5210").size());
        button.performClick();
        confirm(activity, R.string.book_download_cacel_if);
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action_cancel", cancel.getAction());
        service.get().onStartCommand(cancel, 0, 2);
        release.countDown();

        // A cancelled download ends at "retry" with no .tmp, no .txt and no DAO row left behind.
        assertTrue(TestSupport.waitUntil(() -> button.getBtnTitle().equals(activity.getString(R.string.book_download_retry))));
        assertFalse(tmp.exists());
        assertFalse(new File(StoragePaths.downloadDir, "南城旧巷.txt").exists());
        assertTrue(new DownloadDao(activity).queryByBookId("5210").isEmpty());
        // At retry a tap offers the download again.
        button.performClick();
        confirm(activity, R.string.book_download_download_if);
    }

    @Test
    public void listRowAsksAboutMobileDataAndRefusesOffline() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE);
        BookMoreTabs tab = new BookMoreTabs();
        tab.setAction_url("http://www.wenxuemi.com/files/article/topallvote/0/1.htm");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("moreTab", tab);
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        // listView wraps the real ListView; the row buttons live in the inner view returned here.
        ListView list = activity.listView.getRefreshableView();
        assertTrue(TestSupport.waitUntil(() -> list.findViewById(R.id.adapter_down_btn) != null));
        DownloadButton button = list.findViewById(R.id.adapter_down_btn);

        button.performClick();
        confirm(activity, R.string.book_download_nowifi_download_if);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action_start", start.getAction());
        assertEquals("青云剑歌", ((BookContents) start.getSerializableExtra("book")).getBook_name());

        // Offline, the tap must show only a toast, and the latest dialog stays the same one as
        // before.
        TestSupport.offline();
        Dialog last = ShadowDialog.getLatestDialog();
        button.performClick();
        assertEquals(activity.getString(R.string.network_no_setting2), ShadowToast.getTextOfLatestToast());
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pausedDownloadStopsAndKeepsItsPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // device() is not called in this test, so the download folder is created here.
        new File(StoragePaths.downloadDir).mkdirs();
        List<Integer> messages = new ArrayList<>();
        // Records every message code the downloader posts to the main looper, in arrival order.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        CountDownLatch release = new CountDownLatch(1);
        // The total size of 8192 matches the Content-Length that slowBook announces.
        MultiThreadDownloader downloader = new MultiThreadDownloader(slowBook(release), "5210", "南城旧巷",
                StoragePaths.downloadDir + "/", 1, app, handler, 8192);
        downloader.start();
        // Waits for message 2 before pausing, so the pause hits a transfer that has already
        // started.
        assertTrue(TestSupport.waitUntil(() -> messages.contains(2)));
        downloader.pause();
        release.countDown();
        // The sleep gives the download threads time to react to the released bytes; idling the
        // looper then delivers their queued messages to the handler before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // Message 5 must never come after a pause; the .tmp file stays, no .txt appears, and the
        // DAO keeps a completed size strictly between 0 and 8192.
        assertFalse(messages.contains(5));
        assertFalse(new File(StoragePaths.downloadDir, "南城旧巷.txt").exists());
        assertTrue(new File(StoragePaths.downloadDir, "南城旧巷.tmp").exists());
        // get(0) throws if the pause left no row, which also fails the test.
        int done = new DownloadDao(app).queryByBookId("5210").get(0).getCompleteSize();
        assertTrue(done > 0 && done < 8192);
    }

    @Test
    public void cardReceiverRedrawsTheGridAndToastsACancel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadCardAdapter adapter = new DownloadCardAdapter(app);
        // A one-element array lets the anonymous observer set a flag the test can read afterwards.
        boolean[] redrawn = new boolean[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        app.registerReceiver(new DownloadBroadCastReceiver(adapter), new IntentFilter("action_network_cancel"));
        // The position extra carries the book id 3456.
        app.sendBroadcast(new Intent("action_network_cancel").putExtra("position", 3456));
        // Registered receivers run on the main looper, so idling it delivers the broadcast before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(redrawn[0]);
        assertEquals(app.getString(R.string.book_download_cacel_net_info), ShadowToast.getTextOfLatestToast());
    }
}
