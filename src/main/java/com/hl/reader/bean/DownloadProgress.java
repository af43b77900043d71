/*
 * Immutable value carrying one download report to whatever updates that book's button; all three
 * fields are set once in the constructor and are only read afterwards.
 */
package com.hl.reader.bean;

/**
 * The latest download report for one book: the label to show on its button (a string resource
 * id), the percent done and the book id.
 */
public class DownloadProgress {
	private int text;
	private int progress;
	private int bookId;

	/**
	 * @param text     string resource id for the button label, e.g. R.string.cancel
	 * @param progress percent done, 0–100
	 * @param bookId   numeric book id, the key of the adapter's button map
	 */
	public DownloadProgress(int text, int progress, int bookId) {
		this.text = text;
		this.progress = progress;
		this.bookId = bookId;
	}

	/**
	 * Returns a resource id, not text, so it must be resolved with getString or setText(int).
	 */
	public int getText() {
		return text;
	}

	public int getProgress() {
		return progress;
	}

	public int getBookId() {
		return bookId;
	}
}
