/*
 * FrameLayout that combines a progress bar with a text label and records a download state, derived
 * from the string resource used for the label. It must be inflated from XML, since its only
 * constructor takes an AttributeSet. The label colour depends on whether the progress has reached
 * 100 at the time the text is set.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hl.reader.R;

public class DownloadButton extends FrameLayout {

	private ProgressBar progressBar;
	/**
	 * 0 is the default. It becomes 1 for the pause or cancel label and 2 for the open label. Only
	 * setText(int) changes it.
	 */
	private int downloadState = 0;
	private TextView titleView;

	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		View inflate = LayoutInflater.from(getContext()).inflate(R.layout.widget_download_button, this, true);
		progressBar = (ProgressBar) inflate.findViewById(R.id.progressbar);
		titleView = (TextView) inflate.findViewById(R.id.titleview);
		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.DownloadButton);
		if (typed.hasValue(R.styleable.DownloadButton_android_text)) {
			// getString returns a String, so this calls setText(CharSequence), and downloadState
			// stays 0.
			setText(typed.getString(R.styleable.DownloadButton_android_text));
		}
		typed.recycle();
		// This colour replaces the one setText just chose. Any later setText call sets the colour
		// again.
		titleView.setTextColor(getResources().getColor(R.drawable.selector_manage_btn_text));
	}
	public String getBtnTitle(){
		return titleView.getText().toString();
	}
	public int getDownloadState() {
		return downloadState;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setText(int message) {
		titleView.setText(message);
		// Reading the progress bar's current value, at 100 or above the label uses the selector
		// colour; otherwise it uses the title text colour. Calling setText before the progress is
		// updated uses the old value.
		if (progressBar.getProgress() >= 100) {
			titleView.setTextColor(getResources().getColor(R.drawable.selector_manage_btn_text));
		} else {
			titleView.setTextColor(getResources().getColor(R.color.book_center_title_text));
		}
		if (message == R.string.book_download_pause
				|| message == R.string.cancel) {
				downloadState = 1;
		} else if(message == R.string.book_download_open){
				downloadState = 2;
		}else{
			downloadState = 0;
		}
	}

	/**
	 * Unlike the int overload, this one leaves downloadState unchanged, and uses black instead of
	 * the selector colour once progress reaches 100.
	 */
	public void setText(CharSequence text) {
		titleView.setText(text);
		if (progressBar.getProgress() >= 100) {
			titleView.setTextColor(getResources().getColor(R.color.black));
		} else {
			titleView.setTextColor(getResources().getColor(R.color.book_center_title_text));
		}
	}

	public void setTextColor(int color) {
		titleView.setTextColor(color);
	}
}
