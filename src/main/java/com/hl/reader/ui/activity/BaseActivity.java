/*
 * Puts a shared base layout on screen, with title bars and an empty content container, and lets
 * subclasses add their own layout into that container. onCreate must run first: inflateContent
 * does nothing while contentContainer is still null.
 */
package com.hl.reader.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.hl.reader.R;

/**
 * 用于中间内容部分的动态添加
 */
public class BaseActivity extends FragmentActivity {

	View inflatedView; 
	//标题栏
	RelativeLayout searchTitleLayout; //搜索整个标题layout
	RelativeLayout actionTitleLayout; //操作标题layout
	protected RelativeLayout downloadTitleLayout;//下载标题layout
	RelativeLayout contentContainer;
	
	
	/**
	 * Inflated with a null parent, so the layout's own root params are lost and the view is set to
	 * fill the container. Each call adds one more view on top of the earlier ones, and
	 * inflatedView keeps only the last.
	 */
	protected void inflateContent(int contentId){
		
		if(contentContainer != null){
			inflatedView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(contentId, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			inflatedView.setLayoutParams(params);
			contentContainer.addView(inflatedView);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_layout);
		searchTitleLayout = (RelativeLayout)findViewById(R.id.base_title_search_layout);
		actionTitleLayout = (RelativeLayout)findViewById(R.id.base_tilte_action);
		downloadTitleLayout = (RelativeLayout)findViewById(R.id.title_download_layout);
		contentContainer  = (RelativeLayout)findViewById(R.id.base_container_content) ;
	}
}
