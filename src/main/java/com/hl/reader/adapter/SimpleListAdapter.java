/*
 * Generic list adapter where a subclass supplies only convert. getView gets a ViewHolder for the
 * layout id given at construction, passes it and the item at that position to convert, and returns
 * the holder's item view.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hl.reader.util.ViewHolder;

import java.util.List;

/**
 * 简单列表 adapter
 *
 * @param <T>
 */
@SuppressWarnings("hiding")
public abstract class SimpleListAdapter<T> extends BaseAdapter {
	private Context context;
	private List<T> items;
	private int layoutId;

	public SimpleListAdapter(Context context, List<T> items, int layoutId) {
		this.context = context;
		this.items = items;
		this.layoutId = layoutId;
	}

	private ViewHolder obtainHolder(View convertView, ViewGroup parent, int position) {
		return ViewHolder.get(context, convertView, parent, layoutId, position);
	}

	public abstract void convert(ViewHolder holder, T item);

	public void setItems(List<T> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		// The list must be non-null here, whether it came from the constructor or from setItems.
		return items.size();
	}

	@Override
	public T getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		ViewHolder holder = obtainHolder(view, viewgroup, i);
		convert(holder, getItem(i));
		return holder.getItemView();
	}
}
