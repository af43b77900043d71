/*
 * Supplies a full-size, centred label as the page's whole view, built in code with no layout file
 * and no data loading.
 */
package com.hl.reader.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Third page of the home pagers: a plain placeholder page built in code.
 */
public class AppStoreFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getActivity() is non-null here because onCreateView runs only while the fragment is
		// attached.
		TextView textView = new TextView(getActivity());
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		textView.setGravity(Gravity.CENTER);
		textView.setText("精品应用");
		return textView;
	}
}
