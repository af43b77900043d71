/*
 * Search screen over the local database: typing shows matching books, an empty box shows the saved
 * search history, and the search button saves the words to history and hands them to
 * BookSearchResultActivity. Every database call goes through appContext.readerDao; searching,
 * loading and saving history run as Runnables posted to the main-thread handler, while deleting
 * history runs on a new thread that signals the handler with message 1 when done. That message
 * closes the loading dialog and reloads the history list half a second later, which then resizes
 * the history ListView to fit all its rows.
 */
package com.hl.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hl.reader.adapter.RecommendBookAdapter;
import com.hl.reader.adapter.RecommendBookAdapter.BookActionListener;
import com.hl.reader.bean.BookContents;
import com.hl.reader.ui.dialog.ConfirmDialog;
import com.hl.reader.ui.dialog.listener.ConfirmDialogListener;
import com.hl.reader.ui.widget.ClearEditText;
import com.hl.reader.util.ItemHolder;

public class BookSearchActivity extends Activity implements View.OnClickListener {

    private final String tag = getClass().getSimpleName();
    private final int type = 1;
    private ImageView backButton;
    private ClearEditText searchEdit;
    private TextView searchButton;
    private ListView resultList;
    private RecommendBookAdapter resultAdapter;
    /**
     * Long presses on results do nothing; only history entries offer deletion.
     */
    private BookActionListener resultListener = new BookActionListener() {
        @Override
        public void onItemClick(BookContents contents) {
            if (contents != null) {
                searchEdit.setText(contents.getBook_name());
            }

        }

        @Override
        public void onItemLongClick(BookContents contents) {

        }
    };
    private LinearLayout historyLayout;
    private ListView historyList;
    private RecommendBookAdapter historyAdapter;
    private BookActionListener historyListener = new BookActionListener() {
        @Override
        public void onItemClick(BookContents contents) {
            if (contents != null) {
                searchEdit.setText(contents.getBook_name());
            }
        }

        @Override
        public void onItemLongClick(final BookContents contents) {
            // Asks for confirmation, then calls deleteHistory with this entry's book name off the
            // main thread; the handler's message 1 refreshes the list afterwards.
            new ConfirmDialog().show(BookSearchActivity.this, R.layout.dialog_clear_history, R.string.clear_history_one, new ConfirmDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    // This loading dialog stays up until the handler's message 1 closes it.
                    loadingDialog = new ConfirmDialog().createLoadingDialog(BookSearchActivity.this, R.string.clearing);
                    loadingDialog.show();
                    new Thread() {
                        public void run() {
                            appContext.readerDao.deleteHistory(contents.getBook_name());
                            handler.sendEmptyMessage(1);
                        }

                        ;
                    }.start();
                }
            });
        }
    };
    private RelativeLayout clearHistoryView;
    /**
     * Reads the box when it runs, not when posted, and replaces the result list with
     * readerDao.searchBooks for that text.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            String searchWords = searchEdit.getText().toString();
            resultAdapter.setItems(appContext.readerDao.searchBooks(searchWords));
            resultAdapter.notifyDataSetChanged();
        }
    };
    Runnable refreshHistoryRunnable = new Runnable() {
        @Override
        public void run() {
            historyAdapter.setItems(appContext.readerDao.loadHistory());
            historyAdapter.notifyDataSetChanged();
            // The history list is resized after each reload so its height matches the new row
            // count.
            setListViewHeight(historyList);
        }
    };
    Runnable saveHistoryRunnable = new Runnable() {
        @Override
        public void run() {
            String searchWords = searchEdit.getText().toString();
            // Stores the words with the current time in milliseconds as a string, only when they
            // are non-empty and readerDao.isNewHistory accepts them.
            if (appContext.readerDao.isNewHistory(searchWords) && !TextUtils.isEmpty(searchWords)) {
                appContext.readerDao.insertHistory(searchWords, System.currentTimeMillis() + "");
            }
        }
    };
    Dialog loadingDialog;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Sent by both delete threads. The 500 ms delayed reload is posted only when
            // loadingDialog has been set, which each delete path does before starting its thread.
            if (msg.what == 1) {// 清除历史完成
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    handler.postDelayed(refreshHistoryRunnable, 500);
                }
            }
        }
    };
    AppContext appContext;

    /**
     * Example: three rows each measured at 60 px with a 2 px divider give 180 + 2 * 2 = 184 px; an
     * empty adapter gives 0, as Math.max keeps the divider count from going negative.
     */
    public static void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each row view is created fresh from the adapter and measured with both specs 0, which is
        // MeasureSpec.UNSPECIFIED, so it reports its natural height.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.base_left_image);
        searchEdit = (ClearEditText) findViewById(R.id.search_ed);
        searchButton = (TextView) findViewById(R.id.title_search);
        resultList = (ListView) findViewById(R.id.listpage_view);
        historyLayout = (LinearLayout) findViewById(R.id.history_ll);
        historyList = (ListView) findViewById(R.id.history_listview);
        resultAdapter = new RecommendBookAdapter(this, resultListener);
        resultList.setAdapter(resultAdapter);
        historyAdapter = new RecommendBookAdapter(this, historyListener);
        historyList.setAdapter(historyAdapter);
        clearHistoryView = (RelativeLayout) findViewById(R.id.history_clear);
        // Loads history once the views exist; being posted rather than run inline, it executes
        // after onCreate returns.
        handler.post(refreshHistoryRunnable);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearHistoryView.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box posts no search, so the result list keeps its last items while
                // hidden.
                if (s.length() > 0) {
                    resultList.setVisibility(View.VISIBLE);
                    historyLayout.setVisibility(View.GONE);
                    handler.post(searchRunnable);
                } else {
                    resultList.setVisibility(View.GONE);
                    historyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_left_image: {
                finish();
                break;
            }
            case R.id.title_search: {
                // The save runs after this click returns, reading the box then; the same text is
                // sent to BookSearchResultActivity and this screen is closed.
                handler.post(saveHistoryRunnable);
                Intent intent = new Intent(this, BookSearchResultActivity.class);
                intent.putExtra("bookName", searchEdit.getText().toString());
                startActivity(intent);
                finish();
                break;
            }
            case R.id.history_clear:
                // After confirmation the whole history is cleared on a new thread, and message 1
                // closes the dialog and reloads the now-empty list.
                new ConfirmDialog().show(BookSearchActivity.this, R.layout.dialog_clear_history, 0, new ConfirmDialogListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        loadingDialog = new ConfirmDialog().createLoadingDialog(BookSearchActivity.this, R.string.loading_more);
                        loadingDialog.show();
                        new Thread() {
                            public void run() {
                                appContext.readerDao.clearHistory();
                                handler.sendEmptyMessage(1);
                            }

                            ;
                        }.start();
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ItemHolder.items.remove(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_searchpage);
        // Paired with the removal in onDestroy.
        ItemHolder.items.add(this);
        // Assigned before initViews, whose posted history refresh reads
        // appContext.readerDao.
        appContext = (AppContext) getApplicationContext();
        initViews();
        initListeners();
    }
}
