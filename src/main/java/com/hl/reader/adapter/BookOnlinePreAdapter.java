/*
 * Shows one title row per online detail item, with its article name, reusing the recycled
 * convertView and its tag holder in the usual view-holder pattern.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hl.reader.AppContext;
import com.hl.reader.R;
import com.hl.reader.bean.BookOnlineDetail;

/**
 * 在线跳转提示 adapter
 */
public class BookOnlinePreAdapter extends BaseBookAdapter{

	AppContext appContext;

	public BookOnlinePreAdapter(Context context) {
		super(context);
		this.appContext = (AppContext)context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TitleHolder holder;
		if (convertView==null){
			holder = new TitleHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_book_online_pre, null);
			holder.title = (TextView)convertView.findViewById(R.id.adapter_title);
			convertView.setTag(holder);
		}else{
			holder = (TitleHolder)convertView.getTag();
		}
		// Reads items directly instead of through getItem, so items must be non-null here; the
		// cast expects each entry to be a BookOnlineDetail.
		holder.title.setText(((BookOnlineDetail)items.get(position)).getArticleName());
		return convertView;
	}

	class TitleHolder{
		public TextView title;
	}
}
