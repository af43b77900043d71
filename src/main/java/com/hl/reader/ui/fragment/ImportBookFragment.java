/*
 * Shows the local import screen, whose title bar sends its clicks to this fragment. The left
 * button opens the host activity's sliding pane and the right one starts DownloadActivity.
 */
package com.hl.reader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hl.reader.AppContext;
import com.hl.reader.DownloadActivity;
import com.hl.reader.R;
import com.hl.reader.ui.widget.TitleBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 本地导入
 */
public class ImportBookFragment extends BaseFragment implements View.OnClickListener{
	private View rootView;
	/**
	 * Activity上下文
	 */
	private Activity activity;
	private AppContext appContext;

	/**
	 * Filled by ViewUtils.inject in onCreateView, so setupTitleBar must run after that call.
	 */
	@ViewInject(R.id.titlebar)
	private TitleBar titleBar; // 标题

	private void setupTitleBar() {
		titleBar.setLeftTitleInfo(R.string.app_import, R.mipmap.drawer,
				R.mipmap.set, this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root params are not applied against the
		// container.
		rootView = inflater.inflate(R.layout.fragment_book_import, null);
		ViewUtils.inject(this, rootView);

		// Kept for onClick, which uses it to find the pane and to start the download screen.
		activity = getActivity();
		appContext = (AppContext) getActivity().getApplicationContext();
		setupTitleBar();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_leftbutton:
                // The host activity's layout must contain a SlidingPaneLayout with this id.
                SlidingPaneLayout paneLayout = (SlidingPaneLayout) activity.findViewById(R.id.layout_sliding_panel);
                paneLayout.openPane();
                break;
			case R.id.titlebar_rightbutton:
				startActivity(new Intent(activity,DownloadActivity.class));
				break;
			default:
				break;
		}
	}

}
