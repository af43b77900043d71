/*
 * Immutable record of one download thread's progress: it is built once from the constructor's
 * arguments and has only getters, so newer progress means building a new instance.
 */
package com.hl.reader.database2;

/**
 * One row of download_info: the byte span one download thread covers, how much of it is done,
 * and the book it belongs to.
 */
public class DownloadInfo {
	private int threadId;
	private int startPos;
	private int endPos;
	private int completeSize;
	private String url;
	/**
	 * Held as a String here, while BkInfo and DownloadProgress hold book ids as int, so callers
	 * convert between the two.
	 */
	private String bookId;
	private String bookName;
	/** 2 while downloading, 3 when paused. */
	private int state;

	public DownloadInfo(int threadId, int startPos, int endPos, int completeSize, String url, String bookId, String bookName, int state) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		this.url = url;
		this.bookId = bookId;
		this.bookName = bookName;
		this.state = state;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public String getUrl() {
		return url;
	}

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public int getState() {
		return state;
	}
}
