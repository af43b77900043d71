/*
 * Stand-in for the Waps ad SDK's slide-out offer wall (cn.waps.extend), which is not served:
 * there is no drawer and no view, so the app's checks fall through to their normal paths.
 */
package cn.waps.extend;

import android.content.Context;
import android.view.View;
import android.widget.SlidingDrawer;

public class SlideWall {
    private static final SlideWall INSTANCE = new SlideWall();
    public SlidingDrawer slideWallDrawer;

    public static SlideWall getInstance() {
        return INSTANCE;
    }

    public View getView(Context context) {
        return null;
    }

    public void closeSlidingDrawer() {
        if (slideWallDrawer != null) {
            slideWallDrawer.close();
        }
    }
}
