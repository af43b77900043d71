/*
 * RelativeLayout that inflates the no-more-data footer layout into itself when it is constructed.
 * All three constructors store the context before init, which uses it to get the inflater.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.hl.reader.R;

public class NoMoreDataView extends RelativeLayout {

	private Context context;

	public NoMoreDataView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public NoMoreDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public NoMoreDataView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_no_more_data_bottom, this);
	}
}
