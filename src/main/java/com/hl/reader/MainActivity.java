/*
 * Hosts the home screen: a three-page ViewPager (book store, local books, app store) driven by a
 * ViewTab bar, plus a slide wall and offers from the cn.waps AppConnect library. onCreate builds
 * the pager adapter, which stores the first two fragments on AppContext, then hands the adapter to
 * the tab bar and wires tab clicks and page changes between bar and pager. The value read from
 * AppConnect's "show" config decides whether the slide wall and the third tab's offers appear.
 * Back closes an open slide drawer, or, pressed twice within two seconds, finishes every activity
 * in ItemHolder.items and ends the process.
 */
package com.hl.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.extend.SlideWall;

import com.hl.reader.ui.activity.BaseActivity;
import com.hl.reader.ui.fragment.AppStoreFragment;
import com.hl.reader.ui.fragment.BookLocalFragment;
import com.hl.reader.ui.fragment.BookStoreFragment;
import com.hl.reader.ui.widget.ViewTab;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.ItemHolder;
import com.hl.reader.util.LogHelper;

public class MainActivity extends BaseActivity{
	
	private final String tag = getClass().getSimpleName(); 
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show it.
	 */
	private long lastBackPressTime = 0L;
	
	AppContext appContext;
	
    private MainPagerAdapter pagerAdapter;
    ViewPager pager;
    RelativeLayout tabContainer;
    ViewTab tabBar;
    
    
    private void setupTabs()
    {
    	tabBar.setOnTab0Listener(tab0_onClick);
    	tabBar.setOnTab1Listener(tab1_onClick);
    	tabBar.setOnTab2Listener(tab2_onClick);
    	// The pager reports swipes to the tab bar's listener so the bar's selection follows the
    	// page.
    	pager.setOnPageChangeListener(tabBar.pageChangeListener);
    }
    
    View.OnClickListener tab0_onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LogHelper.info(tag, "tab0_onClick");
			pager.setCurrentItem(0);
		}
	};
	
	View.OnClickListener tab1_onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LogHelper.info(tag, "tab1_onClick");
			pager.setCurrentItem(1);
			// getItemPosition returns POSITION_NONE for BookLocalFragment, so this call makes the
			// pager drop and re-add the local page.
			pagerAdapter.notifyDataSetChanged();
		}
	};
	
	View.OnClickListener tab2_onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Tab 2 never changes the page; it only shows offers, and only when the config value
			// is "reader". Page 2 is still reachable by swiping.
			if(showConfig.equals("reader")){
				AppConnect.getInstance(MainActivity.this).showOffers(MainActivity.this);
			}
		}
	};
    
    private void exitApp(){
		// Finishes each registered activity, empties the shared list, then ends the process with
		// System.exit(0).
		int size = ItemHolder.items.size();
		for (int i = 0; i < size; i++) {
			Activity item = (Activity) ItemHolder.items.get(i);
			if (item != null) {
				item.finish();
			}
		}
		ItemHolder.items.clear();
		System.exit(0);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	appContext = (AppContext)getApplicationContext();
        
        inflateContent(R.layout.layout_main);
        ItemHolder.items.add(this);
        
        pager = (ViewPager)findViewById(R.id.pager);
        tabContainer = (RelativeLayout)findViewById(R.id.widget_tab);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		tabBar=new ViewTab(this, width,pagerAdapter);
		tabContainer.addView(tabBar);
		// With three pages, a limit of 2 keeps all of them alive whichever page is shown.
		pager.setOffscreenPageLimit(2);
        
        downloadTitleLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				Intent intent=new Intent(MainActivity.this, DownloadActivity.class);
				startActivity(intent);
			}
		});
        
        setupTabs();
        
        // 初始化接口 
        AppConnect.getInstance("YOUR_WAPS_APP_ID", "QQ", this); 

        // Only the value "reader" enables the slide wall below and the offers on tab 2.
        showConfig = AppConnect.getInstance(this).getConfig("show", "app"); 
        
        slideWallView = SlideWall.getInstance().getView(this);
        // The wall is added as an extra content view covering the whole window.
        if (slideWallView != null && showConfig.equals("reader")) {
			addContentView(slideWallView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
    }
    
    private View slideWallView;
    
    String showConfig;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ItemHolder.items.remove(this);
	}
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) { 
    		if(SlideWall.getInstance().slideWallDrawer != null &&
    				SlideWall.getInstance().slideWallDrawer.isOpened()){
    				SlideWall.getInstance().closeSlidingDrawer();
    		}else {
    			// Example: a press at 10000 ms shows the hint and records 10000. A second press at
    			// 11500 is 1500 ms later, not over 2000, so the app exits; one at 12500 would show
    			// the hint again.
    			if(System.currentTimeMillis() - lastBackPressTime > 2000){
    				Toast.makeText(MainActivity.this, "再次点击退出", Toast.LENGTH_SHORT).show();
    				lastBackPressTime = System.currentTimeMillis();
    			}else{
    				exitApp();
    			}
    		}
    	} 
    	// Consumes back only; other keys, such as volume, keep their default handling.
    	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event); 
	}
	
	@Override
	protected void onResume() {
		// The mobile-network hint appears on each resume only when this stored flag is true; its
		// default is false.
		boolean showedTips = appContext.phoneInfoPrefs.getBoolean("mobile3g_chek", false);
		if(FileUtils.isMobileNetwork(this) && showedTips){
			Toast.makeText(this, R.string.using_mobile_network_prompt, Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}
	
	public class MainPagerAdapter extends FragmentPagerAdapter{
    	
    	/**
    	 * Creates the store and local fragments once and publishes them on appContext, so getItem
    	 * returns those same instances.
    	 */
    	public MainPagerAdapter(FragmentManager fm) {
			super(fm);
			appContext.bookStoreFragment = new BookStoreFragment();
			appContext.bookLocalFragment = new BookLocalFragment();
		}

		@Override
        public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = appContext.bookStoreFragment;
				break;
			case 1:
				fragment = appContext.bookLocalFragment;
				break;
			// Any other position gets a new AppStoreFragment on each call.
			default:
				fragment = new AppStoreFragment();
			}
			return fragment;
        }
        @Override
		public int getItemPosition(Object object) {
        	// Compares exact class names, so only BookLocalFragment itself matches, not a
        	// subclass; other pages keep the default position.
        	if (object.getClass().getName().equals(BookLocalFragment.class.getName())) {
        		// The local book page is always recreated
        		return POSITION_NONE;
        	} 
        	return super.getItemPosition(object);
        }
        @Override
        public int getCount() {
            // Fixed at three; position 2 falls to the default case of getItem.
            return 3;
        }
        
        @Override  
    	public Object instantiateItem(ViewGroup container, int position) {  
    		return super.instantiateItem(container,position);
    	}
    }
}
