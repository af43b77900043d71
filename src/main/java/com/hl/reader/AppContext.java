/*
 * Application object that holds state shared by the activities and fragments: the online book
 * list, the one loading dialog, download listeners keyed by string, shared preferences and the
 * image loader. onCreate builds the home page loader, opens the "bookinfo" and "phone_info"
 * preference files, sets up the image loader and then creates the cache, download and icon cache
 * directories. Activities reach it through getApplicationContext() cast to AppContext, as
 * BookOnlineReaderPreActivity does before calling showLoadingMore and dismissDialog.
 */
package com.hl.reader;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.hl.reader.bean.BookCard;
import com.hl.reader.bean.BookOnlineDetail;
import com.hl.reader.database.ReaderDao;
import com.hl.reader.download.DownloadButtonListener;
import com.hl.reader.ui.dialog.ConfirmDialog;
import com.hl.reader.ui.fragment.BookLocalFragment;
import com.hl.reader.ui.fragment.BookStoreFragment;
import com.hl.reader.util.FileUtils;
import com.hl.reader.util.HomePageLoader;
import com.hl.reader.util.StoragePaths;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppContext extends Application {
    /**
     * BookOnlineReaderPreActivity replaces this with its own chapter list before opening
     * ReadActivity, so both then refer to the same list object.
     */
    public List<BookOnlineDetail> onlineBooks = new ArrayList<BookOnlineDetail>();
    public List<BookCard> cachedBooks;
    /**
     * Holds only the most recent dialog from showLoading or showLoadingMore; dismissDialog closes
     * that one, and an earlier one is no longer referenced here.
     */
    public Dialog loadingDialog;
    public HashMap<String, DownloadButtonListener> downloadListeners = new HashMap<String, DownloadButtonListener>();
    public BookStoreFragment bookStoreFragment;
    public BookLocalFragment bookLocalFragment;
    public ReaderDao readerDao;
    public HomePageLoader homePageLoader;
    public SharedPreferences bookInfoPrefs;
    public SharedPreferences phoneInfoPrefs;
    public File iconCacheDir;
    public ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void initImageLoader(Context context) {
        // Images are decoded as RGB_565, two bytes a pixel, with IN_SAMPLE_INT scaling, which
        // reduces the source size by a whole-number factor.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.album_default_loading_pic).showImageForEmptyUri(R.drawable.album_default_loading_pic).showImageOnFail(R.drawable.album_default_loading_pic)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        // The memory cache holds at most 2 * 1024 * 1024 = 2,097,152 bytes; a 480 x 800 image at
        // two bytes a pixel takes 768,000, so about two fit at once. Three threads load images in
        // first-in, first-out order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(480, 800).threadPoolSize(3).threadPriority(4).tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).imageDecoder(new com.nostra13.universalimageloader.core.decode.BaseImageDecoder(false))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).writeDebugLogs().build();
        ImageLoader.getInstance().init(config);
        // The field is set only on the first call; later calls keep the same singleton reference.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
    }

    public void showLoading(Context context, int message) {
        loadingDialog = new ConfirmDialog().createLoadingDialog(context, message);
        loadingDialog.show();
    }

    public void showLoadingMore(Context context) {
        loadingDialog = new ConfirmDialog().createLoadingDialog(context, R.string.loading_more);
        loadingDialog.show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        homePageLoader = new HomePageLoader(this);
        bookInfoPrefs = getSharedPreferences("bookinfo", MODE_PRIVATE);
        phoneInfoPrefs = getSharedPreferences("phone_info", MODE_PRIVATE);
        initImageLoader(this);
        // The directories are created first, so iconCacheDir points at an existing directory.
        FileUtils.createDir(StoragePaths.cacheDir);
        FileUtils.createDir(StoragePaths.downloadDir);
        FileUtils.createDir(StoragePaths.iconCacheDir);
        iconCacheDir = new File(StoragePaths.iconCacheDir);
    }

}
