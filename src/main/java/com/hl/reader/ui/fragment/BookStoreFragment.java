/*
 * Shows the book-store home page as a pull-to-refresh list of cards, with an optional mini ad.
 * onCreateView wires an adapter to the books list, then loadBooks asks appContext.homePageLoader
 * to refresh the page and report to handler. Pulling the list runs the same refresh again, this
 * time passing the pull view. Results come back as message 1 with a card list that replaces the
 * adapter items, or as message 4000, which shows a bad-request toast.
 */
package com.hl.reader.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hl.reader.AppContext;
import com.hl.reader.BookSearchActivity;
import com.hl.reader.R;
import com.hl.reader.adapter.CardGridAdapter;
import com.hl.reader.bean.BookCard;
import com.hl.reader.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 书城
 */
public class BookStoreFragment extends Fragment {
	public CardGridAdapter bookAdapter;
	public RelativeLayout searchButton;
	private PullToRefreshListView pullListView;
	/**
	 * Starts empty and is handed to the adapter before any load, so the list first shows no cards.
	 */
	public List<BookCard> books = new ArrayList<BookCard>();
	AppContext appContext;
	private final String tag = this.getClass().getName();
	
	/*数据更新handler*/
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 1:	
					
					// This local list shadows the books field, so the field keeps the initial
					// empty list; only the adapter gets the new cards.
					List<BookCard> books = (List<BookCard>) msg.obj;
					bookAdapter.setItems(books);
					bookAdapter.notifyDataSetChanged();
					break;
				case 4000:
					Toast.makeText(appContext, R.string.bad_request, Toast.LENGTH_SHORT).show();
					break;
			}

		}
	};
	
	/*加载书籍*/
	private void loadBooks(){
		// When offline nothing is fetched. The home page loader shows the cached cards and a toast is
		// shown.
		if(FileUtils.isNetworkAvailable(getActivity())){
			appContext.showLoadingMore(getActivity());
			// A null refresh view marks a load that did not come from a pull; the pull listener
			// passes its own view instead.
			appContext.homePageLoader.refreshHomePage(null, handler);
		}else{
			appContext.homePageLoader.loadCachedCards();
			Toast.makeText(getActivity(), R.string.network_no_setting, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*绑定事件*/
	private void bindListeners(){
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(getActivity(), BookSearchActivity.class);
				  startActivity(intent);
			}
		});
		
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Unlike loadBooks, a pull refreshes without checking the network first.
				appContext.homePageLoader.refreshHomePage(refreshView, handler);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bookstore, container,false);
		String isShow = AppConnect.getInstance(getActivity()).getConfig("show", "app");
		// The ad is set up only when the "show" config value is "reader" and a network is
		// available.
		if(isShow.equals("reader") && FileUtils.isNetworkAvailable(getActivity())){
			AppConnect.getInstance(getActivity()).initAdInfo();
			AppConnect.getInstance(getActivity()).setAdForeColor(Color.BLACK);
			LinearLayout adsLayout=(LinearLayout)view.findViewById(R.id.miniAdLinearLayout);
			AppConnect.getInstance(getActivity()).showMiniAd(getActivity(), adsLayout, 10);
		}
		
		pullListView = (PullToRefreshListView) view.findViewById(R.id.fragment_bookstore_view_main_listview);
		
		searchButton = (RelativeLayout) view.findViewById(R.id.btn_search);
	
		
		bookAdapter = new CardGridAdapter(getActivity());
		bookAdapter.setItems(books);
		pullListView.setAdapter(bookAdapter);
		pullListView.setVerticalScrollBarEnabled(false);
		// Must be set before loadBooks, which uses appContext right away.
		appContext = (AppContext) getActivity().getApplicationContext();
		loadBooks();
		bindListeners();
		return view;
	}
	
	
}
