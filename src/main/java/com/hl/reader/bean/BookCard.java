/*
 * Holds one home-page card: a name, a type string, the books it lists and the "more" tabs that
 * lead to fuller lists. HomePageLoader fills these objects and stores them through the DAO.
 */
package com.hl.reader.bean;

import java.util.List;

public class BookCard {
	private int cardId;
	private String cardName;
	private String cardType;
	private List<BookContents> books;
	private List<BookMoreTabs> moreTabs;
	public List<BookMoreTabs> getMoreTabs() {
		return moreTabs;
	}
	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public void setMoreTabs(List<BookMoreTabs> moreTabs) {
		this.moreTabs = moreTabs;
	}
	@Override
	public String toString() {
		// Only the first tab is printed; a missing or empty tab list gives the short form with id,
		// name and type.
		if(moreTabs!=null&&moreTabs.size()>0){
			return "card_id="+cardId+"|card_name="+cardName+"|card_type="+cardType+"|||bookMoreTabs:"+String.valueOf(moreTabs.get(0));
		}else{
			return "card_id="+cardId+"|card_name="+cardName+"|card_type="+cardType;
		}
		
	}
	public int getCardId() {
		return cardId;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public void setBooks(List<BookContents> books) {
		this.books = books;
	}

	public String getCardName() {
		return cardName;
	}
	public String getCardType() {
		return cardType;
	}
	public List<BookContents> getBooks() {
		return books;
	}

}
