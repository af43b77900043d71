/*
 * Shows recommended books as rows of book names. Taps and long presses on each row's container go
 * to the BookActionListener given at construction. Rows follow the standard convertView
 * view-holder reuse.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hl.reader.R;
import com.hl.reader.bean.BookContents;

/**
 * 在线书籍recommend列表adapter
 *
 */
public class RecommendBookAdapter extends BaseBookAdapter{

	private BookActionListener listener;
	public interface BookActionListener{
		public void onItemClick(BookContents item);
		public void onItemLongClick(BookContents item);
	}
	public RecommendBookAdapter(Context context,
			BookActionListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookContentsHolder holder;
		if (convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_recommend_search, null);
			holder = new BookContentsHolder();
			holder.title = (TextView)convertView.findViewById(R.id.text_recommend);
			holder.container = (LinearLayout)convertView.findViewById(R.id.search_ll);
			convertView.setTag(holder);
		}else{
			holder = (BookContentsHolder)convertView.getTag();
		}
		holder.title.setText(((BookContents)items.get(position)).getBook_name());
		// New listeners are set on every bind, so a reused row reports its current position. The
		// item is fetched when the tap happens, from whatever list is set at that moment.
		holder.container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null)listener.onItemClick(((BookContents)items.get(position)));
			}
		});
		holder.container.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so a plain click does not also fire;
				// this holds even when the listener is null.
				if(listener!=null)listener.onItemLongClick(((BookContents)items.get(position)));
				return true;
			}
		});
		return convertView;
	}

	class BookContentsHolder{
		TextView title;
		LinearLayout container;
	}
}
