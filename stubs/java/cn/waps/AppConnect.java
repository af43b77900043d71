/*
 * Stand-in for the Waps ad SDK (cn.waps), which is not served: only the members the app calls.
 * getConfig answers the caller's default, so every "show" check stays "app" and no ad shows.
 */
package cn.waps;

import android.content.Context;
import android.widget.LinearLayout;

public class AppConnect {
    private static final AppConnect INSTANCE = new AppConnect();

    public static AppConnect getInstance(String appId, String channel, Context context) {
        return INSTANCE;
    }

    public static AppConnect getInstance(Context context) {
        return INSTANCE;
    }

    public String getConfig(String key, String defaultValue) {
        return defaultValue;
    }

    public void initAdInfo() {
    }

    public void initPopAd(Context context) {
    }

    public void showPopAd(Context context) {
    }

    public void showOffers(Context context) {
    }

    public void setAdForeColor(int color) {
    }

    public void showMiniAd(Context context, LinearLayout layout, int seconds) {
    }
}
