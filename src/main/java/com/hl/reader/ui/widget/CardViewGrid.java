/*
 * Card widget that shows a titled grid of books plus an optional "all" button. The expected order
 * is setupAdapter, which creates the grid adapter, and then bind, which fills it, sets the title
 * and attaches the click listeners. Tapping a grid cell starts DetailActivity with that book's
 * fields as extras. Tapping the button starts ListActivity with the card's first extra tab and its
 * name.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hl.reader.DetailActivity;
import com.hl.reader.ListActivity;
import com.hl.reader.R;
import com.hl.reader.adapter.DownloadCardAdapter;
import com.hl.reader.bean.BookCard;
import com.hl.reader.bean.BookContents;

import java.io.Serializable;
import java.util.List;

public class CardViewGrid extends RelativeLayout {

	private final String tag = getClass().getName();
	private Context context;

	private List<BookContents> books;

	private NoScrollGridView gridView;
	private View moreView;
	private DownloadCardAdapter gridAdapter;
	private TextView nameView;
	private TextView moreButton;
	private BookCard card;
	public CardViewGrid(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public CardViewGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	/**
	 * The layout is inflated directly into this RelativeLayout. The four views it looks up must
	 * exist in cardview_limit_grid_layout.
	 */
	private void initViews() {
		LayoutInflater.from(context).inflate(
				R.layout.cardview_limit_grid_layout, this);
		nameView = (TextView) findViewById(R.id.card_limit_grid_name);
		moreButton = (TextView) findViewById(R.id.card_limit_grid_more_game);
		gridView = (NoScrollGridView) findViewById(R.id.card_limit_grid_girdview);
		moreView = findViewById(R.id.card_limit_grid_more_game_sub_view);
	}

	/**
	 * A null card is ignored. The grid is only filled if setupAdapter has already created
	 * gridAdapter; otherwise only the title, button and listeners are updated.
	 */
	public void bind(BookCard card) {
		if (card == null) {
			return;
		}
		if (card.getBooks() != null) {
			
			if (gridAdapter != null) {
				List<BookContents> books = card.getBooks();
				// The list is trimmed from the end to a multiple of three columns, so the last
				// grid row is never partly filled. For example, 7 books become 6 and 8 become 6,
				// while 6 or an empty list stay unchanged. The trimming removes items from the
				// list that getBooks returns.
				int cols = 3;
				int remain = books.size() % cols;
				if (remain != 0) {
					for (int i = 0; i < remain; i++) {
						books.remove(books.size() - 1);
					}
				}
				gridAdapter.setItems(card.getBooks());
				gridAdapter.setSelectedIndex(card.getCardId());
			}
		}
		setupListeners(card);

		nameView.setText(card.getCardName());
		this.card = card;
		// A null or empty tab list hides the button with INVISIBLE, which keeps its layout
		// space.
		if(card.getMoreTabs() != null){
			if (card.getMoreTabs().size() > 0) {
				moreButton.setVisibility(VISIBLE);
				moreView.setVisibility(VISIBLE);
				moreButton.setText("全部");
			} else {
				moreButton.setVisibility(INVISIBLE);
				moreView.setVisibility(INVISIBLE);
			}
		} else {
			moreButton.setVisibility(INVISIBLE);
			moreView.setVisibility(INVISIBLE);
		}
	}

	public void setBooks(List<BookContents> books) {
		this.books = books;
	}

	public void setupAdapter(final BookCard card) {
		this.books = card.getBooks();
		gridAdapter = new DownloadCardAdapter(context);
		gridView.setAdapter(gridAdapter);
		// A transparent selector hides the grid's default pressed and selected highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * The click handlers read the card's lists at the moment of the click, not when they are
	 * registered.
	 */
	public void setupListeners(final BookCard card) {

		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context.getApplicationContext(),
						ListActivity.class);
				// Only the first extra tab is passed, and it must be Serializable for the cast to
				// work.
				intent.putExtra("moreTab", (Serializable) card.getMoreTabs().get(0));
				intent.putExtra("cardName", card.getCardName());
                context.startActivity(intent);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // Cell index i indexes getBooks directly, because the adapter was given the same
                // list in bind.
                intent.putExtra("displayUrl", card.getBooks().get(i).getBook_display_url());
                intent.putExtra("bookName", card.getBooks().get(i).getBook_name());
                intent.putExtra("bookId", card.getBooks().get(i).getBook_id());
                intent.putExtra("iconUrl", card.getBooks().get(i).getIcon_url());
                intent.putExtra("downloadUrl", card.getBooks().get(i).getBook_download_url());
                intent.putExtra("preUrl", card.getBooks().get(i).getBook_pre_url());
                // The component is resolved against the application context, but the activity is
                // launched from the view's own context.
                intent.setClass(context.getApplicationContext(), DetailActivity.class);
            	context.startActivity(intent);
            }
        });
    }
	
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
