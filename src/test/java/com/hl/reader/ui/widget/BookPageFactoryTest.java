/*
 * Writes text to a temporary file, opens it in a BookPageFactory sized 320 by 470, and reads each
 * page through drawPage, taking the drawn text from ReadActivity.lastPageText. Paging forward must
 * cover the whole text exactly once, with line breaks removed. Paging back must reach the first
 * page and then flag the beginning. A byte order mark must select UTF-8, UTF-16LE or UTF-16BE, and
 * a file without one is read as GBK.
 */
package com.hl.reader.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.hl.reader.ReadActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The reader's pages: turning forward and back, the first and last page, the charset of a file. */
@RunWith(RobolectricTestRunner.class)
public class BookPageFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Same size as the factory, so one draw covers exactly one page.
     */
    final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.RGB_565));

    /** 30 paragraphs, one of them long. */
    static String text() {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            // Paragraph 15 repeats a 7-character phrase 100 times, 700 characters, so it cannot
            // fit on one page and has to be split.
            s.append(i == 15 ? "长段落上山下山".repeat(100) : "第" + i + "段，陆青上山练剑。").append("\r\n");
        }
        return s.toString();
    }

    BookPageFactory open(byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        BookPageFactory pages = new BookPageFactory(320, 470, RuntimeEnvironment.getApplication());
        pages.openBook(file.getPath(), 0);
        return pages;
    }

    /** The text of the page now shown, as the reader draws it. */
    String shown(BookPageFactory pages) {
        pages.drawPage(canvas);
        // A byte order mark decoded as U+FEFF is stripped so those files compare equal to the GBK
        // one.
        return ReadActivity.lastPageText.replace("\uFEFF", "");
    }

    /** Every page from the first to the last. */
    List<String> forward(BookPageFactory pages) throws Exception {
        List<String> all = new ArrayList<>();
        all.add(shown(pages));
        // A page is added after each nextPage until isAtEnd turns true. isAtEnd must therefore
        // flag the attempt to go past the last page, not the arrival on it, or the last page would
        // be missing and the join below would fail.
        for (pages.nextPage(); !pages.isAtEnd(); pages.nextPage()) {
            all.add(shown(pages));
        }
        return all;
    }

    @Test
    public void pagesForwardToTheEndAndBackToTheBeginning() throws Exception {
        BookPageFactory pages = open(text().getBytes("GBK"));
        List<String> all = forward(pages);
        assertTrue(all.size() >= 3);
        // The joined pages must equal the text without CRLF: no character lost or repeated across
        // page breaks.
        assertEquals(text().replace("\r\n", ""), String.join("", all));
        assertTrue(pages.isAtEnd());
        assertEquals(all.get(all.size() - 1), shown(pages));

        pages.prevPage();
        assertFalse(pages.isAtBegin());
        assertEquals(all.get(all.size() - 2), shown(pages));
        // Steps back until the file position is 0; the first page then shows but isAtBegin stays
        // false until one more prevPage.
        while (pages.getFilePos() > 0) {
            pages.prevPage();
        }
        assertEquals(all.get(0), shown(pages));
        assertFalse(pages.isAtBegin());
        pages.prevPage();
        assertTrue(pages.isAtBegin());
        assertEquals(all.get(0), shown(pages));
    }

    @Test
    public void byteOrderMarkChoosesTheCharset() throws Exception {
        String expected = text().replace("\r\n", "");
        ByteArrayOutputStream utf8 = new ByteArrayOutputStream();
        utf8.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        utf8.write(text().getBytes("UTF-8"));
        assertEquals("UTF-8", expected, String.join("", forward(open(utf8.toByteArray()))));
        ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
        utf16.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        utf16.write(text().getBytes("UTF-16LE"));
        assertEquals("UTF-16LE", expected, String.join("", forward(open(utf16.toByteArray()))));
        ByteArrayOutputStream utf16be = new ByteArrayOutputStream();
        utf16be.write(new byte[] {(byte) 0xFE, (byte) 0xFF});
        utf16be.write(text().getBytes("UTF-16BE"));
        // The UTF-16BE pages are compared page by page with the GBK file's pages rather than with
        // the joined text.
        assertEquals("UTF-16BE", forward(open(text().getBytes("GBK"))), forward(open(utf16be.toByteArray())));
        assertEquals("GBK", expected, String.join("", forward(open(text().getBytes("GBK")))));
    }
}
