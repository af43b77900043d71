/*
 * Reads and writes the reader's SQLite tables through the shared ReaderDbHelper, turning cursor
 * rows into BookCard, BookContents, BookOnlineDetail and BkInfo objects and back. Card lists are
 * assembled in code: loadCards calls getBooksByType for each stored card, matching books on their
 * type column. The isNew checks count rows by a key so callers can choose between insert and
 * update, as save does for book details. Every list loader except loadPreArticles returns null,
 * not an empty list, when nothing matches. Writes go through writeDb and most reads through
 * readDb, both opened once in the constructor.
 */
package com.hl.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hl.reader.adapter.BkInfo;
import com.hl.reader.bean.BookCard;
import com.hl.reader.bean.BookContents;
import com.hl.reader.bean.BookMoreTabs;
import com.hl.reader.bean.BookOnlineDetail;

import java.util.ArrayList;
import java.util.List;

public class ReaderDao {
	private ReaderDbHelper helper;
	private SQLiteDatabase writeDb;
	private SQLiteDatabase readDb;
	/**
	 * Log tag taken from the runtime class name; insertCard logs under it.
	 */
	private final String tag = getClass().getName();
	
	
	
	/**
	 * Both handles come from the one helper instance, so every ReaderDao in the process works on
	 * the same reader.db; opening them here is what runs onCreate or onUpgrade the first time.
	 */
	public ReaderDao(Context context) {
		helper = ReaderDbHelper.getInstance(context);
		writeDb = helper.getWritableDatabase();
		readDb = helper.getReadableDatabase();
	}
	/**
	 * Cards come back in insertion order by _id. Each gets exactly one BookMoreTabs holding the
	 * stored action_url and page count, the same index 0 entry that insertCard saves, plus its
	 * books from a second query on card_type. With no card rows the result is null.
	 */
	public List<BookCard> loadCards() {
		Cursor cursor = readDb.rawQuery("select * from yaya_reader order by _id", null);
		List<BookCard> cards = null;
		if (cursor.moveToFirst()) {
			cards = new ArrayList<BookCard>();
			int card_name_index = cursor.getColumnIndexOrThrow("card_name");
			int card_type_index = cursor.getColumnIndexOrThrow("card_type");
			int action_url_index = cursor.getColumnIndexOrThrow("action_url");
			int card_pages_index = cursor.getColumnIndexOrThrow("card_pages");
			do {
				BookCard card = new BookCard();
				card.setCardName(cursor.getString(card_name_index));
				card.setCardType(cursor.getString(card_type_index));
				card.setMoreTabs(new ArrayList<BookMoreTabs>());
				card.getMoreTabs().add(new BookMoreTabs());
				card.getMoreTabs().get(0).setAction_url(cursor.getString(action_url_index));
				card.getMoreTabs().get(0).setPages(cursor.getInt(card_pages_index));
				card.setBooks(getBooksByType(card.getCardType()));
				cards.add(card);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cards;
		
		
	}
	/**
	 * Filters on the type column that insertBookDetail fills from getType(), not on book_type.
	 * Returns null when no book has that type, so a card built by loadCards can hold a null book
	 * list.
	 */
	public List<BookContents> getBooksByType(String type) {
		List<BookContents> books = null;
		Cursor cursor = readDb.rawQuery("select * from yaya_reader_detail where type = ?", new String[]{type});
		if (cursor.moveToFirst()) {
			books =  new ArrayList<BookContents>();
			do {
				int book_id_index = cursor.getColumnIndexOrThrow("book_id");
				int book_name_index = cursor.getColumnIndexOrThrow("book_name");
				int book_display_index = cursor.getColumnIndexOrThrow("book_display_url");
				int book_pre_index = cursor.getColumnIndexOrThrow("book_pre_url");
				int book_download_index = cursor.getColumnIndexOrThrow("book_download_url");
				int book_icon_index = cursor.getColumnIndexOrThrow("book_icon_url"); 
				int book_total_index = cursor.getColumnIndexOrThrow("total_click"); 
				int book_book_type_index = cursor.getColumnIndexOrThrow("book_type");
				int update_time_index = cursor.getColumnIndexOrThrow("update_time");
				
				int  book_author_index = cursor.getColumnIndexOrThrow("book_author");
				int update_article_index = cursor.getColumnIndexOrThrow("update_article");
				BookContents contents = new BookContents();
				contents.setBook_id(cursor.getString(book_id_index));
				contents.setBook_name(cursor.getString(book_name_index));
				contents.setBook_display_url(cursor.getString(book_display_index));
				contents.setBook_pre_url(cursor.getString(book_pre_index));
				contents.setBook_download_url(cursor.getString(book_download_index));
				contents.setIcon_url(cursor.getString(book_icon_index));
				contents.setTotal_click(cursor.getString(book_total_index));
				contents.setBook_type(cursor.getString(book_book_type_index));
				contents.setUpdate_time(cursor.getString(update_time_index));
				contents.setBook_author(cursor.getString(book_author_index));
				contents.setUpdate_article(cursor.getString(update_article_index));
				books.add(contents);
			} 
			while (cursor.moveToNext()) ;
		} 
		cursor.close();
		return books;
	}
	
	/**
	 * Stamps every local row with this book_id with the current epoch milliseconds; loadLocalBooks
	 * sorts on readtime descending, so a freshly stamped book moves toward the top.
	 */
	public void updateReadtime(int id){
		String sql = "update yaya_reader_local set readtime =" + System.currentTimeMillis()+" where book_id = " + id;
		writeDb.execSQL(sql);
	}
	
	/**
	 * author and icon_url are not written here and stay null. No duplicate check is made;
	 * isNewLocalPath tells whether a path is already stored.
	 */
	public void insertLocalBook(BkInfo bkInfo){
		ContentValues values = new ContentValues();
		values.put("book_name", bkInfo.getBookName());
		values.put("book_id", bkInfo.getBookId());
		values.put("book_path", bkInfo.getBookPath());
		values.put("book_type", bkInfo.getBookType());
		values.put("readtime", bkInfo.getReadtime());
		writeDb.insert("yaya_reader_local", null, values);
	}

	/**
	 * Puts a book read online on the shelf, with an id made as LocalBookActivity makes it and a
	 * type other than 1, so the shelf shows it with its cover.
	 */
	public void addBook(String bookName) {
		BkInfo bkInfo = new BkInfo();
		bkInfo.setBookName(bookName);
		// getLastLocalBookId never returns more than -1, so new ids keep going down: an empty
		// table gives -2, stored ids -2 and -5 give -6. No book_path is set for these rows.
		bkInfo.setBookId(getLastLocalBookId() - 1);
		bkInfo.setBookType(2);
		bkInfo.setReadtime(String.valueOf(System.currentTimeMillis()));
		insertLocalBook(bkInfo);
	}

	/**
	 * Stores a parsed book: inserted when its id is new, else its details are updated.
	 */
	public void save(BookContents book) {
		// One count on book_id picks the branch, so a second save of the same id updates the row
		// instead of adding another.
		if (isNewBookId(book.getBook_id())) {
			insertBookDetail(book);
		} else {
			updateBookDetail(book);
		}
	}
	
	
	/**
	 * Writes only type, author, size, times, clicks, latest article, desc and key_word; book_name,
	 * the URLs and the type column keep the values from the first insert. book_id is the last
	 * argument because it binds the where clause.
	 */
	public void updateBookDetail(BookContents book){
		Object[] args = new Object[]{book.getBook_type(),
				book.getBook_author(),book.getSize(),book.getUpdate_time(),
				book.getTotal_click(),book.getMonth_click(),book.getUpdate_article(),
				book.getDesc(),book.getKey_word(),book.getBook_id()};
		writeDb.execSQL("update yaya_reader_detail set book_type =? ,book_author=?,size=?,update_time=?,total_click = ?,month_click=?,update_article = ? ,desc = ? ,key_word = ? where book_id = ?", args);
	}
	/**
	 * Adds one cached chapter row each call, even if the URL is already there; isNewPreArticle and
	 * loadPreArticles find rows by this same book_pre_article_url value.
	 */
	public void insertPreArticle(BookOnlineDetail book){
		String[] args = new String[]{book.getBookId(),book.getBookName(),book.getPreArticleUrl(),
				book.getCachePath(),book.getArticleName()};
		writeDb.execSQL("insert into yaya_reader_detail_pre(book_id,book_name,book_pre_article_url,book_cache_url,article_name) values(?,?,?,?,?)", args);
	}
	/**
	 * getPreArticleUrl lands in article_url, and loadArticleHistory reads it back into
	 * setPreArticleUrl. time is stored as the caller's string and is the sort key when loading.
	 */
	public void insertArticleHistory(BookOnlineDetail book,String time){
		Object[] args = new Object[]{
				book.getBookId(),book.getBookName(),book.getPreUrl(),book.getArticleName(),
				book.getPreArticleUrl(),time,book.getPosition(),book.getDisplayUrl()};
		writeDb.execSQL("insert into yaya_reader_article_history(book_id,book_name,book_pre_url,article_name,article_url,time,position,book_display_url) values(?,?,?,?,?,?,?,?)", args);
	}
	
	
	
	/**
	 * Needs at least one entry in getMoreTabs(): only index 0 is saved, matching what loadCards
	 * rebuilds, and an empty list throws IndexOutOfBoundsException in the log line before anything
	 * is written.
	 */
	public void insertCard(BookCard card) {
		Log.i(tag, "name="+card.getCardName()+"|url="+card.getMoreTabs().get(0).getAction_url()+"|pages="+card.getMoreTabs().get(0).getPages() +"|type="+card.getCardType());
		Object[] args = new Object[]{
				card.getCardName(),card.getMoreTabs().get(0).getAction_url(),
				card.getMoreTabs().get(0).getPages(),card.getCardType()};
		writeDb.execSQL("insert into yaya_reader(card_name,action_url,card_pages,card_type) values(?,?,?,?)", args);
	}

	/**
	 * Stores only the name and visit time, so loadHistory returns null book_id and URL fields for
	 * rows written here.
	 */
	public void insertHistory(String name, String visistTime) {
		Object[] args = new Object[]{name,visistTime};
		writeDb.execSQL("insert into yaya_reader_history(book_name,vistor_time) values(?,?)", args);
	}
	
	/**
	 * Ordered by the vistor_time text, descending; returns null when the table is empty.
	 */
	public List<BookContents> loadHistory() {
		Cursor cursor = readDb.rawQuery("select * from yaya_reader_history order by vistor_time desc ", null);
		
		List<BookContents> books = null;
		if (cursor.moveToFirst()) {
			
			books = new ArrayList<BookContents>();
			int book_id_index = cursor.getColumnIndexOrThrow("book_id");
			int book_name_index = cursor.getColumnIndexOrThrow("book_name");
			int book_display_index = cursor.getColumnIndexOrThrow("book_display_url");
			
			int book_download_index = cursor.getColumnIndexOrThrow("book_download_url");
			int book_icon_index = cursor.getColumnIndexOrThrow("book_icon_url"); 
			
			do {
				
				BookContents contents = new BookContents();
				contents.setBook_id(cursor.getString(book_id_index));
				contents.setBook_name(cursor.getString(book_name_index));
				contents.setBook_display_url(cursor.getString(book_display_index));
				contents.setBook_download_url(cursor.getString(book_download_index));
				contents.setIcon_url(cursor.getString(book_icon_index));
				
				books.add(contents);
			} 
			while (cursor.moveToNext()) ;
		}
		
		cursor.close();
		return books;
	}
	
	
	
	
	/**
	 * The key is wrapped as %key% and matched against both book_name and book_id, so "abc" finds
	 * "xabcx" in either column. A % or _ inside the key acts as a LIKE wildcard, and a null key
	 * becomes the text %null%.
	 */
	public List<BookContents> searchBooks(String key) {
		String sql = "select * from yaya_reader_detail where book_name like ? or book_id like ?";
		String keyWord = "%"+key+"%";
		Cursor cursor = readDb.rawQuery(sql, new String[]{keyWord,keyWord});
		List<BookContents> books = null;
		if (cursor.moveToFirst()) {
			books =  new ArrayList<BookContents>();
			do {
				int book_id_index = cursor.getColumnIndexOrThrow("book_id");
				int book_name_index = cursor.getColumnIndexOrThrow("book_name");
				int book_display_index = cursor.getColumnIndexOrThrow("book_display_url");
				int book_pre_index = cursor.getColumnIndexOrThrow("book_pre_url");
				int book_download_index = cursor.getColumnIndexOrThrow("book_download_url");
				int book_icon_index = cursor.getColumnIndexOrThrow("book_icon_url"); 
				int book_total_index = cursor.getColumnIndexOrThrow("total_click"); 
				int book_book_type_index = cursor.getColumnIndexOrThrow("book_type");
				int update_time_index = cursor.getColumnIndexOrThrow("update_time");
				
				int  book_author_index = cursor.getColumnIndexOrThrow("book_author");
				int update_article_index = cursor.getColumnIndexOrThrow("update_article");
				BookContents contents = new BookContents();
				
				contents.setBook_id(cursor.getString(book_id_index));
				contents.setBook_name(cursor.getString(book_name_index));
				contents.setBook_display_url(cursor.getString(book_display_index));
				contents.setBook_pre_url(cursor.getString(book_pre_index));
				contents.setBook_download_url(cursor.getString(book_download_index));
				contents.setIcon_url(cursor.getString(book_icon_index));
				contents.setTotal_click(cursor.getString(book_total_index));
				contents.setBook_type(cursor.getString(book_book_type_index));
				contents.setUpdate_time(cursor.getString(update_time_index));
				contents.setBook_author(cursor.getString(book_author_index));
				contents.setUpdate_article(cursor.getString(update_article_index));
				
				books.add(contents);
			} 
			while (cursor.moveToNext()) ;
		}
		
		cursor.close();
		return books;
	}
	/**
	 * Thirteen values in placeholder order; desc, month_click and key_word are left for
	 * updateBookDetail, and type holds the card type that getBooksByType filters on.
	 */
	public void insertBookDetail(BookContents contents) {
		Object[] objects = new Object[]{
				contents.getBook_id(),contents.getBook_name(),contents.getBook_display_url(),
				contents.getBook_pre_url(),contents.getBook_download_url(),contents.getIcon_url(),
				contents.getTotal_click(),contents.getSize(),contents.getBook_type(),
				contents.getUpdate_time(),contents.getBook_author(),contents.getUpdate_article(),contents.getType()};
		writeDb.execSQL("insert into yaya_reader_detail(book_id,book_name,book_display_url,book_pre_url,book_download_url,book_icon_url,total_click,size,book_type,update_time,book_author,update_article,type) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",objects );
		
	}
	
	/**
	 * Newest first by the time text; article_url goes back into setPreArticleUrl to mirror
	 * insertArticleHistory. Returns null when there are no rows.
	 */
	public List<BookOnlineDetail> loadArticleHistory(){
		

		
		String sql = "select * from yaya_reader_article_history order by time desc ";
		Cursor cursor = readDb.rawQuery(sql, null);
		
		List<BookOnlineDetail> details =null;
		if (cursor.moveToFirst()) {
			details = new ArrayList<BookOnlineDetail>();
			int book_id_index = cursor.getColumnIndexOrThrow("book_id");
			int book_name_index = cursor.getColumnIndexOrThrow("book_name");
			int book_pre_url_index = cursor.getColumnIndexOrThrow("book_pre_url");
			int article_name_index = cursor.getColumnIndexOrThrow("article_name");
			int article_url_index = cursor.getColumnIndexOrThrow("article_url");
			
			int position_index = cursor.getColumnIndexOrThrow("position");
			int book_display_url_index = cursor.getColumnIndexOrThrow("book_display_url");
			
			do {
				BookOnlineDetail detail = new BookOnlineDetail();
				detail.setBookId(cursor.getString(book_id_index));
				detail.setBookName(cursor.getString(book_name_index));
				detail.setPreUrl(cursor.getString(book_pre_url_index));;
				detail.setArticleName(cursor.getString(article_name_index));
				detail.setPreArticleUrl(cursor.getString(article_url_index));
				detail.setPosition(cursor.getInt(position_index));
				detail.setDisplayUrl(cursor.getString(book_display_url_index));
				
				details.add(detail);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return details;
	}
	
	/**
	 * count(*) yields one row even when nothing matches, so isNew follows the count: a path stored
	 * twice gives 2 and false.
	 */
	public boolean isNewLocalPath(String path){
		Cursor cursor = readDb.rawQuery("select count(*) from yaya_reader_local where book_path = ?", new String[]{path});
		boolean isNew = true;
		if (cursor.moveToFirst()) {
			isNew = cursor.getInt(0) == 0;
		}
		cursor.close();
		return isNew;
	}
	
	
	/**
	 * Most recently read first, by readtime compared as text. book_id and book_type are read as
	 * ints.
	 */
	public List<BkInfo> loadLocalBooks(){
		Cursor cursor = readDb.rawQuery("select * from yaya_reader_local order by readtime desc", null);
		List<BkInfo> bkInfos = null;
		if (cursor.moveToFirst()) {
			bkInfos = new ArrayList<BkInfo>();
			int id_index = cursor.getColumnIndexOrThrow("book_id");
			int book_name_index = cursor.getColumnIndexOrThrow("book_name");
			int author_index = cursor.getColumnIndexOrThrow("author");
			int book_path_index = cursor.getColumnIndexOrThrow("book_path");
			int icon_url_index = cursor.getColumnIndexOrThrow("icon_url");
			int readtime_index = cursor.getColumnIndexOrThrow("readtime");
			int book_type_index = cursor.getColumnIndexOrThrow("book_type");
			do {
				BkInfo info = new BkInfo();
				info.setBookName(cursor.getString(book_name_index));
				info.setBookId(cursor.getInt(id_index));
				info.setBookPath(cursor.getString(book_path_index));
				info.setAuthor(cursor.getString(author_index));
				info.setBookType(cursor.getInt(book_type_index));
				info.setIconUrl(cursor.getString(icon_url_index));
				info.setReadtime(cursor.getString(readtime_index));
				bkInfos.add(info);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return bkInfos;
	}
	
	/**
	 * Relies on count(*) always returning exactly one row, so the moveToFirst result is not
	 * checked.
	 */
	public boolean isNewPreArticle(String allUrl){
		Cursor cursor = readDb.rawQuery("select count(*) from yaya_reader_detail_pre where book_pre_article_url = ?", new String[]{allUrl});
		cursor.moveToFirst();
		int size = cursor.getInt(0);
		cursor.close();
		return size == 0;
	}
	
	/**
	 * Returns the lowest book_id. book_id is a text column, so the rows come in text order ("-2"
	 * before "-3") and each is read. Returns -1 when the table is empty.
	 */
	public int getLastLocalBookId(){
		// Starting at -1 means ids above -1 never win: stored ids 3 and 7 give -1, while ids -2
		// and -4 give -4.
		int id = -1;
		Cursor cursor = readDb.rawQuery("select * from yaya_reader_local order by book_id", null);
		while (cursor.moveToNext()) {
			id = Math.min(id, cursor.getInt(cursor.getColumnIndexOrThrow("book_id")));
		}
		cursor.close();
		return id;
	}
	/**
	 * Returns an empty list, never null, when no chapter is cached for the URL. The URL itself is
	 * not copied back into the objects.
	 */
	public List<BookOnlineDetail> loadPreArticles(String allUrl){
		List<BookOnlineDetail> details = new ArrayList<BookOnlineDetail>();
		 String sql = "select * from yaya_reader_detail_pre where book_pre_article_url = ?";
		 Cursor cursor = readDb.rawQuery(sql, new String[]{allUrl});
		 if (cursor.moveToFirst()) {
			 int book_name_index = cursor.getColumnIndexOrThrow("book_name");
			 int book_id_index= cursor.getColumnIndexOrThrow("book_id");
			 int cache_path_index = cursor.getColumnIndexOrThrow("book_cache_url"); 
			 int article_name_index = cursor.getColumnIndexOrThrow("article_name");
			 do {
				 BookOnlineDetail detail = new BookOnlineDetail();
				 
				 detail.setBookId(cursor.getString(book_id_index));
				 detail.setBookName(cursor.getString(book_name_index));
				 detail.setCachePath(cursor.getString(cache_path_index));
				 detail.setArticleName(cursor.getString(article_name_index));
				 details.add(detail);
			} while (cursor.moveToNext());
		
		}
		 cursor.close();
		 return details;
	}
	
	/**
	 * Empties all six tables but keeps them, so the DAO can be used again without reopening the
	 * database.
	 */
	public void clearAll() {
		writeDb.delete("yaya_reader", null, null);
		writeDb.delete("yaya_reader_detail", null, null);
		writeDb.delete("yaya_reader_history", null, null);
		writeDb.delete("yaya_reader_article_history", null, null);
		writeDb.delete("yaya_reader_detail_pre", null, null);
		writeDb.delete("yaya_reader_local", null, null);
		
	}
	
	
	
	
	

	/**
	 * Removes every history row with that name, since insertHistory adds a row on each call.
	 */
	public void deleteHistory(String bookName) {
		writeDb.delete("yaya_reader_history", "book_name=?", new String[]{bookName});
	}
	
	public void clearHistory() {
		writeDb.delete("yaya_reader_history", null, null);
	}
	
	/**
	 * Same as deleteHistory but for chapter history, matching on book_name.
	 */
	public void deleteArticleHistory(String bookName) {
		writeDb.delete("yaya_reader_article_history", "book_name=?", new String[]{bookName});
	}
	
	public void clearArticleHistory() {
		writeDb.delete("yaya_reader_article_history", null, null);
	}
	/**
	 * 判断书的id是否存在
	 * @param bookId
	 * @return 不存在为true
	 */
	public boolean isNewBookId(String bookId){
		// save depends on this count to choose between insertBookDetail and updateBookDetail.
		String sql = "select count(*) from yaya_reader_detail where book_id = ?";
		Cursor cursor = readDb.rawQuery(sql, new String[]{bookId});
		cursor.moveToFirst();
		int size = cursor.getInt(0);
		cursor.close();
		if (size != 0) {
			return false;
		}else {
			return true;
		}
		
		
	}
	/**
	 * 判断书列表类型是否存在
	 * @param cardType
	 * @return 不存在为true
	 */
	public boolean isNewCardType(String cardType){
		// yaya_reader has no unique constraint on card_type, so this count is the only duplicate
		// check for cards in this class.
		String sql = "select count(*) from yaya_reader where card_type = ?";
		Cursor cursor = readDb.rawQuery(sql, new String[]{cardType});
		cursor.moveToFirst();
		int size = cursor.getInt(0);
		cursor.close();
		
		if (size != 0) {
			return false;
		}else {
			return true;
		}
	
	}
	/**
	 * 判断历史表
	 * @param bookName
	 * @return 不存在为true
	 */
	public boolean isNewHistory(String bookName){
		String sql = "select count(*) from yaya_reader_history where book_name = ?";
		Cursor cursor = writeDb.rawQuery(sql, new String[]{bookName});
		cursor.moveToFirst();
		int size = cursor.getInt(0);
		cursor.close();
		if (size == 0) {
			return true;
		}else {
			return false;
		}
		
	}
	/**
	 * 判断书的章节历史表
	 * @param bookName
	 * @return 不存在为true
	 */
	public boolean isNewArticleHistory(String bookName){
		String sql = "select count(*) from yaya_reader_article_history where book_name = ?";
		Cursor cursor = writeDb.rawQuery(sql, new String[]{bookName});
		cursor.moveToFirst();
		int size = cursor.getInt(0);
		cursor.close();
		if (size == 0) {
			return true;
		}else {
			return false;
		}
	}
}
