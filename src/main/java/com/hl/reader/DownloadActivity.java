/*
 * Runs the download-management settings screen, with a mobile-network reminder switch, a
 * clear-cache row and an about link. The switch reads and writes one flag in phoneInfoPrefs, and
 * the flag defaults to off. Clearing the cache asks for confirmation and shows a loading dialog.
 * Storage and DAO data are then deleted on a background thread, which sends a message to the
 * handler; the handler closes the dialog and shows a toast on the main thread.
 */
package com.hl.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hl.reader.util.StoragePaths;
import com.hl.reader.util.ItemHolder;
import com.hl.reader.ui.dialog.ConfirmDialog;
import com.hl.reader.ui.dialog.listener.ConfirmDialogListener;
import com.hl.reader.ui.widget.SwitchView;
import com.hl.reader.ui.widget.TitleBar;

import java.io.File;

public class DownloadActivity extends Activity implements View.OnClickListener {

    AppContext appContext;

    private TitleBar titleBar;

    private SwitchView mobileSwitch;

    private LinearLayout clearCacheItem, versionUpdateItem, aboutItem;

    /**
     * The what code that clearCacheTask sends when deletion is done.
     */
    private final int MSG_CACHE_CLEARED = 1;

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch the dialog and toasts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CACHE_CLEARED:
                    appContext.dismissDialog();
                    Toast.makeText(DownloadActivity.this, R.string.settings_dialog_clear_cache_success, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after setContentView. It also sets appContext, which the switch listener and the
     * clear task use later.
     */
    private void initViews() {
        appContext = (AppContext) getApplicationContext();
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setRightTextTitleInfo(R.string.book_download_manager, R.drawable.selector_title_back, 0);
        mobileSwitch = (SwitchView) findViewById(R.id.switch_button_notify_me_2g3g);
        clearCacheItem = (LinearLayout) findViewById(R.id.clear_cache);
        versionUpdateItem = (LinearLayout) findViewById(R.id.version_update);
        // The version-update row is hidden and never shown by this screen.
        versionUpdateItem.setVisibility(View.GONE);
        aboutItem = (LinearLayout) findViewById(R.id.app_about);
        // 3g 提醒，默认关
        mobileSwitch.setState(appContext.phoneInfoPrefs.getBoolean("mobile3g_chek", false));
        clearCacheItem.setOnClickListener(this);
    }

    /**
     * 删除目录
     *
     * @param file
     */
    private void deleteRecursively(File file) {
        // Deletes a plain file, or every file inside a directory tree. Directories themselves,
        // including the one passed in, are only emptied and never removed. A missing path does
        // nothing.
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    } else if (child.isFile() && child.exists()) {
                        child.delete();
                    }
                }
            } else {
                file.delete();
            }
        }
    }

    private void bindListeners() {
        titleBar.getLeftButton().setOnClickListener(this);
        aboutItem.setOnClickListener(this);
        mobileSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn() {
                // Turning on is posted with zero delay, so the state change and save run after the
                // current event returns; turning off applies at once.
                mobileSwitch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mobileSwitch.setState(true);
                        // commit writes the flag synchronously before returning.
                        appContext.phoneInfoPrefs.edit().putBoolean("mobile3g_chek", true).commit();
                    }
                }, 0);
            }

            @Override
            public void toggleToOff() {
                appContext.phoneInfoPrefs.edit().putBoolean("mobile3g_chek", false).commit();
                mobileSwitch.setState(false);
            }
        });
    }

    Runnable clearCacheTask = new Runnable() {

        @Override
        public void run() {
            // On its own thread, this empties the external cache directory and the app's files and
            // cache directories, then clears the reader database, before sending the done message.
            deleteRecursively(new File(StoragePaths.cacheDir));
            deleteRecursively(getFilesDir());
            deleteRecursively(getCacheDir());
            appContext.readerDao.clearAll();
            // Completion is reported as a message so that the dialog and toast are handled on the
            // handler's thread instead of this worker thread.
            handler.sendEmptyMessage(MSG_CACHE_CLEARED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_download_manager);
        // Registered in ItemHolder until onDestroy removes it.
        ItemHolder.items.add(this);
        // 初始化组件
        initViews();

        // 绑定监听
        bindListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ItemHolder.items.remove(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_leftbutton:
                finish();
                break;
            case R.id.clear_cache:
                // 清除缓存
                ConfirmDialog cd = new ConfirmDialog();
                cd.show(this, R.layout.dialog_clear_cache,
                        0, new ConfirmDialogListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                // This dialog stays up until the handler receives
                                // MSG_CACHE_CLEARED.
                                appContext.showLoading(DownloadActivity.this, R.string.settings_clear_cache_ing);
                                // Deletion runs off the main thread so the loading dialog keeps
                                // drawing.
                                new Thread(clearCacheTask).start();
                            }
                        });
                break;

            case R.id.app_about:
                // 关于我们
                Intent intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
