/*
 * Hosts the home screen: a sliding pane with four tab rows and a content area whose fragment
 * showFragment swaps. onCreate injects the views, maps each tab layout id to an index from 0 to 3,
 * and shows the fragment at selectedIndex, which starts at 1. Tab clicks recolour the rows, close
 * the pane and swap the fragment, but index 3 opens LocalBookActivity instead. Each instance
 * registers in the shared ItemHolder.items list, which a second back press within two seconds uses
 * to finish the listed activities and end the process.
 */
package com.hl.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.extend.SlideWall;

import com.hl.reader.ui.fragment.BaseFragment;
import com.hl.reader.ui.fragment.ImportBookFragment;
import com.hl.reader.ui.fragment.LocalBookFragment;
import com.hl.reader.ui.fragment.NormalFragment;
import com.hl.reader.ui.fragment.SpeedFragment;
import com.hl.reader.util.ItemHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends FragmentActivity {

	@ViewInject(R.id.tvnormal)
	private TextView tvNormal;
	@ViewInject(R.id.tvspeed)
	private TextView tvSpeed;
	@ViewInject(R.id.tvlocal)
	private TextView tvLocal;
	@ViewInject(R.id.tvimport)
	private TextView tvImport;

	@ViewInject(R.id.ll_normal)
	private RelativeLayout llNormal;
	@ViewInject(R.id.ll_speed)
	private RelativeLayout llSpeed;
	@ViewInject(R.id.ll_local)
	private RelativeLayout llLocal;
	@ViewInject(R.id.ll_import)
	private RelativeLayout llImport;

	@ViewInject(R.id.layout_sliding_panel)
	private SlidingPaneLayout slidingPane;

	private FragmentManager fragmentManager;

	// 当前选中的页面索引
	private int selectedIndex = 1;

	// 记录tab与索引的对应关系
	private Map<Integer, Integer> tabIndexMap = new HashMap<Integer, Integer>();

	// 记录上一次接受到back按钮的时间
	private long mLastTime = 0;

	/**
	 * 显示指定的Fragment
	 */
	private void showFragment(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Replace removes whatever fragment is in R.id.content, so one tab's fragment is attached
		// at a time.
		transaction.replace(R.id.content, fragments[index], "");
		transaction.commit();
	}

	/**
	 * Indexed by the values in tabIndexMap and by selectedIndex; the instances are built once per
	 * activity and reused on every switch.
	 */
	private BaseFragment fragments[] = { new NormalFragment(), new SpeedFragment(),
			new LocalBookFragment(), new ImportBookFragment() };

	private void initPlaceholder() {

	}

	private void initTabMap() {
		tabIndexMap.put(R.id.ll_normal, 0);
		tabIndexMap.put(R.id.ll_speed, 1);
		tabIndexMap.put(R.id.ll_local, 2);
		tabIndexMap.put(R.id.ll_import, 3);
	}

	private void exitApp() {
		// len is read once, before any activity is asked to finish.
		for (int i = 0, len = ItemHolder.items.size(); i < len; i++) {
			Activity activity = (Activity) ItemHolder.items.get(i);
			if (activity != null) {
				activity.finish();
			}
		}
		ItemHolder.items.clear();
		// Ends the process at once; the finish calls above only request each activity's teardown.
		System.exit(0);
	}

	public void onClick(View v) {
		RelativeLayout[] tabViews = { llNormal, llSpeed, llLocal, llImport };
		TextView[] textViews = { tvNormal, tvSpeed, tvLocal, tvImport };

		for (int index = 0; index < tabViews.length; index++) {
			// The lookup gives the same value on every pass; for example, the speed row maps to 1,
			// so row 1 turns red and rows 0, 2 and 3 get the default colours. Views other than the
			// four tab layouts have no entry in the map.
			int indexInMap = tabIndexMap.get(v.getId());
			if (indexInMap == index) {
				tabViews[index].setBackgroundColor(getResources().getColor(
						R.color.left_red_color));
				textViews[index].setTextColor(getResources().getColor(
						R.color.white));
				selectedIndex = index;
				if (index == 3) {
					// 导航到另一个Activity
					Intent intent = new Intent(this, LocalBookActivity.class);
					startActivity(intent);
					// Tab 3 stays highlighted, but the content shows the local book fragment at
					// index 2 behind the started activity, and the pane is left open.
					selectedIndex = 2;
				} else {
					slidingPane.closePane();
				}

				showFragment(selectedIndex);
			} else {
				tabViews[index].setBackgroundColor(getResources().getColor(
						R.color.left_background_color));
				textViews[index].setTextColor(getResources().getColor(
						R.color.no_select_white));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the entry added in onCreate, so exitApp does not finish this destroyed activity
		// again.
		ItemHolder.items.remove(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sliding_main);
		ItemHolder.items.add(this);
		ViewUtils.inject(this);
		// Must be set before showFragment, which uses it.
		fragmentManager = getSupportFragmentManager();
		slidingPane.setShadowResourceLeft(R.drawable.shadow);
		initTabMap();
		showFragment(selectedIndex);
		initPlaceholder();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The drawer field can be null, so it is checked before isOpened.
			if (SlideWall.getInstance().slideWallDrawer != null
					&& SlideWall.getInstance().slideWallDrawer.isOpened()) {
				SlideWall.getInstance().closeSlidingDrawer();
			} else {
				// Example: with mLastTime at 0 the first press toasts and records its time, a
				// press 1500 ms later exits, and a press 2500 ms later toasts again.
				if (System.currentTimeMillis() - mLastTime > 2000) {
					Toast.makeText(HomeActivity.this, "再次点击退出",
							Toast.LENGTH_SHORT).show();
					mLastTime = System.currentTimeMillis();
				} else {
					exitApp();
				}
			}
		}
		// Back is consumed, so it never reaches the default finish; other keys, such as volume,
		// keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing extra falls back to 1, the tab shown at start; the tab colours are not changed
		// here.
		selectedIndex = intent.getIntExtra("index", 1);
		showFragment(selectedIndex);
	}
}
