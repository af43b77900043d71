/*
 * Plain data holder for one shelf entry: every field has a getter and a setter with no checks, so
 * null strings and any int values pass through unchanged, and the whole object travels between
 * screens by Java serialization.
 */
package com.hl.reader.adapter;

import java.io.Serializable;

/**
 * One shelf entry. bookId 0 marks the "add book" tile; bookType 1 is a local file. It is passed
 * whole as the "bkinfo" extra, so it must stay Serializable.
 */
public class BkInfo implements Serializable {
	/**
	 * Kept fixed so the serialized form is recognised as the same class version on both ends of
	 * the extra; change it only together with an incompatible change to the fields.
	 */
	private static final long serialVersionUID = 1L;

	private int bookId;
	private String bookName;
	private String bookPath;
	private int bookType;
	private String author;
	private String iconUrl;
	private String readtime;

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getReadtime() {
		return readtime;
	}

	public void setReadtime(String readtime) {
		this.readtime = readtime;
	}
}
