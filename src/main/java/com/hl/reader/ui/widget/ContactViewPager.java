/*
 * ViewPager whose touch handling can be switched off, so paging is then only possible through
 * setCurrentItem. Both onInterceptTouchEvent and onTouchEvent check the same flag.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ContactViewPager extends ViewPager{
	
	/**
	 * This starts true, so a new pager cannot be swiped until setScrollEnable or setScroll(false)
	 * is called.
	 */
	private boolean scrollDisabled = true;
	
	public ContactViewPager(Context context) {
		super(context);
	}
	public ContactViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		
	}
	/**
	 * While scrollDisabled is true the pager ignores every touch and cannot be swiped.
	 */
	public void setScroll(boolean disabled) {
		scrollDisabled = disabled;
	}
	public void setScrollEnable(){
		scrollDisabled = false;
	}
	public void setScrollUnEnable(){
		scrollDisabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Declining to intercept lets child views still receive their touches while paging is off.
		return scrollDisabled ? false : super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollDisabled ? false : super.onTouchEvent(ev);
	}
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	
}
