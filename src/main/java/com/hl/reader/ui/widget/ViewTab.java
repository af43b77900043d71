/*
 * Three-tab header with a cursor image that slides under the current tab of a ViewPager. The
 * working constructor computes one cursor stop per tab from the screen width and the cursor bitmap
 * width, inflates widget_tab, and pins the cursor with a zero-length translate animation. The
 * public pageChangeListener, once added to a pager, moves the cursor with each scroll offset and
 * recolors the tab labels when a page is selected, refreshing the adapter on the second page.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.waps.AppConnect;

import com.hl.reader.AppContext;
import com.hl.reader.R;
import com.hl.reader.util.LogHelper;

public class ViewTab extends RelativeLayout{
	private final String tag = this.getClass().getSimpleName();
	AppContext appContext; 
	Context context;
	TextView tab0View,tab1View,tab2View;
	ImageView cursorView;
	FragmentPagerAdapter adapter;
	int offset;// 图片偏移量
	int bmpWidth;// 图片宽度
	int zeroPos;// 叉叉中心的位置
	int onePos;
	int twoPos;
	private String adConfig;
	Animation cursorAnimation;
	public PageChangeListener pageChangeListener;
	/**
	 * cursorX is where the last animation left the cursor, and each new animation starts from it.
	 */
	int screenWidth, cursorX;
	int targetX = 0;

	public ViewTab(Context cxt) {
		super(cxt);
		this.context=cxt;
	}

	public ViewTab(Context cxt, int screenWidth, FragmentPagerAdapter adapter) {
		super(cxt);
		// In the layout editor nothing is set up, so the views and positions stay unset.
		if (isInEditMode())
			return;
		adConfig = AppConnect.getInstance(cxt).getConfig("show", "app");
		setWillNotDraw(false);
		this.context=cxt;
		appContext = (AppContext) this.context.getApplicationContext();
		this.adapter = adapter;
		this.screenWidth = screenWidth;
		calcOffsets();
		LayoutInflater.from(context).inflate(R.layout.widget_tab, this, true);
		initViews();
	}

	public void calcOffsets() {
		bmpWidth = BitmapFactory.decodeResource(getResources(),
				R.drawable.widget_tab_select).getWidth();
		offset = (screenWidth / 3 - bmpWidth) / 2;// 横向平均分为三块，每个区块里，图片距离左右边界距离相等
		// With screen 720 and bitmap 60, each third is 240 and offset (240 - 60) / 2 = 90, giving
		// zeroPos 90 + 15 = 105, onePos 180 + 60 + 105 = 345 and twoPos 360 + 120 + 105 = 585,
		// stops 240 pixels apart.
		zeroPos = offset + bmpWidth / 4 ;
		onePos = offset * 2 + bmpWidth + zeroPos;
		twoPos = offset * 4 + bmpWidth * 2 + zeroPos;

		// The listener is an inner class and reads this view's tab views, cursor stops and
		// cursorX.
		pageChangeListener = new PageChangeListener(adapter);

		Log.i(ViewTab.class.getSimpleName(), "offset=" + offset + "|zero="
				+ zeroPos + "|one=" + onePos + "|tow=" + twoPos
				+ "|screenW=" + screenWidth + "|bmpW"+bmpWidth);
	}

	public void initViews() {
		tab0View = (TextView) this.findViewById(R.id.textview_tab0);
		tab1View = (TextView) this.findViewById(R.id.textview_tab1);
		tab2View = (TextView) this.findViewById(R.id.textview_tab2);
		cursorView = (ImageView) this.findViewById(R.id.imageview_cursor);

		// cursorX is still 0 here, so this only pins the cursor at its layout spot; fillAfter
		// keeps each zero-length animation's end position on screen.
		cursorAnimation = new TranslateAnimation(0, cursorX, 0, 0);
		cursorAnimation.setFillAfter(true);/* True:图片停在动画结束位置 */
		cursorAnimation.setDuration(0);/* 设置动画的持续时间 */
		cursorView.startAnimation(cursorAnimation);
	}
	
	public void setOnTab0Listener(OnClickListener listener) {
		tab0View.setOnClickListener(listener);
	}

	public void setOnTab1Listener(OnClickListener listener) {
		tab1View.setOnClickListener(listener);
	}

	public void setOnTab2Listener(OnClickListener listener) {
		tab2View.setOnClickListener(listener);
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		FragmentPagerAdapter adapter;

		public PageChangeListener(FragmentPagerAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position == 0)// 第一页
				targetX = zeroPos;
			else if (position == 1)// 第2页
				targetX = onePos;
			else if (position == 2)// 第3页
				targetX = twoPos;
			
			// Adds the fraction of one tab spacing, bmpWidth + 2 * offset, already scrolled: with
			// 60 and 90, offset 0.5 from page 0 puts the cursor at 105 + 120 = 225.
			targetX += (int) ((bmpWidth + offset * 2) * positionOffset);
			
			// A zero-length translate from the last position to the new one moves the cursor at
			// once, and cursorX is updated so the next scroll frame starts from here.
			cursorAnimation = new TranslateAnimation(
					cursorX, targetX, 0, 0);
			cursorAnimation.setFillAfter(true);
			cursorAnimation.setDuration(0);
			cursorView.startAnimation(cursorAnimation);
			cursorX = targetX;			
		}

		@Override
		public void onPageSelected(int currentPageIndex) {
			// The selected tab gets the darker grey (144) and the other two the lighter one (201).
			switch (currentPageIndex) {
			case 0:
				tab0View.setTextColor(Color.rgb(144,144,144));
				tab1View.setTextColor(Color.rgb(201,201,201));
				tab2View.setTextColor(Color.rgb(201,201,201));
				break;
			case 1:
				tab0View.setTextColor(Color.rgb(201,201,201));
				tab1View.setTextColor(Color.rgb(144,144,144));
				tab2View.setTextColor(Color.rgb(201,201,201));
				LogHelper.info(tag, "adapter is null="+(adapter==null));
				// Only the second page asks the adapter to refresh its pages.
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				tab0View.setTextColor(Color.rgb(201,201,201));
				tab1View.setTextColor(Color.rgb(201,201,201));
				tab2View.setTextColor(Color.rgb(144,144,144));
				break;
			}
		}
	}
}
