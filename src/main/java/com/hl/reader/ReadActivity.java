/*
 * Shows a local book or a downloaded chapter as turnable pages. onCreate calls initFromIntent,
 * which opens a local book at once through setupBook. An online chapter is read from its cached
 * file or fetched by BookFetcher, whose messages arrive in mHandler, and that handler then calls
 * setupBook. setupBook builds two page bitmaps and a PageWidget, restores the saved offset and
 * font settings, and draws through BookPageFactory. Touches either open the top and bottom menus
 * or turn pages, saving the offset as they go, and a layout listener rebuilds the bitmaps when the
 * navigation bar height changes.
 */
package com.hl.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hl.reader.adapter.BkInfo;
import com.hl.reader.bean.BookOnlineDetail;
import com.hl.reader.network.BookFetcher;
import com.hl.reader.ui.widget.BookPageFactory;
import com.hl.reader.ui.widget.PageWidget;
import com.hl.reader.util.ItemHolder;
import com.hl.reader.util.LogHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReadActivity extends Activity implements View.OnClickListener {

    private PageWidget pageWidget;

    /**
     * Two page images that PageWidget shows during a turn: the page being left and the page turned
     * to. Both are screenWidth by readHeight in RGB_565 and are always recycled and recreated as a
     * pair.
     */
    private Bitmap mCurPageBitmap, mNextPageBitmap;
    /**
     * Canvases that draw into the two bitmaps above; they are replaced whenever the bitmaps are.
     */
    private Canvas mCurPageCanvas, mNextPageCanvas;

    private BookPageFactory pageFactory;

    private View bookPopView;
    private RelativeLayout readlayout;
    private TextView preButton;
    private TextView nextButton;
    private PopupWindow bookPopupWindow;
    private PopupWindow topPopupWindow;

    private View topPopView;
    private LinearLayout backButton;
    /**
     * Chapter shown in online mode; it stays null for a local book, and setupBook relies on that
     * to choose the title.
     */
    BookOnlineDetail currentArticle;
    /**
     * Path handed to the page factory; with "begin" appended it is also the preferences key for
     * this file's saved offset.
     */
    String bookFilePath;
    private String title;
    private WindowManager.LayoutParams wl;
    /**
     * First line of the page last reached, updated on each turn and refresh; being static, it
     * outlives this activity instance.
     */
    public static String lastPageText;
    AppContext appContext;
    private int screenWidth, screenHeight;
    /**
     * Height of the page area: at first the screen height minus the status bar, later the root
     * view height minus the status bar and the navigation bar.
     */
    int readHeight;
    BookFetcher articleLoader;
    private SharedPreferences.Editor editor;
    private SharedPreferences pref;

    /**
     * Font size used when none is saved; setupBook replaces currentSize with the saved value or
     * this default.
     */
    int defaultTextSize = 47;
    private int currentSize = 20;
    private int currentLight = 7;
    boolean nightChecked = false;
    private long readCount = 1;
    private String bookName;
    private boolean wenxuemi = false;
    /**
     * Last measured navigation bar height; the layout listener compares each new measurement
     * against it.
     */
    private int bottomVirtualHeight;
    /**
     * Chapter position taken from the intent; onClick treats it as one-based, reading onlineBooks
     * at articleIndex for next and at articleIndex - 2 for previous.
     */
    private int articleIndex;
    /**
     * File offset where the shown page starts. It is static, so it carries over between instances
     * until setupBook loads the per-file value.
     */
    private static int begin = 0;
    /**
     * True while the menus are up; the next touch on the page then only closes them.
     */
    boolean isShowing = false;
    private int statusHeight;
    private int tmpHeight;
    private final String logTag = getClass().getSimpleName();

    /**
     * Measures the screen, then opens whatever the intent names. An "article" extra opens an
     * online chapter and writes it to the reading history, and a "bkinfo" extra opens a local
     * book. If both extras are present, both branches run.
     */
    private void initFromIntent() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        tmpHeight = screenHeight;
        statusHeight = getStatusBarHeight(ReadActivity.this);
        bottomVirtualHeight = getNavigationBarHeight();
        // The navigation bar is not subtracted here; the layout listener recomputes readHeight
        // once the root view is measured.
        readHeight = screenHeight - statusHeight;
        wenxuemi = getIntent().getBooleanExtra("wenxuemi", false);
        LogHelper.info(logTag,"screenHeight=" + screenHeight+"|statusHeight="+getStatusBarHeight(ReadActivity.this));
        if (getIntent().hasExtra("article")) {
            articleLoader = new BookFetcher(this, mHandler);
            currentArticle = (BookOnlineDetail) getIntent().getSerializableExtra("article");
            bookName = currentArticle.getBookName();
            bookFilePath = currentArticle.getArticleName();
            LogHelper.info(logTag,currentArticle.getPreArticleUrl());
            // A chapter URL that readerDao has not seen is fetched behind a loading indicator.
            // Otherwise the first cached record's file is opened if it still exists, and fetched
            // again without the indicator if it does not.
            if (appContext.readerDao.isNewPreArticle(currentArticle
                    .getPreArticleUrl())) {
                appContext.showLoadingMore(ReadActivity.this);
                // BookFetcher was given mHandler, whose case 256 later opens the chapter from its
                // cache path.
                articleLoader.loadArticle(currentArticle, wenxuemi);
            } else {
                // Relies on loadPreArticles returning at least one record whenever isNewPreArticle
                // is false, since get(0) is taken unchecked.
                File f = new File(appContext.readerDao
                        .loadPreArticles(currentArticle.getPreArticleUrl()).get(0).getCachePath());
                LogHelper.info(logTag,f.exists() + "|" + f.getPath());
                if (f.exists()) {
                    currentArticle.setCachePath(f.getPath());
                    bookFilePath = currentArticle.getCachePath();
                    setupBook();
                } else {
                    articleLoader.loadArticle(currentArticle, wenxuemi);
                }
            }
            // The history record is written whether the chapter came from cache or is still
            // downloading. It copies the identifying fields and the intent's position, but not the
            // cache path.
            BookOnlineDetail b = new BookOnlineDetail();
            b.setBookId(currentArticle.getBookId());
            b.setBookName(currentArticle.getBookName());
            b.setPreUrl(currentArticle.getPreUrl());
            b.setPreArticleUrl(currentArticle.getPreArticleUrl());
            b.setArticleName(currentArticle.getArticleName());
            b.setDisplayUrl(currentArticle.getDisplayUrl());
            articleIndex = getIntent().getIntExtra("position", 0);
            b.setPosition(articleIndex);
            LogHelper.info(logTag,b.toString());
            // A book is added only once, when it has no history entry yet.
            if (appContext.readerDao
                    .isNewArticleHistory(currentArticle.getBookName())) {
                appContext.readerDao.addBook(currentArticle.getBookName());
            }
            // The current time in milliseconds, as a string, stamps the history entry.
            appContext.readerDao.insertArticleHistory(b, System
                    .currentTimeMillis() + "");
        }
        if (getIntent().hasExtra("bkinfo")) {
            BkInfo bkInfo = (BkInfo) getIntent().getSerializableExtra("bkinfo");
            bookName = bkInfo.getBookName();
            bookFilePath = bkInfo.getBookPath();
            title = bookName;
            setupBook();
        }
    }

    /**
     * Runs on every layout pass of the reading layout. readHeight is always recomputed from the
     * root view, but the bitmaps are rebuilt and the page redrawn only when the navigation bar
     * height changed and a book is open. Example: root 1920, status bar 60, navigation bar going
     * from 0 to 126 gives readHeight 1734.
     */
    private void registerListener() {
        // 注册一个监听器
        ViewTreeObserver viewObserver = readlayout.getViewTreeObserver();
        viewObserver
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int bottom = getNavigationBarHeight();
                        boolean changed = false;
                        LogHelper.info(logTag,"rootHeight="
                				+ readlayout.getRootView().getHeight() + "|tmpHeight=" + tmpHeight
                                + "|screenHeight=" + screenHeight + "|readHeight="
                                + readHeight + "|bottom=" + bottom + "|mBottom = " + bottomVirtualHeight);
                        if (bottomVirtualHeight != bottom) {
                            bottomVirtualHeight = bottom;
                            changed = true;
                        }
                        readHeight = readlayout.getRootView().getHeight() - statusHeight - bottomVirtualHeight;

                        // pageFactory is null until setupBook runs, so a bar change before a book
                        // opens only updates the stored heights.
                        if (changed && pageFactory != null) {

                            // The old bitmaps are recycled before the new ones are allocated, so
                            // the two pairs are not held at the same time.
                            if (mCurPageBitmap != null) {
                                mCurPageBitmap.recycle();
                                mCurPageBitmap = null;

                            }
                            if (mNextPageBitmap != null) {
                                mNextPageBitmap.recycle();
                                mNextPageBitmap = null;
                            }
                            Runtime.getRuntime().gc();
                            pageFactory.setPageHeight(readHeight);
                            mCurPageBitmap = Bitmap.createBitmap(screenWidth, readHeight, Bitmap.Config.RGB_565);
                            mNextPageBitmap = Bitmap.createBitmap(screenWidth, readHeight, Bitmap.Config.RGB_565);
                            mCurPageCanvas = new Canvas(mCurPageBitmap);
                            mNextPageCanvas = new Canvas(mNextPageBitmap);
                            // Start and end are both reset to begin, the offset of the page on
                            // screen, before refreshPage lays that page out again at the new
                            // height and hands the new bitmaps to pageWidget.
                            pageFactory.setFilePos(begin);
                            pageFactory.setEndPos(begin);
                            refreshPage();
                            tmpHeight = readlayout.getRootView().getHeight();
                        }
                    }
                });
    }

    /**
     * Builds a fresh page view for the file at bookFilePath and draws its saved page. readlayout
     * and readHeight must already be set. Each call reloads the readConfig preferences and this
     * file's saved offset.
     */
    private void setupBook()
    {
        if (currentArticle != null) {
            title = currentArticle.getBookName() + "-" + currentArticle.getArticleName();
        }
        // A chapter read before on this screen gives way: its page view leaves the layout and
        // its bitmaps are freed.
        readlayout.removeView(pageWidget);
        // Only the current bitmap is checked, because every code path that sets these fields
        // creates the two bitmaps together.
        if (mCurPageBitmap != null) {
            mCurPageBitmap.recycle();
            mNextPageBitmap.recycle();
        }
        mCurPageBitmap = Bitmap.createBitmap(screenWidth, readHeight, Bitmap.Config.RGB_565);
        mNextPageBitmap = Bitmap.createBitmap(screenWidth, readHeight, Bitmap.Config.RGB_565);
        mCurPageCanvas = new Canvas(mCurPageBitmap);
        mNextPageCanvas = new Canvas(mNextPageBitmap);
        // The widget is given the full screen height, while the bitmaps use readHeight.
        pageWidget = new PageWidget(this, screenWidth, screenHeight);

        readlayout.addView(pageWidget);
        pageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
        // Returns false when the touch opens or closes the menus, or when a turn hits the first or
        // last page, so the widget receives nothing more from that gesture. Other touches return
        // handleTouch's result.
        pageWidget.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                if (v == pageWidget) {
                    LogHelper.info(logTag,"isshow=" + isShowing);
                    if (isShowing) {
                        if (bookPopupWindow.isShowing()) {
                            bookPopupWindow.dismiss();
                        }
                        if (topPopupWindow.isShowing()) {
                            topPopupWindow.dismiss();
                        }
                        isShowing = false;
                    } else {
                        float touchX = event.getX();
                        float touchY = event.getY();
                        // 屏幕中间区域用于呼出菜单
                        float minX = screenWidth * 2 / 6f;
                        float maxX = screenWidth * 5 / 6f;
                        float minY = screenHeight * 4 / 10f;
                        float maxY = screenHeight * 7 / 10f;
                        LogHelper.info(logTag,"x=" + touchX + "|y=" + touchY + "|minX=" + minX
                                + "|maxX=" + maxX + "|minY=" + minY + "|maxY=" + maxY);
                        // On a 1080 x 1920 screen the menu zone is x 360–900, y 768–1344. Taps
                        // outside it turn pages; only a touch that starts in it opens the menu.
                        if (event.getAction() == MotionEvent.ACTION_DOWN && touchX > minX && touchX < maxX && touchY > minY
                                && touchY < maxY) {
                            showPopupWindows();
                            isShowing = true;
                        } else {
                            // Only the down event prepares a turn. It draws the current page,
                            // moves the factory one page in the direction the widget reports, and
                            // draws the target page; move and up events only reach handleTouch.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                pageWidget.stopAnimation();
                                pageWidget.setTouchStart(event.getX(), event.getY());
                                // The page on screen is drawn before the factory moves, so the
                                // image being left matches what was shown.
                                pageFactory.drawPage(mCurPageCanvas);
                                if (pageWidget.isTurningBack()) {
                                    try {
                                        pageFactory.prevPage();
                                        // begin and lastPageText follow the factory's new
                                        // position; if the read throws, they keep their old
                                        // values.
                                        begin = pageFactory.getFilePos();
                                        lastPageText = pageFactory.getFirstLine();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // At the first page the gesture stops here, before the offset
                                    // is saved and before handleTouch runs; the last-page check
                                    // below does the same.
                                    if (pageFactory.isAtBegin())
                                    {
                                        Toast.makeText(ReadActivity.this, "当前是第一页", Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                    pageFactory.drawPage(mNextPageCanvas);
                                } else {
                                    try {
                                        pageFactory.nextPage();
                                        begin = pageFactory.getFilePos();
                                        lastPageText = pageFactory.getFirstLine();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    if (pageFactory.isAtEnd())
                                    {
                                        Toast.makeText(ReadActivity.this, "当前已是最后一页", Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                    pageFactory.drawPage(mNextPageCanvas);

                                }
                                pageWidget.setBitmaps(mCurPageBitmap,
                                        mNextPageBitmap);
                            }
                            // Written on every event of a turning gesture, and commit writes it
                            // synchronously.
                            editor.putInt(bookFilePath + "begin", begin).commit();
                            ret = pageWidget.handleTouch(event);
                        }
                    }
                }
                return ret;
            }

        });
        // The popups are recreated on every setupBook call, replacing the previous pair.
        initPopupWindows();
        pref = getSharedPreferences("readConfig", MODE_PRIVATE);
        editor = pref.edit();
        currentSize = pref.getInt("size", defaultTextSize);
        currentLight = pref.getInt("light", 7);
        nightChecked = pref.getBoolean("night", false);
        readCount = pref.getLong(bookFilePath + "count", 1);
        wl = getWindow().getAttributes();
        pageFactory = new BookPageFactory(screenWidth, readHeight, this);
        // Night mode uses a grey font (128,128,128) and day mode a near-black one (28,28,28).
        if (nightChecked) {
            pageFactory.setFontColor(Color.rgb(128, 128, 128));
        } else {
            pageFactory.setFontColor(Color.rgb(28, 28, 28));
        }
        // Each file keeps its own saved offset; a file never opened before starts at 0.
        begin = pref.getInt(bookFilePath + "begin", 0);
        try {
            // openBook comes first, and the font, title and typeface are set before the first
            // draw. If an IOException is thrown, the remaining setters are skipped, a toast
            // reports the failure, and the current page is left undrawn.
            pageFactory.openBook(bookFilePath, begin);
            pageFactory.setFontSize(currentSize);
            pageFactory.setTitle(title);
            pageFactory.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/arial.ttf"));
            pageFactory.drawPage(mCurPageCanvas);
        } catch (IOException e1) {
            e1.printStackTrace();
            Toast.makeText(ReadActivity.this, "读取文件失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Inflates the bottom and top menus as full-width popups sized to their content; they appear
     * only when showPopupWindows is called.
     */
    private void initPopupWindows()
    {
        bookPopView = getLayoutInflater().inflate(R.layout.bookpop,
                null);
        bookPopupWindow = new PopupWindow(bookPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topPopView = getLayoutInflater().inflate(R.layout.booktop, null);
        topPopupWindow = new PopupWindow(topPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Shows the bottom menu at the screen bottom and the top menu below the status bar, then
     * routes prev, next and back to onClick. The buttons are looked up again every time the menus
     * open.
     */
    private void showPopupWindows()
    {
        bookPopupWindow.showAtLocation(pageWidget, Gravity.BOTTOM, 0, 0);
        preButton = (TextView) bookPopView.findViewById(R.id.bookPre);
        nextButton = (TextView) bookPopView
                .findViewById(R.id.bookNext);
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        topPopupWindow.showAtLocation(pageWidget, Gravity.TOP, 0, statusHeight);

        backButton = (LinearLayout) topPopView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
    }
    /**
     * Same flow as the online branch of initFromIntent, used for chapters chosen with the
     * prev/next buttons. The history record takes the display URL of the book being read.
     */
    private void loadArticle() {
        bookName = currentArticle.getBookName();
        // The chapter name stands in as the path until a cached file is found or the download
        // reports back through mHandler.
        bookFilePath = currentArticle.getArticleName();
        LogHelper.info(logTag,currentArticle.getPreArticleUrl());
        if (appContext.readerDao.isNewPreArticle(currentArticle
                .getPreArticleUrl())) {
            appContext.showLoadingMore(ReadActivity.this);
            articleLoader.loadArticle(currentArticle, wenxuemi);
        } else {
            File f = new File(appContext.readerDao
                    .loadPreArticles(currentArticle.getPreArticleUrl()).get(0).getCachePath());
            LogHelper.info(logTag,f.exists() + "|" + f.getPath());
            if (f.exists()) {
                currentArticle.setCachePath(f.getPath());
                bookFilePath = currentArticle.getCachePath();
                setupBook();
            } else {
                articleLoader.loadArticle(currentArticle, wenxuemi);
            }
        }
        BookOnlineDetail b = new BookOnlineDetail();
        b.setBookId(currentArticle.getBookId());
        b.setBookName(currentArticle.getBookName());
        b.setPreUrl(currentArticle.getPreUrl());
        b.setPreArticleUrl(currentArticle.getPreArticleUrl());
        b.setArticleName(currentArticle.getArticleName());
        b.setDisplayUrl(((BookOnlineDetail) getIntent().getSerializableExtra("article")).getDisplayUrl());
        b.setPosition(articleIndex);
        if (appContext.readerDao
                .isNewArticleHistory(currentArticle.getBookName())) {
            appContext.readerDao.addBook(currentArticle.getBookName());
        }
        appContext.readerDao.insertArticleHistory(b, System
                .currentTimeMillis() + "");
    }
    /**
     * Uses the status_bar_height field of the internal dimension class as a resource id and asks
     * this context's resources for its pixel size. Any exception is printed and 0 is returned, in
     * which case readHeight includes the status bar area.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            // 通过反射读取系统状态栏高度
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Redraws the current position after a layout change. The old page goes to the current canvas,
     * the factory lays out again, begin and lastPageText follow it, and the result goes to the
     * next canvas. The bitmaps are handed to the widget again because the layout listener may have
     * replaced them.
     */
    public void refreshPage() {
        pageWidget.stopAnimation();
        pageFactory.drawPage(mCurPageCanvas);
        try {
            pageFactory.refreshPage();
            begin = pageFactory.getFilePos();
            lastPageText = pageFactory.getFirstLine();
        } catch (IOException e1) {
            Log.e(logTag, "postInvalidateUI->IOException error", e1);
        }
        pageFactory.drawPage(mNextPageCanvas);
        pageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
        pageWidget.postInvalidate();
    }

    /**
     * Receives BookFetcher results and the chapter notices posted by onClick. Every message first
     * dismisses the loading dialog, including messages sent when no dialog was shown. Case 256
     * opens the chapter's cache path; 257 and 258 report no content and a network error; 0x01 and
     * 0x02 report that there is no earlier or newer chapter.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            appContext.dismissDialog();
            switch (msg.what) {
                case 256:
                    bookFilePath = currentArticle.getCachePath();
                    setupBook();
                    break;
                case 257:
                    Toast.makeText(ReadActivity.this, "暂无内容，请返回重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 258:
                    Toast.makeText(ReadActivity.this, "网络错误，请返回重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 0x01:
                    Toast.makeText(ReadActivity.this, "当前是第一章", Toast.LENGTH_SHORT).show();
                    break;
                case 0x02:
                    Toast.makeText(ReadActivity.this, "暂无最新章节", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Closes both menus, then handles prev, next or back. Example: with articleIndex 3 and five
     * chapters, next loads list index 3 and sets articleIndex to 4, while prev loads index 1 and
     * sets it to 2. At articleIndex 1, prev only posts 0x01; once articleIndex reaches the list
     * size, next only posts 0x02.
     */
    @Override
    public void onClick(View v) {

        if (bookPopupWindow.isShowing()) {
            bookPopupWindow.dismiss();
        }
        if (topPopupWindow.isShowing()) {
            topPopupWindow.dismiss();
        }
        switch (v.getId()) {
            case R.id.bookNext:

                if (articleIndex >= appContext.onlineBooks.size()) {
                    mHandler.sendEmptyMessage(0x02);
                    break;
                }
                currentArticle = appContext.onlineBooks
                        .get(articleIndex);
                LogHelper.info(logTag,"Next ArticleName = "
                        + currentArticle.getArticleName());
                articleIndex++;
                loadArticle();
                break;
            case R.id.bookPre:
                if (articleIndex - 1 == 0) {
                    mHandler.sendEmptyMessage(0x01);
                    break;
                }
                currentArticle = appContext.onlineBooks
                        .get(articleIndex - 2);
                LogHelper.info(logTag,"pre ArticleName = "
                        + currentArticle.getArticleName());
                articleIndex--;
                loadArticle();
                break;
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the real display height minus the usable height from getMetrics; for example, 2040
     * real and 1920 usable give 120. If getRealScreenSize fails, the real height is 0 and the
     * result is the negative usable height.
     */
    public int getNavigationBarHeight() {
        int totalHeight = getRealScreenSize()[1];
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int contentHeight = dm.heightPixels;
        return totalHeight - contentHeight;
    }

    /**
     * Returns {width, height} of the whole display, system bars included, by calling
     * Display.getRealMetrics through reflection. If the call throws, the exception is printed and
     * both entries stay 0.
     */
    public int[] getRealScreenSize() {
        int[] size = new int[2];
        int widthPixels = 0;
        int heightPixels = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, outMetrics);
            widthPixels = outMetrics.widthPixels;
            heightPixels = outMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        size[0] = widthPixels;
        size[1] = heightPixels;
        return size;
    }

    /**
     * appContext and readlayout must be set before initFromIntent, which uses readerDao and may
     * call setupBook to add the page view. registerListener also needs readlayout.
     * ItemHolder.items gains this activity here and loses it in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_reader);
        appContext = (AppContext) getApplicationContext();
        ItemHolder.items.add(this);
        readlayout = (RelativeLayout) findViewById(R.id.readlayout);
        LogHelper.info(logTag,"onCreate");
        initFromIntent();
        registerListener();
    }

    /**
     * Recycles and nulls both page bitmaps, then requests garbage collection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ItemHolder.items.remove(this);
        if (mCurPageBitmap != null) {
            mCurPageBitmap.recycle();
            mCurPageBitmap = null;
        }
        if (mNextPageBitmap != null) {
            mNextPageBitmap.recycle();
            mNextPageBitmap = null;
        }
        Runtime.getRuntime().gc();
    }

}
