/*
 * Holds the item list, context and inflater that the book list adapters below share, and answers
 * count, item and id from that list. Subclasses supply getView, because this one returns null.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 基类 adapter
 *
 */
public class BaseBookAdapter extends BaseAdapter{

	/**
	 * Replaced as a whole by setItems; getCount and getItem treat a null list as empty.
	 */
	List items;

	Context context;

	LayoutInflater inflater;

	
	public BaseBookAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = new ArrayList();
	}

	public void setItems(List items){
		this.items = items;
	}

	@Override
	public int getCount() {
		return items!=null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items!=null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
