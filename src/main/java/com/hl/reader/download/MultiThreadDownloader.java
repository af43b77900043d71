/*
 * Downloads one book over HTTP by splitting its bytes among several threads, each writing its
 * slice into a shared .tmp file at its own offset. prepareTasks either splits fileSize into
 * threadCount ranges and saves them to download_info, or reloads saved ranges so each thread
 * resumes past its completed bytes. The volatile state field is read by every thread on each
 * buffer: 2 running, 3 pause, 6 cancel. threadsLeft counts threads still working. The thread that
 * brings it to zero renames .tmp to .txt, deletes the rows and sends message 5.
 */
package com.hl.reader.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hl.reader.database2.DownloadInfo;
import com.hl.reader.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 多线程下载实现器
 */
public class MultiThreadDownloader {
	private final String logTag = getClass().getName();
	private DownloadDao dao; // 获取数据库操作对象
	private int threadCount; // 线程个数
	private String url; // 下载地址的url
	private int fileSize; // 文件的大小
	private List<DownloadInfo> infos; // 用于存储线程的id,开始位置，结束位置
	private String savePath; // 下载到哪个路径下
	private String bookId;
	private String bookName;
	/**
	 * 1 before start, 2 running, 3 paused, 6 cancelled. It is volatile so worker threads see pause
	 * and cancel set from another thread.
	 */
	public volatile int state = 1;
	private Handler handler;
	/**
	 * Set before any thread starts and decremented only under the downloader's lock.
	 */
	private int threadsLeft; // 还没下载完自己那段的线程数

	public MultiThreadDownloader(String url, String bookId, String bookName, String savePath, int threadCount, Context context, Handler handler, int fileSize) {
		this.url = url;
		this.bookId = bookId;
		this.bookName = bookName;
		this.savePath = savePath;
		this.threadCount = threadCount;
		this.handler = handler;
		dao = new DownloadDao(context);
		this.fileSize = fileSize;
	}

	// 判断是否首次下载任务--true：首次下载
	private boolean isNewTask(String bookId) {
		return dao.isAbsent(bookId);
	}

	// 开始下载
	public void start() {
		prepareTasks();
		if (infos == null) {
			return;
		}
		// 下载之前如果已存在旧的txt文件，则先删除
		File fileOld = new File(savePath + bookName + ".txt");
		if (fileOld.exists()) {
			fileOld.delete();
		}
		// A second start while state is 2 returns without launching more threads.
		if (state != 2) {
			state = 2;
			// This must be set before any thread starts, or an early finisher could decrement a
			// stale count.
			threadsLeft = infos.size();
			for (DownloadInfo info : infos) {
				new DownloadThread(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompleteSize(), info.getUrl(), bookId).start();
			}
		} else {
			return;
		}
	}

	public void deleteByUrl(String urlString) {
		dao.deleteByUrl(urlString);
	}

	// 暂停下载
	public void pause() {
		state = 3;
		Log.i(logTag, "pause");
		Message msg = handler.obtainMessage();
		// pause keeps the rows and the .tmp file; threads stop at their next per-buffer check.
		msg.arg2 = Integer.parseInt(bookId);
		msg.what = 3;// 暂停
		handler.sendMessage(msg);
		dao.updateState(bookId, state);
	}
	
	// 取消下载
	public void cancel() {
		// Only sets the flag. Each thread sees it after its next read, sends message 6, deletes
		// the rows and the .tmp file, and returns.
		state = 6;
	}

	// 先去数据库中查询下载信息，如果没有那么就创建一下，如果有就直接使用
	public void prepareTasks() {
		if (isNewTask(bookId)) {// 首次下载
			infos = new ArrayList<DownloadInfo>();
			// Example: fileSize 10000 with 3 threads gives range 3333. Threads 0 and 1 get 0–3332
			// and 3333–6665, and the last takes 6666–9999, remainder included.
			int range = fileSize / threadCount;// 获取每个线程平均下载量
			// 根据要下载的线程数量，循环分配每个线程任务
			for (int i = 0; i < threadCount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1, 0, url, bookId, bookName, 2); // 表示在下载状态
				infos.add(info);
			}
			// 分配最后一个 线程的任务,因为要考虑到：有可能文件的大小超出用户分配的线程数量，但是超出的范围又不足以再新开一个线程进行下载，所以将剩下的部分交给最后一个线程执行
			DownloadInfo info = new DownloadInfo(threadCount - 1, (threadCount - 1) * range, fileSize - 1, 0, url, bookId, bookName, 2); // 表示在下载状态
			infos.add(info);
			dao.insertInfos(infos); // 因为没有下载过，所以要把该信息存入数据库中
		} else {// 继续下载
			infos = dao.queryByBookId(bookId);// 获取数据库的线程的条目
			// Reloaded rows carry complete_size, so each thread resumes at its start position plus
			// that count.
			dao.updateState(bookId, 2);
		}
	}

	// 下载线程
	private class DownloadThread extends Thread {
		private int threadId; // 线程的id
		private int startPos; // 下载的开始位置
		private int endPos;// 结束的位置
		private int completedSize;// 当前线程下载的总进度
		private String url;// 下载的路径
		private String bookId; // download_info表中book_id

		/**
		 *
		 * @param threadId
		 *            线程的id
		 * @param startPos
		 *            开始的位置
		 * @param endPos
		 *            结束的位置
		 * @param completedSize
		 *            当前线程下载的总进度
		 * @param url
		 *            下载的路径
		 */
		public DownloadThread(int threadId, int startPos, int endPos, int completedSize, String url, String bookId) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.completedSize = completedSize;
			this.url = url;
			this.bookId = bookId;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile randomAccessFile = null;
			InputStream is = null;
			try {
				URL realUrl = new URL(this.url);
				conn = (HttpURLConnection) realUrl.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(1000 * 3);
				// 设置请求参数
				conn.setRequestProperty("Charset", "GB2312");
				// Example: start 3333 with 1000 bytes done and end 6665 requests bytes=4333-6665.
				conn.setRequestProperty("Range", "bytes=" + (startPos + completedSize) + "-" + endPos); // 只取本线程还没下载的那段
				is = conn.getInputStream();

				// 删除旧的临时文件（只在单线程从头下载时：多个线程共用它，继续下载要用它）
				File fileCompleteCheck = new File(StoragePaths.downloadDir + "/" + bookName + ".tmp");
				if (fileCompleteCheck.exists() && threadCount == 1 && completedSize == 0) {
					fileCompleteCheck.delete();
				}
				File file = new File(StoragePaths.downloadDir + "/" + bookName + ".tmp"); // 先保存为临时文件
				if (!file.exists()) {
					file.createNewFile();
				}

				// 使用随机读写，可以在文件的任意位置写
				randomAccessFile = new RandomAccessFile(file.getPath(), "rwd");
				// fileSize is the Content-Length the service read, -1 when unknown, and a negative
				// length makes setLength throw, which lands in the catch block.
				randomAccessFile.setLength(fileSize);// 设置文件的总大小
				// Seeks to the same offset the Range header asked for, so bytes land where they
				// belong in the shared file.
				randomAccessFile.seek(startPos + completedSize);
				Log.i(logTag, this.startPos + completedSize + "|end = " + this.endPos);
				byte[] buffer = new byte[2048];
				// 每次读取的长度
				int length = -1;
				// 记录最后一次发送的进度
				int lastProgress = -1;
				// The bound is checked before each read, so the loop ends once the offset passes
				// endPos or the stream ends.
				while (startPos + completedSize <= endPos && (length = is.read(buffer)) != -1) {
					// Cancel is checked after a read but before the write, so the buffer just read
					// is dropped.
					if (state == 6) {
						Message msg = handler.obtainMessage();
						msg.arg2 = Integer.parseInt(bookId);
						msg.what = 6;
						handler.sendMessage(msg);
						dao.deleteByUrl(url);
						if (file.exists()) {
							file.delete();
						}
						return;
					}
					if (state == 3) { // 暂停：保留记录和临时文件，以便继续下载
						return;
					}
					randomAccessFile.write(buffer, 0, length);
					completedSize += length;
					// 进行数据的更新
					dao.updateCompleteSize(threadId, completedSize, bookId);
					// 计算当前的下载百分比
					int progress = (int) ((float) completedSize / (float) randomAccessFile.length() * 100);
					// 如果算出来下载的百分比和最后一条上报的百分比不同才进行上报，避免重复的UI更新
					if (lastProgress != progress) {
						// Only a changed percent is sent, as what 2 with percent in arg1, book id
						// in arg2 and URL in obj.
						Message message = Message.obtain();
						message.what = 2;
						message.arg1 = progress;
						message.arg2 = Integer.parseInt(bookId); // 作为book_id
						message.obj = url;
						Log.i(logTag, "threadid="+Thread.currentThread().getId());
						handler.sendMessage(message);
					}
					lastProgress = progress;
				}
				is.close();
				randomAccessFile.close();
				// The decrement and test share one lock, so only the thread that brings the count
				// to zero goes on to finish the file.
				synchronized (MultiThreadDownloader.this) { // 最后下载完的线程才完成整个文件
					if (--threadsLeft > 0) {
						return;
					}
				}
				// 下载完毕后，把该条信息从数据库中删除
				File fileTmp = new File(savePath + bookName + ".tmp");
				File fileTxt = new File(savePath + bookName + ".txt");
				fileTmp.renameTo(fileTxt);
				Message msg = Message.obtain();
				msg.what = 5;
				msg.arg2 = Integer.parseInt(bookId);
				deleteByUrl(url);
				handler.sendMessage(msg);
				Log.i(logTag, savePath + fileTmp.getName() + "onclose22");
			} catch (Exception e) {
				// Any failure sets state 6, so the finally block deletes the .tmp and other
				// threads stop at their next check. The handler gets what 274 and the URL's rows
				// are deleted.
				cancel();
				Message msg = handler.obtainMessage();
				msg.arg2 = Integer.parseInt(bookId);
				msg.what = 274;
				handler.sendMessage(msg);
				dao.deleteByUrl(url);
				e.printStackTrace();
			} finally {
				File fileCancel = new File(StoragePaths.downloadDir + "/" + bookName + ".tmp");
				// The .tmp is removed only when cancelled, so a paused download keeps its partial
				// file.
				if (fileCancel.exists() && state == 6) {
					fileCancel.delete();
				}
				try {
					if (is != null) {
						is.close();
					}
					if (randomAccessFile != null) {
						randomAccessFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) {
					conn.disconnect();
				}

				// Each thread closes the shared helper as it ends; later DAO calls reopen it.
				dao.close();
			}
		}
	}

}
