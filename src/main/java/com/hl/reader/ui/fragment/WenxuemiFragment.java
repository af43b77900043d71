/*
 * Fragment that inflates a reading layout, sets up its title bar and, when the device is online,
 * shows a loading indicator, may show an AppConnect mini ad, and starts a book refresh through
 * BookFetcher. onCreateView runs ViewUtils injection before initData, so the injected titleBar
 * exists when initData configures it. Title-bar button clicks come back to onClick, which either
 * opens the activity's sliding pane or starts DownloadActivity. BookFetcher posts its results to
 * the fragment's handler.
 */
package com.hl.reader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.hl.reader.AppContext;
import com.hl.reader.DownloadActivity;
import com.hl.reader.R;
import com.hl.reader.bean.BookCard;
import com.hl.reader.network.BookFetcher;
import com.hl.reader.ui.widget.AllReadListView;
import com.hl.reader.ui.widget.TitleBar;
import com.hl.reader.util.FileUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class WenxuemiFragment extends BaseFragment implements View.OnClickListener {

	private Activity activity;
	private View rootView;
	private AppContext appContext;
	private BookFetcher webLoader;
	private String showType;

	private final String tag = getClass().getSimpleName();
	@ViewInject(R.id.titlebar)
	private TitleBar titleBar;

	/**
	 * Must run after ViewUtils.inject, because titleBar is only filled in by injection. It also
	 * sets the activity field that onClick later depends on.
	 */
	private void initData() {

		// Passing this registers the fragment as the click listener for both title-bar buttons.
		titleBar.setLeftTitleInfo(R.string.app_title,
				R.mipmap.drawer, R.mipmap.set, this);
		activity = getActivity();
		appContext = (AppContext) getActivity().getApplicationContext();
		webLoader = new BookFetcher(getActivity(),handler);
		 
		// When offline, no request is made, and only a short toast is shown.
		if(FileUtils.isNetworkAvailable(getActivity())){
			appContext.showLoadingMore(getActivity());
			// getConfig falls back to "app" when no value is configured. The mini ad is only set
			// up when the value is exactly "reader".
			showType = AppConnect.getInstance(getActivity()).getConfig("show", "app");
			if(showType.equals("reader")){
				AppConnect.getInstance(getActivity()).initAdInfo();
				AppConnect.getInstance(getActivity()).setAdForeColor(Color.BLACK);
				LinearLayout adLayout = (LinearLayout)rootView.findViewById(R.id.miniAdLinearLayout);
				AppConnect.getInstance(getActivity()).showMiniAd(getActivity(), adLayout, 10);
			}
			webLoader.refreshBooks(null,"http://m.wenxuemi.com");
		}else{
			Toast.makeText(getActivity(), "网络不可用̬", Toast.LENGTH_SHORT).show();
		}
	}

	private List<TextView> topTabViews = new ArrayList<TextView>();
	private List<TextView> bottomTabViews = new ArrayList<TextView>();
	private int selectedIndex = 0;
	private List<AllReadListView> listViews = new ArrayList<AllReadListView>();
	private List<BookCard> cards;
	public WenxuemiFragment() {
	}

	private boolean firstLoad = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated and initialized again whenever no view is cached or cards is null
		// or empty. Each pass therefore repeats initData and its network request.
		if (rootView == null || cards == null || cards.size() == 0) {
			rootView = inflater.inflate(R.layout.fragment_layout_read1,
					container, false);
			ViewUtils.inject(this, rootView);
			initData();
			
		}
		// A cached rootView can still be attached to the container it was used in before.
		// Returning it while it has a parent would make the new container throw when it adds the
		// view.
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
			// The hosting activity's layout must contain layout_sliding_panel. Otherwise
			// findViewById returns null and openPane throws.
			SlidingPaneLayout slidingPaneLayout = (SlidingPaneLayout) activity
					.findViewById(R.id.layout_sliding_panel);
			slidingPaneLayout.openPane();
			break;
		case R.id.titlebar_rightbutton:
			startActivity(new Intent(activity, DownloadActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
	 * Messages sent by BookFetcher reach handleMessage, which only defers to the superclass.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
}
