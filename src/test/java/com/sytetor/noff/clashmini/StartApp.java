/*
 * Finds the launcher activity through the package manager instead of naming a class, and builds it
 * with Robolectric's setup(). After idling the looper so posted start-up work runs, it reads the
 * web view and tab layout by their IDs. In NATIVE graphics mode, drawing the decor view gives real
 * pixels for the PNG.
 */
package com.sytetor.noff.clashmini;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start, not a test: launches the manifest's launcher activity as Android would, with the
 * real application and the stand-ins, prints what it shows and writes a picture of the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher, and
        // getComponent() then throws.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        idleMainLooper();
        WebView webView = activity.findViewById(R.id.web_view_home);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        // With no selected tab the position is -1, getTabAt gives null, and getText() throws.
        System.out.println("Selected tab: " + tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and a missing target folder
        // throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
