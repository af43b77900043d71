/*
 * Opens download.db at schema version 1 and creates its one table, download_info, where each row
 * is one download thread's byte range, bytes done, book id, book name, URL and state.
 */
package com.hl.reader.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载管理数据库
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

	public DownloadDbHelper(Context context) {
		super(context, "download.db", null, 1);
	}

	// 存储下载信息，如小说名称、下载地址、完成度等等
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table download_info(_id integer primary key autoincrement ,thread_id integer,start_pos integer,end_pos integer,complete_size integer,book_id varchar,book_name nvarchar,urlString char,state integer)");
	}

	// 数据库版本更新
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
