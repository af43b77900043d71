/*
 * Decides, when a book's download button is bound, whether it shows as finished or gets a click
 * listener. It checks the book's download_info rows and the files named after the book in the
 * download directory. Rows are deleted when neither a .tmp nor a .txt file exists. A .txt file
 * marks the book as done, and any other case gets a DownloadButtonListener. The DAO's helper is
 * closed at the end of each bind.
 */
package com.hl.reader.download;

import android.content.Context;
import android.util.Log;

import com.hl.reader.AppContext;
import com.hl.reader.R;
import com.hl.reader.bean.BookContents;
import com.hl.reader.database2.DownloadInfo;
import com.hl.reader.ui.widget.DownloadButton;
import com.hl.reader.util.StoragePaths;

import java.io.File;
import java.util.List;

/**
 * 根据下载记录和已下载文件控制下载按钮的状态
 *
 */
public class DownloadController {
	private final String logTag = getClass().getSimpleName();
	Context context;
	DownloadDao dao; // 数据库对象
	AppContext appContext;
	public DownloadController(Context context) {
		this.context = context;
		Log.i(logTag, "onCreate");
		// 初始化数据库操作对象
		dao = new DownloadDao(this.context);
		appContext= (AppContext) this.context.getApplicationContext();
	}

	/**
	 * 绑定下载按钮
	 */
	public void bindButton(DownloadButton downloadButton, final BookContents book) {
		// queryByBookId returns an empty list, never null, when nothing matches.
		List<DownloadInfo> initInfos = dao.queryByBookId(book.getBook_id());
		// 存在未完成的下载任务
		if (initInfos != null && initInfos.size() > 0) {
			// 累计已下载的大小
			int sumComplete = 0;
			for (int i = 0; i < initInfos.size(); i++) {
				sumComplete += initInfos.get(i).getCompleteSize();
			}
			// Rows are removed by the book's download URL, not by book id, and only when neither
			// file is present.
			if (getFileState(book.getBook_name())  == 0) { //文件删除则去除数据库的记录
				dao.deleteByUrl(book.getBook_download_url());
			}
		}
		// A finished .txt gets no click listener; only the bar and label are set.
		if (getFileState(book.getBook_name())  == 2) { //存在已下载完成内容 
			Log.i(logTag, "id="+book.getBook_id()+"|name="+book.getBook_name());
			downloadButton.getProgressBar().setProgress(100);
			downloadButton.setText(context.getString(R.string.book_download_open));
			dao.close();
		} else {
			// 绑定按钮监听
			downloadButton.setOnClickListener(new DownloadButtonListener(context, downloadButton, book));
			dao.close();
		}
	}


	// 获取下载文件的状态 返回 0：不存在该文件  1：存在tmp文件  2：存在txt文件
	private int getFileState(String book_name) {
		int state = 0;
		File myDir = new File(StoragePaths.downloadDir);
		if (myDir.exists()) {
			File subFile[] = myDir.listFiles();
			for (int i = 0; i < subFile.length; i++) {
				if (subFile[i].isFile()) {
					// 判断是tmp文件还是txt文件
					if (subFile[i].getName().equals(book_name + ".tmp")) {
						state = 1;
						return state;
					} else if (subFile[i].getName().equals(book_name + ".txt")) {
						state = 2;
						return state;
					}
				}
			}
		}
		return state;
	}
	
}
