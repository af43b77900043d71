/*
 * Title bar whose children come from one of two layouts inflated into it on demand:
 * setLeftTitleInfo uses a layout with left and right image buttons, setRightTextTitleInfo one with
 * a left image and right-hand text. Each setup call inflates its layout, looks up the child views
 * and fills them, with resource id 0 leaving that item as the layout made it. The getters and
 * setTitle read fields set by those calls, so one of them has to run first.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hl.reader.R;

public class TitleBar extends RelativeLayout {
	private TextView titleView;
	private TextView rightTextView;
	/**
	 * Kept from the constructor for the inflaters in the setup methods.
	 */
	private Context context;
	private ImageView leftButton;
	private ImageView rightButton;

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	public TitleBar(Context c, AttributeSet attrs) {
		super(c, attrs);
		setContext(c);
	}

	public TitleBar(Context c) {
		super(c);
		setContext(c);
	}

	private void setContext(Context c) {
		this.context = c;
	}

	public ImageView getLeftButton() {
		return leftButton;
	}

	public ImageView getRightButton() {
		return rightButton;
	}

	public TextView getRightTextView() {
		return rightTextView;
	}

	public void setLeftTitleInfo(int titleRes, int leftButtonRes,
			int rightButtonRes, OnClickListener buttonClickListener) {
		// The layout is attached to this bar, so each further setup call inflates another copy
		// alongside the earlier one.
		LayoutInflater.from(context).inflate(R.layout.vw_titlebar_backbutton,
				TitleBar.this, true);
		titleView = (TextView) findViewById(R.id.titlebar_title);
		leftButton = (ImageView) findViewById(R.id.titlebar_leftbutton);
		rightButton = (ImageView) findViewById(R.id.titlebar_rightbutton);
		titleView.setText(titleRes);
		if (leftButtonRes != 0) {
			leftButton.setImageResource(leftButtonRes);
			// A listener is set only on a button that was given an image, and the same listener
			// object is attached to both buttons.
			if (buttonClickListener != null)
				leftButton.setOnClickListener(buttonClickListener);
		}
		if (rightButtonRes != 0) {
			rightButton.setImageResource(rightButtonRes);
			if (buttonClickListener != null)
				rightButton.setOnClickListener(buttonClickListener);
		}
	}

	/**
	 * Same steps as the resource-id overload, with the title given as text.
	 */
	public void setLeftTitleInfo(String titleStr, int leftButtonRes,
			int rightButtonRes, OnClickListener buttonClickListener) {
		LayoutInflater.from(context).inflate(R.layout.vw_titlebar_backbutton,
				TitleBar.this, true);
		titleView = (TextView) findViewById(R.id.titlebar_title);
		leftButton = (ImageView) findViewById(R.id.titlebar_leftbutton);
		rightButton = (ImageView) findViewById(R.id.titlebar_rightbutton);
		titleView.setText(titleStr);
		if (leftButtonRes != 0) {
			leftButton.setImageResource(leftButtonRes);
			if (buttonClickListener != null)
				leftButton.setOnClickListener(buttonClickListener);
		}
		if (rightButtonRes != 0) {
			rightButton.setImageResource(rightButtonRes);
			if (buttonClickListener != null)
				rightButton.setOnClickListener(buttonClickListener);
		}
	}

	public void setRightTextTitleInfo(int titleRes, int leftButtonRes,
			int rightTextRes) {
		LayoutInflater.from(context).inflate(R.layout.vw_titlebar_right_text,
				TitleBar.this, true);
		titleView = (TextView) findViewById(R.id.titlebar_title);
		leftButton = (ImageView) findViewById(R.id.titlebar_leftbutton);
		// This layout holds a text view on the right instead of an image, so rightButton is not
		// assigned here and keeps any earlier value.
		rightTextView = (TextView) findViewById(R.id.tv_rightbutton);
		titleView.setText(titleRes);
		if (leftButtonRes != 0) {
			leftButton.setImageResource(leftButtonRes);
		}
		// rightTextRes is a string resource id; 0 leaves the layout's own text.
		if (rightTextRes != 0) {
			rightTextView.setText(rightTextRes);
		}
	}

	public void setRightTextTitleInfo(String titleStr, int leftButtonRes,
			int rightTextRes) {
		LayoutInflater.from(context).inflate(R.layout.vw_titlebar_right_text,
				TitleBar.this, true);
		titleView = (TextView) findViewById(R.id.titlebar_title);
		leftButton = (ImageView) findViewById(R.id.titlebar_leftbutton);
		rightTextView = (TextView) findViewById(R.id.tv_rightbutton);
		titleView.setText(titleStr);
		if (leftButtonRes != 0) {
			leftButton.setImageResource(leftButtonRes);
		}
		if (rightTextRes != 0) {
			rightTextView.setText(rightTextRes);
		}
	}

	/**
	 * Uses titleView from a setup call, so one must have run before this.
	 */
	public void setTitle(int id) {
		titleView.setText(id);
	}
}
