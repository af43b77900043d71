/*
 * Describes one listed book with its id, links, counts and display text, all kept as strings apart
 * from the int progress. Two instances are equal when their book ids match, and hashCode follows
 * the same id, so a book seen twice collapses to one entry in hashed collections.
 */
package com.hl.reader.bean;

import java.io.Serializable;

public class BookContents implements Serializable{
	private String book_name;//书名
	private String book_id;//ID
	private String book_author;//作者
	private String book_display_url;
	private String type;
	private String book_type;
	private String book_pre_url;
	private String icon_url;
	/**
	 * Click counts are kept as text; HomePageLoader stores total_click as the characters between
	 * parentheses in a ranking entry, with no conversion.
	 */
	private String month_click;
	private String key_word;
	private String desc;
	private String book_url;
	private String update_article;
	private String update_time;
	private String week_click;
	private String total_click;
	private String size;
	private String book_download_url;
	private int progress;

	@Override
	public String toString() {
		// Prints only the identifying and display fields; click counts, size, download link and
		// progress are left out.
		return "book_id="+book_id+"|book_name="+book_name+"|book_author="+book_author
				+"|book_display_url="+book_display_url+"|book_type="+book_type
				+"|book_pre_url="+book_pre_url+"|icon_url="+icon_url
				+"|update_article="+update_article+"|desc="+desc;
	}
	@Override
	public int hashCode() {
		// The constant prefix keeps the hash a function of book_id alone, so two objects that
		// equals treats as equal always hash alike.
		return ("yaya" + book_id).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) { 
		// Equality rests on book_id alone, so a book listed under two cards with different type
		// values still counts as one.
		boolean result=false;
		if (obj != null) {
			if (this == obj) {
				result = true;
			} else {
				if (obj instanceof BookContents) {
					
					if(((BookContents)obj).book_id.equals(book_id)){
					    result = true; 
					}
				}
			}
		}
	    return result; 
	}
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getBook_type() {
		return book_type;
	}
	public void setBook_type(String book_type) {
		this.book_type = book_type;
	}
	
	public String getBook_name() {
		return book_name;
	}
	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}
	public String getBook_id() {
		return book_id;
	}
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}
	
	public String getBook_url() {
		return book_url;
	}

	public void setBook_url(String book_url) {
		this.book_url = book_url;
	}

	public String getIcon_url() {
		return icon_url;
	}
	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}
	public String getMonth_click() {
		return month_click;
	}
	public void setMonth_click(String month_click) {
		this.month_click = month_click;
	}
	public String getKey_word() {
		return key_word;
	}
	public void setKey_word(String key_word) {
		this.key_word = key_word;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getShortDesc() {
		// Example: a 250-character description becomes its first 100 characters plus "...", 103 in
		// all; one of exactly 100 comes back unchanged. desc must be set before this is called.
		return desc.length()>100?desc.substring(0, 100)+"...":desc;
	}
	public String getUpdate_article() {
		return update_article;
	}
	public void setUpdate_article(String update_articles) {
		this.update_article = update_articles;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
	public String getWeek_click() {
		return week_click;
	}
	public void setWeek_click(String week_click) {
		this.week_click = week_click;
	}
	public String getTotal_click() {
		return total_click;
	}
	public void setTotal_click(String total_click) {
		this.total_click = total_click;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getBook_download_url() {
		return book_download_url;
	}
	public void setBook_download_url(String book_download_url) {
		this.book_download_url = book_download_url;
	}
	public String getBook_author() {
		return book_author;
	}
	public void setBook_author(String book_author) {
		this.book_author = book_author;
	}
	public String getBook_pre_url() {
		return book_pre_url;
	}
	public void setBook_pre_url(String book_pre_url) {
		this.book_pre_url = book_pre_url;
	}
	public String getBook_display_url() {
		return book_display_url;
	}
	public void setBook_display_url(String book_display_url) {
		this.book_display_url = book_display_url;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
}
