/*
 * Shows online search suggestions as rows labelled with the book name, a dash, then the article
 * name. Taps and long presses on each row's container go to the RecommendActionListener passed in.
 * Rows reuse convertView through a tag holder.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hl.reader.R;
import com.hl.reader.bean.BookOnlineDetail;

/**
 * 在线推荐搜索列表adapter
 *
 */
public class RecommendSearchAdapter extends BaseBookAdapter{

	private RecommendActionListener listener;
	public interface RecommendActionListener{
		public void onItemClick(BookOnlineDetail item);
		public void onItemLongClick(BookOnlineDetail item);
	}
	public RecommendSearchAdapter(Context context,
			RecommendActionListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RecommendSearchHolder holder;
		if (convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_recommend_search, null);
			holder = new RecommendSearchHolder();
			holder.title = (TextView)convertView.findViewById(R.id.text_recommend);
			holder.container = (LinearLayout)convertView.findViewById(R.id.search_ll);
			convertView.setTag(holder);
		}else{
			holder = (RecommendSearchHolder)convertView.getTag();
		}
		// Example: book name A with article name B shows as A-B.
		holder.title.setText(((BookOnlineDetail)items.get(position)).getBookName()+"-"+((BookOnlineDetail)items.get(position)).getArticleName());
		// Listeners are replaced on each bind, so a recycled row points at its current position,
		// and the item is read from items when the event fires.
		holder.container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null)listener.onItemClick(((BookOnlineDetail)items.get(position)));
			}
		});
		holder.container.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The long press is reported as consumed even when no listener is set, which stops
				// the click listener from firing after it.
				if(listener!=null)listener.onItemLongClick(((BookOnlineDetail)items.get(position)));
				return true;
			}
		});
		return convertView;
	}

	class RecommendSearchHolder{
		TextView title;
		LinearLayout container;
	}
}
