/*
 * Lists recently read books with name, author, description and latest article. One row view per
 * position is cached for the adapter's lifetime and returned instead of the recycled convertView.
 */
package com.hl.reader.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hl.reader.AppContext;
import com.hl.reader.R;
import com.hl.reader.bean.BookContents;

import java.util.HashMap;
import java.util.Map;

/**
 * 阅读器last reader列表adapter
 *
 */
public class ReaderBookAdapter extends BaseBookAdapter{

	private final String tag = getClass().getSimpleName();

	private Map<Integer, View> views = new HashMap<Integer, View>();

	AppContext appContext;
	
	public ReaderBookAdapter(Context context) {
		super(context);
		appContext = (AppContext)context.getApplicationContext();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ReaderBookHolder holder;
		if (views.get(position)==null){
			holder = new ReaderBookHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_reader_adapter2, null);
			views.put(position, convertView);
			holder.title = (TextView)convertView.findViewById(R.id.adapter_title);
			holder.author = (TextView)convertView.findViewById(R.id.adapter_author);
			holder.desc = (TextView)convertView.findViewById(R.id.adapter_desc);
			holder.updateArticle = (TextView)convertView.findViewById(R.id.adapter_update_article);
			convertView.setTag(holder);
		}else{
			holder = (ReaderBookHolder)views.get(position).getTag();
		}

		// Fields are refilled on each call, so a cached row shows the item now at its position.
		BookContents book = (BookContents)getItem(position);
		holder.title.setText(book.getBook_name());
		holder.author.setText(book.getBook_author());
		// Html.fromHtml turns the HTML description into styled text. Joining it to the label
		// string calls toString on the result, so tags and styling are dropped and only plain text
		// follows the label.
		holder.desc.setText("简介："+Html.fromHtml(book.getDesc()));
		holder.updateArticle.setText("更新至："+Html.fromHtml(book.getUpdate_article()));

		return views.get(position);
	}


	class ReaderBookHolder{
		TextView title;
		TextView author;
		TextView desc;
		TextView updateArticle;
	}
}
