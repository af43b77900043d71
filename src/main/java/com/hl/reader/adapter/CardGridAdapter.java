/*
 * Produces home page rows, each holding one CardViewGrid that is given a BookCard item. Row views
 * are cached per position for the adapter's lifetime and returned from that cache instead of from
 * convertView.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.hl.reader.R;
import com.hl.reader.bean.BookCard;
import com.hl.reader.ui.widget.CardViewGrid;

import java.util.HashMap;
import java.util.Map;

/**
 * 首页 list adapter
 *
 */
public class CardGridAdapter extends BaseBookAdapter{

	//缓存 list 中的item view
	private Map<Integer, View> viewCache = new HashMap<Integer, View>();

	private final String tag = getClass().getSimpleName();

	public CardGridAdapter(Context context){
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardGridHolder holder;
		if (viewCache.get(position)==null){
			holder = new CardGridHolder();
			convertView = this.inflater.inflate(R.layout.layout_fragment_main_adapter_item, null);
			holder.cardView = (CardViewGrid)convertView.findViewById(R.id.id_main_fragment_item_adapter);
			convertView.setTag(holder);
			viewCache.put(position, convertView);
		}else{
			holder = (CardGridHolder)viewCache.get(position).getTag();
		}
		// The card gets its item twice, first to set up its own adapter and then to bind. This
		// repeats on every call, so a cached row reflects the item now at its position.
		holder.cardView.setupAdapter((BookCard)this.getItem(position));
		holder.cardView.bind((BookCard)this.getItem(position));


		return viewCache.get(position);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	class CardGridHolder{

		CardViewGrid cardView;

	}

}
