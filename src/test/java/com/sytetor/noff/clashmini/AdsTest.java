/*
 * Drives MainActivity's web view client and the process lifecycle to check when AdManager loads
 * and shows interstitial and app-open ads, how its show counter moves, how failed loads are
 * retried and which banner size it picks. Each test starts the activity through AppTest.start,
 * with the store reset to unpaid.
 */
package com.sytetor.noff.clashmini;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import billing.Product;
import billing.PurchaseStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class AdsTest extends AppTest {
    /**
     * Calls the client directly with the given URL, as a page load in the web view would.
     */
    void pageStarted(String url) {
        client.onPageStarted(activity.webView, url, null);
    }

    @Test
    public void interstitialShowsAtTheAdFrequencyOutsideAccountPagesAndNeverWithPro() {
        start();
        pageStarted(activity.appUrl + "decks");
        pageStarted(activity.appUrl + "units");
        pageStarted(activity.appUrl + "stats");
        idleMainLooper();
        // After three app pages, matching AD_FREQUENCY of 3, the test expects an interstitial to
        // be loaded.
        assertTrue(ads().interstitialAd.isReady());

        // A page under the base URL but outside the app path, here login, and owning PRO each keep
        // the loaded ad from showing.
        pageStarted(activity.appBaseUrl + "login");
        PurchaseStore.setPurchased(Product.PRO, true);
        pageStarted(activity.appUrl + "decks");
        assertTrue(ads().interstitialAd.isReady());
        assertFalse(activity.interstitialShown);

        PurchaseStore.setPurchased(Product.PRO, false);
        pageStarted(activity.appUrl + "decks");
        assertTrue(activity.interstitialShown);
        assertFalse(ads().interstitialAd.isReady());
        // Showing the ad sets the counter back to zero.
        assertEquals(0, ads().getAdCounter(activity));
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesToTheForeground() {
        start();
        assertTrue(ads().appOpenAd.isReady());
        ads().saveAdCounter(activity, 2);
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // After the process stops and starts again the app-open ad has been shown, so it is no
        // longer ready, and the counter is back at zero.
        assertFalse(ads().appOpenAd.isReady());
        assertEquals(0, ads().getAdCounter(activity));
    }

    @Test
    public void failedLoadIsRetriedAfterTheCappedBackoff() {
        start();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the load fails, and the first failure sets the retry count to 1.
        ads().loadInterstitial();
        idleMainLooper();
        assertEquals(1, ads().interstitialRetryCount);

        // With the count at 6, the pending retry fails once more within two seconds and the count
        // becomes 7. Once online again, the next retry is expected after 64 seconds: the ad is not
        // ready at 63 and is ready one second later.
        ads().interstitialRetryCount = 6;
        idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(7, ads().interstitialRetryCount);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        idleMainLooper(63, TimeUnit.SECONDS);
        assertFalse(ads().interstitialAd.isReady());
        idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ads().interstitialAd.isReady());
        assertEquals(0, ads().interstitialRetryCount);
    }

    @Test
    public void shouldShowAdCountsUpToTheFrequency() {
        start();
        ads().saveAdCounter(activity, 0);
        // Starting from 0, each call adds one; the third and fourth calls return true, so the
        // answer is true once the count reaches 3, and the call itself doesn't reset the counter.
        assertFalse(ads().shouldShowAd(activity));
        assertFalse(ads().shouldShowAd(activity));
        assertTrue(ads().shouldShowAd(activity));
        assertTrue(ads().shouldShowAd(activity));
        assertEquals(4, ads().getAdCounter(activity));
    }

    @Test
    public void bannerSizeFollowsTheSmallestWidth() {
        start();
        assertEquals(320, ads().getBannerWidth());
        assertEquals(50, ads().getBannerHeight());
        // A width of 533dp with a height of 900dp gives a smallest width of 533dp and the 728 by
        // 90 size; 532dp falls back to 320 by 50.
        RuntimeEnvironment.setQualifiers("w533dp-h900dp");
        assertEquals(728, ads().getBannerWidth());
        assertEquals(90, ads().getBannerHeight());
        RuntimeEnvironment.setQualifiers("w532dp-h900dp");
        assertEquals(320, ads().getBannerWidth());
    }
}
