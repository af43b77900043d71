/*
 * Start-up screen that, on Android 6.0 and later, requests storage and phone-state permissions
 * before moving on to HomeActivity. If permissions are missing and the system shows no rationale
 * for write access, a dialog offers to continue or to open the app's settings page, and returning
 * from that page continues through onActivityResult with request code 400. Each continuing path
 * sets up the AppConnect ads, starts HomeActivity and finishes this activity.
 */
package com.hl.reader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import cn.waps.AppConnect;

import com.hl.reader.util.LogHelper;

public class SplashActivity extends Activity {
    private int permissionRequestCode = 230;
    private String configValue;

    /**
     * Registers the app with AppConnect, then enables ad info and pop-up ads only when the remote
     * "show" config value equals "reader".
     */
    private void initAdSdk() {
        //放广告
        AppConnect.getInstance("YOUR_APP_ID", "QQ", this);
        configValue = AppConnect.getInstance(this).getConfig("show", "app");
        if (configValue.equals("reader")) {
            AppConnect.getInstance(this).initAdInfo();
            AppConnect.getInstance(this).initPopAd(this);
        }
    }

    /**
     * Cancel goes straight to HomeActivity without the permissions; settings opens this app's
     * details page, and the return from that page is handled in onActivityResult.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setMessage(R.string.need_permission);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToHome();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, 400);
            }
        });
        builder.create().show();
    }

    private void goToHome() {
        initAdSdk();
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    // 从应用设置页返回
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.info(SplashActivity.this.getClass().getSimpleName(), "requestCode=" + requestCode);
        if (requestCode == 400) {
            goToHome();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Android 6.0, permissions are granted at install, so this branch runs the same
        // steps as goToHome at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
        } else {
            initAdSdk();
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
            finish();
        }
    }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onRequestPermissionsResult ( int requestCode, String[] permissions,
        int[] grantResults){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            LogHelper.info("SplashActivity", "need sd permission requestCode = " + requestCode);
            if (requestCode == permissionRequestCode) {
                boolean allPermissionsGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                // The dialog opens only when at least one permission is missing and no rationale
                // would be shown for write access. If all three are granted, or write access can
                // still be asked for with a rationale, the app continues to home, even with some
                // permissions refused.
                if (!allPermissionsGranted && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog();
                } else {
                    goToHome();
                }
            }
        }
    }
