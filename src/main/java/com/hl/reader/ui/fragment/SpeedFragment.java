/*
 * Shows book categories as a scrolling row of tabs above a pager with one list page per category.
 * initViews starts a fetch when the network is up, or else shows a hint and a pull-to-refresh that
 * retries the same steps. On the handler, message 2000 with a card list builds the tabs and then
 * the pages, and 4000 shows a request error. tagTexts, tagLines and pageViews are parallel lists,
 * so tab i, its underline and page i all describe card i. Swipes and tab taps both reach showPage
 * through the pager's listener, which highlights that tab and loads its page.
 */
package com.hl.reader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.hl.reader.AppContext;
import com.hl.reader.DownloadActivity;
import com.hl.reader.R;
import com.hl.reader.bean.BookCard;
import com.hl.reader.bean.BookMoreTabs;
import com.hl.reader.network.BookFetcher;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.LogHelper;
import com.hl.reader.ui.widget.AllReadListView;
import com.hl.reader.ui.widget.ContactViewPager;
import com.hl.reader.ui.widget.TitleBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 点营分类
 */

public class SpeedFragment extends BaseFragment  implements OnClickListener {
	// 顶部标题栏
	@ViewInject(R.id.titlebar)
	private TitleBar titleBar;

	@ViewInject(R.id.hs_tag)
	private HorizontalScrollView tagScrollView;

	//上面的简介
	@ViewInject(R.id.ll_skilltag)
	private LinearLayout tagLayout;

	//下面的内容
	@ViewInject(R.id.mViewPager)
	private ContactViewPager viewPager;

	/**
	 * Only given a listener on the offline path, where a pull retries the category fetch.
	 */
	@ViewInject(R.id.refresh)
	private PullToRefreshScrollView refreshView;

	@ViewInject(R.id.refreshTextView)
	private TextView refreshHint;

	private Activity activity;

	private AppContext appContext;

	/**
	 * Given the handler at construction; handleMessage is where card lists and request errors are
	 * dealt with.
	 */
	private BookFetcher sortLoader;

	private View rootView;

	//顶部导航Pager的TextView和下面的横条
	private List<TextView> tagTexts = new ArrayList<TextView>();
	/**
	 * Underline views, kept in the same order as tagTexts.
	 */
	private List<TextView>  tagLines =  new ArrayList<TextView>();

	/**
	 * Last card list received; null until the first 2000 message, and while it is null or empty
	 * onCreateView inflates a fresh view and restarts loading.
	 */
	private List<BookCard> categories;

	//记录现在选择的栏目
	private int selectedIndex = 0;

	private List<AllReadListView> pageViews = new ArrayList<AllReadListView>();

    /**
     * When false, the next page selection skips showPage; only onPageSelected writes it, and
     * always back to true.
     */
    private boolean pageChangeEnabled = true;

	/**
	 * Config value read from the ad client; only the value reader makes the mini ad block show.
	 */
	private String adShowMode;

	private final String tag = getClass().getSimpleName();

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 2000: {
					// A received card list also clears the firstDownload flag in the book
					// preferences.
					appContext.bookInfoPrefs.edit().putBoolean("firstDownload", false).commit();
					// Unchecked cast: a sender of 2000 must put a List<BookCard> in obj. Tabs are
					// built before pages and both from the same list, so their counts match.
					categories = (List<BookCard>) msg.obj;
					buildTabs(categories);
					buildPages(categories);
					break;
				}
				case 4000: {
					Toast.makeText(getActivity(), R.string.bad_request, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
		}
	};

	Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			// Reads the stored cards and sends them as message 2000, so stored categories take the
			// same build path as fetched ones.
			List<BookCard> list = appContext.readerDao.loadCards();

			Message msg = handler.obtainMessage();
			msg.what = 2000;
			msg.obj = list;
			handler.sendMessage(msg);
		}

	};

	private void scrollToSelectedTab(){
		int selectedPos;

		// Online, the pager's current page decides which tab to bring into view; offline, the last
		// tapped index in selectedIndex is used.
		if (FileUtils.isNetworkAvailable(getActivity())) {
			selectedPos = viewPager.getCurrentItem();
		} else {
			selectedPos = selectedIndex;
		}

		View selectedView = tagLayout.getChildAt(selectedPos);
		int[] pos = new int[2];
		selectedView.getLocationOnScreen(pos);
		// Scrolls by the tab's screen x minus 300, so its left edge ends near 300 pixels from the
		// screen's left unless the scroll range runs out: a tab at x=500 scrolls by 200, one at
		// x=100 scrolls back by 200. There must be a tab at selectedPos, or getChildAt returns
		// null.
		tagScrollView.smoothScrollBy(pos[0] - 300, 0);

	}
	/**
	 * 初始化数据
	 */
	private void initViews() {

		LogHelper.info(tag, "initData");

		titleBar.setLeftTitleInfo(R.string.app_title, R.mipmap.drawer,
				R.mipmap.set, this);

		if (rootView != null) {

			activity = getActivity();
			appContext = (AppContext) getActivity().getApplicationContext();

			sortLoader = new BookFetcher(getActivity(), handler);

			if (FileUtils.isNetworkAvailable(getActivity())) {

				// 显示"加载更多对话框"
				appContext.showLoadingMore(getActivity());

				 // The ad setting is read on every load; for reader, ad info is initialised and
				 // the mini ad is drawn into miniAdLinearLayout before the category fetch starts.
				 adShowMode = AppConnect.getInstance(getActivity()).getConfig("show", "app");

			 	if(adShowMode.equals("reader") )
				{
					AppConnect.getInstance(getActivity()).initAdInfo();
					AppConnect.getInstance(getActivity()).setAdForeColor(Color.BLACK);
					LinearLayout miniAdLayout = (LinearLayout)rootView.findViewById(R.id.miniAdLinearLayout);
					AppConnect.getInstance(getActivity()).showMiniAd(getActivity(), miniAdLayout, 10);
				}

				sortLoader.refreshBooks(
						null,
						"http://m.wenxuemi.com/sort.html");

			} else {
				LogHelper.info(tag, "网络不畅通，请检查网络状态");
				// 显示提示
				refreshHint.setVisibility(View.VISIBLE);

				refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						LogHelper.info(tag, "onRefresh");
						// The pull spinner is ended at once, leaving the loading dialog to cover
						// the wait; the retry repeats the online steps without checking the
						// network again.
						refreshView.onRefreshComplete();
						// 隐藏提示
						refreshHint.setVisibility(View.INVISIBLE);
						// 显示"加载更多对话框"
						appContext.showLoadingMore(getActivity());

						adShowMode = AppConnect.getInstance(getActivity()).getConfig("show", "app");

						if(adShowMode.equals("reader") )
						{
							AppConnect.getInstance(getActivity()).initAdInfo();
							AppConnect.getInstance(getActivity()).setAdForeColor(Color.BLACK);
							LinearLayout miniAdLayout = (LinearLayout)rootView.findViewById(R.id.miniAdLinearLayout);
							AppConnect.getInstance(getActivity()).showMiniAd(getActivity(), miniAdLayout, 10);
						}

						sortLoader.refreshBooks(
								null,
								"http://m.wenxuemi.com/sort.html");

					}
				});

			}

		}

	}



	//构建简介
	private void buildTabs(List<BookCard> cards) {
		// Clearing the lists and the row first makes a rebuild from a new card list replace the
		// tabs rather than append to them.
		tagTexts.clear();
		tagLines.clear();
		// 隐藏所有简介，tabView
		tagLayout.removeAllViews();
		int n_cards = cards.size();

		for (int i = 0; i < n_cards; i++) {
			// 填充简介
			//This class is used to instantiate layout XML files into their corresponding View objects.
			final View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.read_skilltagt_item, null);
			final RelativeLayout skillLayout =(RelativeLayout)view.findViewById(R.id.llskill);

			final TextView tagText =(TextView)view.findViewById(R.id.tv_skill);

			LayoutParams param=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			tagText.setLayoutParams(param);

			final TextView tagLine = (TextView)view.findViewById(R.id.line);
			//初始化，把所有的tab text都填充上去
			CharSequence tabName = cards.get(i).getCardName();
			tagText.setText(tabName);
			// Tab 0 starts highlighted, matching the page that buildPages loads first.
			if(i == 0){
				tagText.setTextColor(getResources().getColor(R.color.red_color));
				tagLine.setBackgroundColor(getResources().getColor(R.color.red_color));
				tagLine.setVisibility(View.VISIBLE);
			}
			tagTexts.add(tagText);
			tagLines.add(tagLine);

			skillLayout.setBackgroundResource(R.drawable.btn_titlebar_bg);
			tagLayout.addView(skillLayout, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// A tap walks every tab, hiding each underline and blackening each text, and once the
			// last one is reset it paints the tapped tab red. With three tabs and tab 1 tapped:
			// i=0 resets; i=1 resets, matches v, sets selectedIndex to 1 and moves the pager; i=2
			// resets and tab 1 turns red. The pager move fires onPageSelected only if the page
			// changes, so tapping the current tab loads nothing.
			skillLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 取消所有简介
					Iterator<TextView> line_itr = tagLines.iterator();
					Iterator<TextView> text_itr = tagTexts.iterator();
					int n = tagLayout.getChildCount();
                    for (int i = 0; i < n; i++) {
                        line_itr.next().setVisibility(View.INVISIBLE);
                        text_itr.next().setTextColor(getActivity().getResources().getColor(R.color.black));

                        if (text_itr.hasNext() == false) {
                            tagText.setTextColor(getActivity().getResources().getColor(R.color.red_color));
                            tagLine.setBackgroundColor(getActivity().getResources().getColor(R.color.red_color));
                            tagLine.setVisibility(View.VISIBLE);
                        }

                        if (v == tagLayout.getChildAt(i)) {
                            tagLayout.getChildAt(i).setSelected(true);
                            selectedIndex = i;
                            if (pageViews.get(i) != null) {
                                viewPager.setCurrentItem(i);
                            }
                        }
                        // Leaves only the tapped child selected, and re-scrolls the row on each
                        // pass.
                        tagLayout.getChildAt(i).setSelected(v == tagLayout.getChildAt(i));
                        // 点击时，ScrollView也刷新一下
                        scrollToSelectedTab();
                    }
				}
			});
		}
	}

	/**
	 * Each card gets one list page added directly as a pager child. Only page 0 loads here; other
	 * pages load when showPage selects them. Pages of an earlier list are dropped first, as
	 * buildTabs drops its tabs: unsetting the adapter removes them from the pager.
	 */
	private void buildPages(List<BookCard> cards){
		LogHelper.info(tag, "size="+cards.size());
		pageViews.clear();
		viewPager.setAdapter(null);
		int n_cards = cards.size();
		for (int i = 0; i < n_cards; i++) {
			AllReadListView listview = (AllReadListView) View.inflate(getActivity(),
					R.layout.listview_all_read2, null);
			pageViews.add(listview);
			viewPager.addView(pageViews.get(i));
		}

		//先加载第一个
		if(n_cards > 0){
			// Page 0 gets comid 1 and the first card's type; if that card has more tabs, the page
			// is pointed at the first one's action URL before loading.
			pageViews.get(0).setComid("1");
			pageViews.get(0).setCls(cards.get(0).getCardType());

			//带要加载的自定义地址
            if(cards.get(0).getMoreTabs() != null && cards.get(0).getMoreTabs().size() > 0)
            {
				BookMoreTabs info = cards.get(0).getMoreTabs().get(0);
					 pageViews.get(0).setRequestUrlHost(info.getAction_url());
            }
			pageViews.get(0).loadIfNeeded();

			pageViews.get(0).adapter.notifyDataSetChanged();
		}

		viewPager.setScrollEnable();
		// The pages are already pager children, so instantiateItem returns the child at that
		// position and destroyItem keeps it; pages stay attached, and the count follows the child
		// count.
		viewPager.setAdapter(new PagerAdapter(){
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				//return this view, because this viewPager contains the whole viewPager page for listviews
				return viewPager.getChildAt(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				//do nothing
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return viewPager.getChildCount();
			}
		});

		viewPager.setOnPageChangeListener(new TabPageChangeListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {
		// A cached view is reused only after a non-empty card list has arrived; otherwise the
		// layout is inflated again and initViews restarts loading.
		if (rootView == null || categories == null || categories.size() == 0) {

			rootView = inflater.inflate(R.layout.fragment_layout_read1,
					container, false);

			ViewUtils.inject(this, rootView);
			initViews();
		}
		// 因为共用了Fragment视图，所以当前这个视图已被加载到Activity中，必须先清除后再加入Activity
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	//index: [0,n-1]
	public void showPage(int index){
		// Does nothing until categories arrive. index must be below the sizes of tagLines,
		// tagTexts and pageViews, which buildTabs and buildPages keep equal to the card count; a
		// larger index throws.
		LogHelper.info(tag, "showListView" + index);

		//取消所有简介
        if(categories != null) {
            Iterator<TextView> line_itr = tagLines.iterator();
            Iterator<TextView> text_itr = tagTexts.iterator();
            int n = categories.size();
            for (int i = 0; i < n; i++) {
                // The hasNext check stops the reset early if there are fewer tabs than cards.
                if (line_itr.hasNext()) {
                    line_itr.next().setVisibility(View.INVISIBLE);
                    text_itr.next().setTextColor(getActivity().getResources().getColor(R.color.black));
                }
            }

            tagLines.get(index).setBackgroundColor(getActivity().getResources().getColor(R.color.red_color));
            tagLines.get(index).setVisibility(View.VISIBLE);
            tagTexts.get(index).setTextColor(getActivity().getResources().getColor(R.color.red_color));
            // Every selection re-applies comid, card type and the first more-tab host, then calls
            // loadIfNeeded, which decides whether a page already shown loads again.
            pageViews.get(index).setComid("1");
            pageViews.get(index).setCls(categories.get(index).getCardType());

            //带要加载的自定义地址
            if (categories.get(index).getMoreTabs() != null && categories.get(index).getMoreTabs().size() > 0) {
                String curHost = categories.get(index).getMoreTabs().get(0).getAction_url();
                pageViews.get(index).setRequestUrlHost(curHost);
            }

            pageViews.get(index).loadIfNeeded();
            pageViews.get(index).adapter.notifyDataSetChanged();

            // ScrollView也刷新一下
            scrollToSelectedTab();
        }
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_leftbutton:
			// 打开侧滑管理界面
			SlidingPaneLayout slidingPane = (SlidingPaneLayout) activity
					.findViewById(R.id.layout_sliding_panel);
			slidingPane.openPane();
			break;
		case R.id.titlebar_rightbutton:// 下载管理
			Intent mIntent = new Intent(activity, DownloadActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 页面变化监听
	 */
	class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		//called after swiping
		@Override
		public void onPageSelected(int position) {
			// Runs for both swipes and tab taps, since the tap listeners move the pager with
			// setCurrentItem.
			if (pageChangeEnabled) {
				showPage(position);
	        }
			pageChangeEnabled = true;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
	}
}
