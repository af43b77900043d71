/*
 * Checks ReaderDao against the database that TestAppContext makes new for each test, so every test
 * starts from empty tables. The first test takes every table from empty to one row and back to
 * empty with clearAll. The second shows that save matches on book id, and the third that addBook
 * hands out descending negative ids. assertEmpty holds the empty answers: null from most loaders,
 * an empty list from loadPreArticles, -1 from getLastLocalBookId and true from every isNew check.
 */
package com.hl.reader.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hl.reader.AppContext;
import com.hl.reader.adapter.BkInfo;
import com.hl.reader.bean.BookCard;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.BookMoreTabs;
import com.hl.reader.bean.BookOnlineDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules of ReaderDao the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDaoTest {
    private static final String ARTICLE = "http://www.wenxuemi.com/html/1/1024/1.html";
    private ReaderDao dao;

    @Before
    public void setUp() {
        // This is the app's own DAO, so the answers checked are the ones the activities see.
        dao = ((AppContext) RuntimeEnvironment.getApplication()).readerDao;
    }

    /**
     * Only id, name, type and author are set; the other fields keep their defaults.
     */
    private static BookContents book(String id, String name, String type, String author) {
        BookContents book = new BookContents();
        book.setBook_id(id);
        book.setBook_name(name);
        book.setType(type);
        book.setBook_author(author);
        return book;
    }

    private void assertEmpty() {
        assertNull(dao.loadCards());
        assertNull(dao.getBooksByType("1"));
        assertNull(dao.searchBooks("剑"));
        assertNull(dao.loadHistory());
        assertNull(dao.loadArticleHistory());
        assertNull(dao.loadLocalBooks());
        // Unlike the other loaders, loadPreArticles answers an empty list, not null.
        assertTrue(dao.loadPreArticles(ARTICLE).isEmpty());
        assertEquals(-1, dao.getLastLocalBookId());
        assertTrue(dao.isNewBookId("1024"));
        assertTrue(dao.isNewCardType("1"));
        assertTrue(dao.isNewHistory("剑"));
        assertTrue(dao.isNewArticleHistory("青云剑歌"));
        assertTrue(dao.isNewLocalPath("/sdcard/a.txt"));
        assertTrue(dao.isNewPreArticle(ARTICLE));
    }

    @Test
    public void emptyTablesAnswerNullFilledTablesAnswerRowsClearAllEmptiesAll() {
        assertEmpty();

        // The card carries one more-tab whose URL and page count (4) must survive the round trip
        // through loadCards.
        BookCard card = new BookCard();
        card.setCardName("玄幻魔法");
        card.setCardType("1");
        card.setMoreTabs(new ArrayList<BookMoreTabs>());
        card.getMoreTabs().add(new BookMoreTabs());
        card.getMoreTabs().get(0).setAction_url("http://www.wenxuemi.com/list/1.htm");
        card.getMoreTabs().get(0).setPages(4);
        dao.insertCard(card);
        dao.save(book("1024", "青云剑歌", "1", "云中客"));
        dao.insertHistory("剑", "1");
        BookOnlineDetail chapter = new BookOnlineDetail();
        chapter.setBookId("1024");
        chapter.setBookName("青云剑歌");
        chapter.setPreArticleUrl(ARTICLE);
        chapter.setCachePath("/cache/1.txt");
        chapter.setArticleName("第一章");
        dao.insertArticleHistory(chapter, "1");
        // The same chapter goes into both article history and pre-articles, which are read back by
        // article name and by URL.
        dao.insertPreArticle(chapter);
        BkInfo local = new BkInfo();
        local.setBookId(-2);
        local.setBookPath("/sdcard/a.txt");
        dao.insertLocalBook(local);

        List<BookCard> cards = dao.loadCards();
        assertEquals(1, cards.size());
        assertEquals("http://www.wenxuemi.com/list/1.htm", cards.get(0).getMoreTabs().get(0).getAction_url());
        assertEquals(4, cards.get(0).getMoreTabs().get(0).getPages());
        assertEquals("青云剑歌", cards.get(0).getBooks().get(0).getBook_name());
        // searchBooks matches part of the id: "02" finds "1024".
        assertEquals("1024", dao.searchBooks("02").get(0).getBook_id());
        assertEquals("第一章", dao.loadArticleHistory().get(0).getArticleName());
        assertEquals(ARTICLE, dao.loadArticleHistory().get(0).getPreArticleUrl());
        assertEquals("/cache/1.txt", dao.loadPreArticles(ARTICLE).get(0).getCachePath());
        assertEquals(-2, dao.getLastLocalBookId());
        assertFalse(dao.isNewBookId("1024"));
        assertFalse(dao.isNewCardType("1"));
        assertFalse(dao.isNewHistory("剑"));
        assertFalse(dao.isNewArticleHistory("青云剑歌"));
        assertFalse(dao.isNewLocalPath("/sdcard/a.txt"));
        assertFalse(dao.isNewPreArticle(ARTICLE));
        assertTrue(dao.isNewBookId("102"));  // exact match, unlike searchBooks

        // After clearAll every table is empty again, so assertEmpty passes a second time.
        dao.clearAll();
        assertEmpty();
    }

    @Test
    public void saveInsertsANewBookAndUpdatesAKnownOne() {
        dao.save(book("1024", "青云剑歌", "1", "云中客"));
        // The second save, with the same id, updates the row instead of adding one. The author
        // changes, but the name and type stay, so the book is still under type "1" and type "2"
        // answers null.
        dao.save(book("1024", "别的名字", "2", "林间风"));
        List<BookContents> books = dao.getBooksByType("1");
        assertEquals(1, books.size());
        assertEquals("青云剑歌", books.get(0).getBook_name());
        assertEquals("林间风", books.get(0).getBook_author());
        assertNull(dao.getBooksByType("2"));
    }

    @Test
    public void addBookPutsOnlineBooksOnTheShelfWithTheNextLowerId() {
        Set<Integer> ids = new HashSet<Integer>();
        // On an empty shelf the first added book gets -2 and each later one the next lower id: i =
        // 0 gives -2, i = 9 gives -11.
        for (int i = 0; i < 10; i++) {
            dao.addBook("书" + i);
            assertEquals(-2 - i, dao.getLastLocalBookId());
        }
        for (BkInfo info : dao.loadLocalBooks()) {
            // addBook never uses book type 1, the type ShelfTest gives a local text file.
            assertTrue(info.getBookType() != 1);
            ids.add(info.getBookId());
        }
        // Ten distinct ids show that no id was handed out twice.
        assertEquals(10, ids.size());
    }
}
