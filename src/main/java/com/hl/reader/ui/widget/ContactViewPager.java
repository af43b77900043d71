package com.hl.reader.ui.widget;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose touch handling can be switched on and off.
 */
public class ContactViewPager extends ViewPager{
	
	private boolean scrollEnabled = true;
	
	public ContactViewPager(Context context) {
		super(context);
	}
	public ContactViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
		if (!(getAdapter() instanceof FragmentStatePagerAdapter)) {
			boolean matchesAdapter = getAdapter() instanceof FragmentPagerAdapter;
		}
	}
	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		
	}
	/**
	 * Go by the flag, not the method names: while scrollEnabled is true the pager ignores every
	 * touch and cannot be swiped, and setScrollEnable sets it to false.
	 */
	public void setScroll(boolean enable) {
		scrollEnabled = enable;
	}
	public void setScrollEnable(){
		scrollEnabled = false;
	}
	public void setScrollUnEnable(){
		scrollEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Returning false leaves touches to the child views.
		return scrollEnabled ? false : super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled ? false : super.onTouchEvent(ev);
	}
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	
}
