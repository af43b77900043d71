/*
 * Runs the whole start once with native graphics and reports what it finds instead of asserting.
 * It grants every permission, follows the splash to HomeActivity and waits for the content to show
 * the "简介：" label. It then prints the activity, the fragment and the screen text and saves a PNG
 * of the window.
 */
package com.hl.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the app as a person would, against the site stand-in, and shows what the
 * screen holds. Left out of the plain test run; `mvn -B test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.online(ConnectivityManager.TYPE_WIFI);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // An int array of zeros reports every permission as granted.
        splash.onRequestPermissionsResult(230, permissions, new int[permissions.length]);
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        View screen = home.getWindow().getDecorView();
        // The result of waitUntil is ignored, so after ten seconds the report is printed with
        // whatever the screen holds.
        TestSupport.waitUntil(() -> TestSupport.screenText(screen).contains("简介："));
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content);
        System.out.println("activity: " + home.getClass().getSimpleName());
        System.out.println("fragment: " + shown.getClass().getSimpleName());
        System.out.println("screen text:\n" + TestSupport.screenText(screen));
        // NATIVE graphics mode gives the bitmap real pixels; the size comes from the decor view as
        // laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder if it is missing.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
