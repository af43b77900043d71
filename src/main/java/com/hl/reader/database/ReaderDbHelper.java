/*
 * Owns the reader.db schema through one process-wide helper reached by getInstance, which
 * ReaderDao uses for every read and write. On first open onCreate builds six tables, each with an
 * autoincrement _id and mostly varchar columns, so ids, times and click counts are stored as text.
 * A version change drops every table and calls onCreate again, so stored cards, book details,
 * history and local shelf rows are lost on upgrade.
 */
package com.hl.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hl.reader.util.LogHelper;

public class ReaderDbHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "reader.db";
	/**
	 * Raising this makes the next open run onUpgrade, which wipes all stored data.
	 */
	private static final int DB_VERSION = 2;
	public static volatile ReaderDbHelper instance;

	private ReaderDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Double-checked locking over the volatile field creates a single helper; only the first
	 * caller's context is used, and later contexts are ignored.
	 */
	public static ReaderDbHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (ReaderDbHelper.class) {
				if (instance == null) {
					instance = new ReaderDbHelper(context);
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table yaya_reader (_id integer primary key autoincrement, "
				+ "card_name varchar,"
				+ "action_url varchar,"
				+ "card_type varchar,"
				+ "card_id integer,"
				+ "card_pages integer)");
		db.execSQL("create table yaya_reader_detail("
				+ "_id integer primary key autoincrement,"
				+ "book_id varchar,"
				+ "book_name varchar,"
				+ "book_display_url varchar,"
				+ "book_pre_url varchar,"
				+ "book_download_url varchar,"
				+ "desc varchar,"
				+ "book_icon_url varchar,"
				+ "total_click varchar,"
				+ "month_click varchar,"
				+ "size varchar,"
				+ "book_type varchar,"
				+ "update_time varchar,"
				+ "book_author varchar,"
				+ "update_article varchar,"
				+ "key_word varchar,"
				+ "type varchar,"
				+ "progress integer)");
		db.execSQL("create table yaya_reader_history("
				+ "_id integer primary key autoincrement,"
				+ "book_id varchar,"
				+ "book_name varchar,"
				+ "book_download_url varchar,"
				+ "book_icon_url varchar,"
				+ "book_display_url varchar, "
				+ "vistor_time varchar"+")");
		db.execSQL("create table yaya_reader_detail_pre("
				+ "_id integer primary key autoincrement,"
				+ "book_id varchar,"
				+ "book_name varchar,"
				+ "article_name varchar,"
				+ "book_pre_article_url varchar,"
				+ "book_cache_url varchar"
				+ ")");
		db.execSQL("create table yaya_reader_article_history ("
				+ "_id integer primary key autoincrement ,"
				+ "book_id varchar,"
				+ "book_name varchar,"
				+ "book_pre_url varchar,"
				+ "article_name varchar,"
				+ "article_url varchar,"
				+ "time varchar,"
				+ "position integer,"
				+ "book_display_url varchar,"
				+ "book_test varchar)");
		// book_id is varchar here, which is why getLastLocalBookId has to read every row instead
		// of trusting the text sort.
		db.execSQL("create table yaya_reader_local("
				+ "_id integer primary key autoincrement,"
				+"book_id varchar, "
				+ "book_name varchar,"
				+ "author varchar,"
				+ "icon_url varchar,"
				+ "book_type integer,"
				+ "book_path varchar,"
				+ "readtime varchar"
				+ ") ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogHelper.info("SQLiteDatabase", "oldVersion=" + oldVersion + "newVersion=" + newVersion);
		// if exists keeps a missing table from failing the drop; opening a version 1 file with
		// DB_VERSION 2 ends with six empty tables.
		if (oldVersion != newVersion) {
			db.execSQL("drop table if exists yaya_reader");
			db.execSQL("drop table if exists yaya_reader_detail");
			db.execSQL("drop table if exists yaya_reader_history");
			db.execSQL("drop table if exists yaya_reader_detail_pre");
			db.execSQL("drop table if exists yaya_reader_article_history");
			db.execSQL("drop table if exists yaya_reader_local");
			onCreate(db);
		}
	}
}
