/*
 * Describes a card's "more" link: a tab label, the address to load and a page count.
 * HomePageLoader sets the label to the card's name.
 */
package com.hl.reader.bean;

import java.io.Serializable;

public class BookMoreTabs implements Serializable {
	private String tab_name;
	private String action_url;
	private int pages;

	public String getTab_name() {
		return tab_name;
	}
	public void setTab_name(String tab_name) {
		this.tab_name = tab_name;
	}
	
	public String getAction_url() {
		return action_url;
	}
	public void setAction_url(String action_url) {
		this.action_url = action_url;
	}
	
	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	@Override
	public String toString() {
		// pages prints as 0 until it is set.
		return "tab_name="+tab_name+"|action_url="+action_url+"|pages="+pages;
	}
}
