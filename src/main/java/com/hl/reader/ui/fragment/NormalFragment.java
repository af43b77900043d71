/*
 * Hosts a three-page pager (store page, local shelf page and a third page) under a title bar and a
 * tab strip. initViews builds the pager adapter, then a ViewTab sized to the screen width, then
 * links tab taps to pager moves and pager moves back to the tab widget. The adapter's constructor
 * puts the first two page fragments into AppContext and getItem hands out those same instances, so
 * appContext has to be set before the adapter is built. The root view is built once and reused
 * across onCreateView calls.
 */
package com.hl.reader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.hl.reader.AppContext;
import com.hl.reader.DownloadActivity;
import com.hl.reader.R;
import com.hl.reader.ui.widget.TitleBar;
import com.hl.reader.ui.widget.ViewTab;
import com.hl.reader.util.LogHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class NormalFragment extends BaseFragment implements OnClickListener {
	ViewTab viewTab;

	@ViewInject(R.id.pager)
	private ViewPager viewPager;

	// 顶部标题栏
	@ViewInject(R.id.titlebar)
	private TitleBar titleBar;

	// 顶部tab
	@ViewInject(R.id.widget_tab)
	private RelativeLayout tabContainer;

	/**
	 * Created in initViews and used by the tab 1 listener to force the shelf page to rebuild.
	 */
	private TabFragmentAdapter pagerAdapter;

	private Activity activity;

	private AppContext appContext;

	private View rootView;

	private final String tag = getClass().getSimpleName();

	/**
	 * 设置顶部tab的监听
	 */
	private void bindTabListeners() {
		viewTab.setOnTab0Listener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LogHelper.info(tag, "tab0_onClick");
				viewPager.setCurrentItem(0);

			}
		});
		viewTab.setOnTab1Listener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LogHelper.info(tag, "tab1_onClick");
				viewPager.setCurrentItem(1);
				// Paired with getItemPosition, this makes the pager drop and re-add the local
				// shelf page, so its view is rebuilt on each tap.
				pagerAdapter.notifyDataSetChanged();

			}
		});
		viewTab.setOnTab2Listener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(2);
			}
		});
		viewPager.setOnPageChangeListener(viewTab.pageChangeListener);
	}

	/**
	 * 初始化数据
	 */
	private void initViews() {
		titleBar.setLeftTitleInfo(R.string.app_title, R.mipmap.drawer,
				R.mipmap.set, this);

		activity = getActivity();
		appContext = (AppContext) getActivity().getApplicationContext();

		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Full screen width in pixels, handed to ViewTab.
		int screenW = dm.widthPixels;

		// 加载三个viewpager
		pagerAdapter = new TabFragmentAdapter(getActivity().getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		viewTab = new ViewTab(activity, screenW, pagerAdapter);
		// 将tab viewgroup 加入到容器中
		tabContainer.addView(viewTab);

		// 初始化fragment 缓存3个
		viewPager.setOffscreenPageLimit(2);

		// 监听页面切换
		bindTabListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Later calls reuse the cached root, so injection and initViews run only once per fragment
		// instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.layout_normal, container,
					false);

			ViewUtils.inject(this, rootView);
			initViews();
		}
		// 缓存的rootView需要判断是否已经被加过parent
		// 避免出现rootView已有parent的错误.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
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
	 * fragment切换的adapter
	 */
	public class TabFragmentAdapter extends FragmentPagerAdapter {

		/**
		 * Runs inside initViews after appContext is assigned; it creates fresh page fragments and
		 * stores them in AppContext for getItem to return.
		 */
		public TabFragmentAdapter(FragmentManager fm) {
			super(fm);
			appContext.bookStoreFragment = new BookStoreFragment();
			appContext.bookLocalFragment = new BookLocalFragment();
		}

		// 本地书架页每次刷新时重新创建
		@Override
		public int getItemPosition(Object object) {
			// Matching is by exact class name: only the shelf fragment gets POSITION_NONE, so
			// notifyDataSetChanged rebuilds just that page while the others keep their positions.
			String className = object.getClass().getName();
			if (className.equals(BookLocalFragment.class.getName())) {
				return POSITION_NONE;
			} else {
				return super.getItemPosition(object);
			}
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
			default:
				// Position 2 and any other index get a new AppStoreFragment on each call, unlike
				// the two shared fragments.
				fragment = new AppStoreFragment();
				break;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public int getCount() {
			// Fixed at three, matching the three tab listeners bound in bindTabListeners.
			return 3;
		}

	}
}
