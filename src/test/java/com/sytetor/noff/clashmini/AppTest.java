/*
 * Base class for the Robolectric tests. Before each test it marks PRO unowned in PurchaseStore,
 * makes AppStore not own it, fail purchases with ERROR and be reachable. start builds and shows
 * MainActivity, runs the main looper and takes its web view client. Helpers read the web view's
 * last URL and script and the latest dialog's message, and find and click views by their text.
 */
package com.sytetor.noff.clashmini;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import billing.Product;
import billing.PurchaseStore;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.sytetor.noff.clashmini.advertising.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import store.AppStore;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Starts MainActivity as the app does, with the store back at its unpaid answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebViewClient client;

    @Before
    public void resetStore() {
        PurchaseStore.setPurchased(Product.PRO, false);
        AppStore.setOwned(Product.PRO.getId(), false);
        AppStore.setPurchaseResponse(AppStore.ERROR);
        AppStore.setReachable(true);
    }

    /** The process lifecycle outlives a test: its ads no longer hear the next test's. */
    @After
    public void stopAds() {
        if (activity != null) {
            // Without this, the AdManager would stay subscribed to the shared process lifecycle
            // and react to the next test's foreground events.
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(ads());
        }
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Work the activity posted to the main looper during setup runs here, before the test
        // inspects anything.
        idleMainLooper();
        client = shadowOf(activity.webView).getWebViewClient();
        return activity;
    }

    AdManager ads() {
        return ((NoffClashMiniApplication) activity.getApplication()).getAdManager();
    }

    String lastUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static ArrayList<View> withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Clicks the view showing the text in the dialog, and lets the main looper run. */
    static void click(Dialog dialog, int text) {
        // Clicks the first view that matches the text. If no view shows it, get(0) throws.
        withText(dialog.getWindow().getDecorView(), dialog.getContext().getString(text)).get(0).performClick();
        idleMainLooper();
    }
}
