/*
 * Wraps DownloadDbHelper with the SQL reads and writes on download_info that the downloader and
 * the controller call. Each method asks the helper for a database at call time, so after close()
 * the next call reopens it. Rows are matched by book_id, by thread_id together with book_id, or by
 * URL.
 */
package com.hl.reader.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hl.reader.database2.DownloadDbHelper;
import com.hl.reader.database2.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现对数据库的增删改查操作 
 *
 */
public class DownloadDao {

	// 初始化数据库
	private DownloadDbHelper dbHelper = null;

	public DownloadDao(Context context) {
		dbHelper = new DownloadDbHelper(context);
	}

	public void close() {
		dbHelper.close();
	}

	// 更新数据库指定条目存储文件的下载进度
	public void updateCompleteSize(int threadId, int pos, String bookId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// complete_size is replaced, not added to, so pos must be the thread's running total.
		db.execSQL("update download_info set complete_size=? where thread_id=? and book_id=?", new Object[] { pos, threadId, bookId });
	}
	
	// 更新数据库指定条目存储文件的下载状态
		public void updateState(String bookId, int state) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Sets the same state on every row of the book, one row per thread.
			db.execSQL("update download_info set state = ? where book_id = ?", new Object[] { state, bookId });
		}

	// 下载未完成时就往数据库中添加记录
	public void insertInfos(List<DownloadInfo> infos) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (DownloadInfo info : infos) {
			// state is not in the column list, so new rows hold NULL state until updateState runs.
			db.execSQL("insert into download_info(thread_id,start_pos, end_pos,complete_size,urlString,book_id,book_name) values (?,?,?,?,?,?,?)", new Object[] { info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompleteSize(), info.getUrl(), info.getBookId(), info.getBookName() });
		}
	}

	// 是否首次下载该小说
	public boolean isAbsent(String book_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from download_info where book_id=?", new String[] { book_id });
		// count(*) always yields exactly one row, so moveToFirst succeeds even for an unknown
		// book.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();

		return count == 0;
	}

	// 查询数据库，根据book_id
	public List<DownloadInfo> queryByBookId(String book_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = db.rawQuery("select thread_id, start_pos, end_pos,complete_size, urlString,book_id,book_name,state from download_info where book_id=?", new String[] { book_id });
		while (cursor.moveToNext()) {
			// The select's column order must match the DownloadInfo constructor: thread, start,
			// end, complete, url, book id, name, state.
			DownloadInfo info = new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7));
			list.add(info);
		}
		cursor.close();
		return list;
	}

	// 删除数据库记录 -- 仅仅是根据url唯一标示的
	public void deleteByUrl(String urlString) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes every row with this URL, whichever book or thread it belongs to.
		db.delete("download_info", "urlString=?", new String[] { urlString });
	}
}
