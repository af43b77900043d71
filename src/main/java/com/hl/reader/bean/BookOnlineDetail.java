/*
 * Tracks a book read online: its name, id and links, plus the reading place as a chapter position,
 * chapter name, neighbouring chapter links and a cache path. Equality and hashing depend only on
 * bookId, so one book keeps one entry in hashed collections whatever its reading position.
 */
package com.hl.reader.bean;

import java.io.Serializable;

public class BookOnlineDetail implements Serializable{
	private String bookName;
	private String displayUrl;
	private String preUrl;
	private String bookId;
	private String preArticleUrl;
	/**
	 * Starts as an empty string rather than null, so its length can be tested before a path is
	 * assigned.
	 */
	private String cachePath="";
	private int position;
	private String articleName;
	private String articlePre;
	private String articleNext;
	@Override
	public String toString() {
		// preArticleUrl is printed under the label book_pre_url and displayUrl under
		// book_display_url, the key names BookContents.toString uses.
		return "BookOnlineDetail: bookName="+bookName+","+"bookId="+bookId+",book_pre_url="+preArticleUrl+",book_display_url="+displayUrl;
	}
	@Override
	public int hashCode() {
		// Equal bookIds always give equal hashes, matching equals; the prefix differs from the one
		// BookContents uses.
		return ("yayadetail" + bookId).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) { 
		boolean result=false;
		if (obj != null) {
			if (this == obj) {
				result = true;
			} else {
				if (obj instanceof BookOnlineDetail) {
					
					if(((BookOnlineDetail)obj).bookId.equals(bookId)){
					    result = true; 
					}
				}
			}
		}
	    return result; 
	}
	public String getBookName() {
		return bookName;
	}
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
	public String getBookId() {
		return bookId;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public String getPreArticleUrl() {
		return preArticleUrl;
	}
	public void setPreArticleUrl(String preArticleUrl) {
		this.preArticleUrl = preArticleUrl;
	}
	public String getDisplayUrl() {
		return displayUrl;
	}
	public void setDisplayUrl(String displayUrl) {
		this.displayUrl = displayUrl;
	}
	public String getCachePath() {
		return cachePath;
	}
	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	
	public String getPreUrl() {
		return preUrl;
	}
	public void setPreUrl(String preUrl) {
		this.preUrl = preUrl;
	}
	public String getArticleName() {
		return articleName;
	}
	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}
	public String getArticlePre() {
		return articlePre;
	}
	public void setArticlePre(String articlePre) {
		this.articlePre = articlePre;
	}
	public String getArticleNext() {
		return articleNext;
	}
	public void setArticleNext(String articleNext) {
		this.articleNext = articleNext;
	}
	
}
