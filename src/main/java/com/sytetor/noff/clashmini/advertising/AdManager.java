/*
 * Manages banner, interstitial and app-open ads through AppLovin MAX, optionally first asking
 * Amazon for a bid and passing the response or error to the MAX ad as a local extra parameter
 * before loading it. One shared listener serves both interstitial and app-open ads: it resets
 * retry counts on load, reloads after the ad is hidden or fails to display, and retries failed
 * loads with growing delays. A counter persisted in the default SharedPreferences gates showing:
 * each gate check increments it, and each shown ad resets it to 0. The constructor registers the
 * object with the process lifecycle and starts the first app-open load, so every ON_START may show
 * that ad.
 */
package com.sytetor.noff.clashmini.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.sytetor.noff.clashmini.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import util.AnalyticsLogger;
import common.FeatureFlags;

/**
 * Holds per-instance ad state, but the two Amazon slot ids are static, so constructing a second
 * instance overwrites them for the first.
 */
public class AdManager implements LifecycleObserver {
    public Activity activity;
    /**
     * Key under which the show-gating counter is stored in the default SharedPreferences, shared
     * by every instance in the app.
     */
    public final String adCounterKey = "ad_counter";
    public String bannerUnitId;
    public MaxAdView bannerView;
    public String interstitialUnitId;
    public static String amazonBannerSlotId;
    public static String amazonInterstitialSlotId;
    public String appOpenUnitId;
    /**
     * Number of gate checks needed before an ad may show; values of 1 or less let every check
     * pass.
     */
    public int adFrequency;
    public MaxInterstitialAd interstitialAd;
    /**
     * Counts consecutive failed loads and sets the retry delay; it is reset on a successful load
     * and by each loadInterstitial call.
     */
    public int interstitialRetryCount = 0;
    public int appOpenRetryCount = 0;
    public final MaxAppOpenAd appOpenAd;
    /**
     * Only the first interstitial request goes through Amazon; later requests load from MAX
     * directly.
     */
    public boolean firstInterstitialRequest = true;
    /**
     * Passed to the Google Mobile Ads request configuration as test device ids.
     */
    public String[] testDeviceIds = new String[]{"DD37DAE1B3E64AB98AAFA9B081CB6237", "F0F0C0787FDE0DEBCACA6A428020A447", "48CF6B96CE4BB165B9A1F197E04ABFF2", "CFA4671A6D1CBED76B2167F87AFE5BC5", "85AAC921FF318E1058284E60EE6C9755", "28A025404AD3CED40F2CCB4C0951D524", "4A0AA263C0CD90DCB2A02D624F1EB441", "FBA5D8FFFEF6F1CCD2814A9E67092FC2", "C0CFA66E92F5E275DAD136786F15AD0A", "3AF13AFB7CC86EB54122A641D78E7463", "EB6227DC0205F1D49508CB23FDE0F6DF", "5D5C2CD6D33650F6BE229D6DFEA9F8A6", "36D104E6F747D5EF76FEE714EA111795", "09F450CA219899B40689344C4E4A3F2C", "0E875F97BD155E50B938F408953538E9", "112C03F325AD886D579DD989E100BCCB", "45372581B93C6B95F8E5D10A86F86E5B", "48486F083474FB12AE7148EB4FE69729", "3FA776DBF5245B34F7ED2E3128E39B4A", "41C47D37D92FB2A7E198CA6BF44E60A6"};

    public AdManager(Activity activity, String bannerUnitId, String amazonAdBannerSlotId, String interstitialUnitId, String amazonInterstitialAdSlotId, String appOpenUnitId, int adFrequency) {
        this.activity = activity;
        this.bannerUnitId = bannerUnitId;
        amazonBannerSlotId = amazonAdBannerSlotId;
        this.interstitialUnitId = interstitialUnitId;
        amazonInterstitialSlotId = amazonInterstitialAdSlotId;
        this.appOpenUnitId = appOpenUnitId;
        this.adFrequency = adFrequency;
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(Arrays.asList(testDeviceIds)).build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        // Registering here makes onStart run whenever the whole app comes to the foreground, not
        // only this activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.appOpenAd = new MaxAppOpenAd(this.appOpenUnitId, activity);
        // adListener is already set at this point, because instance field initializers run before
        // the constructor body.
        this.appOpenAd.setListener(this.adListener);
        this.appOpenAd.loadAd();
    }

    /**
     * One listener shared by the interstitial and app-open ads, which tells them apart by ad
     * format on load and display events and by ad unit id on load failures.
     */
    public MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            if (ad.getFormat().equals(MaxAdFormat.INTERSTITIAL)) {
                AnalyticsLogger.logEvent(activity, "ads", "max_interstitial_ad_fetched", "");
                interstitialRetryCount = 0;
            } else if (ad.getFormat().equals(MaxAdFormat.APP_OPEN)) {
                AnalyticsLogger.logEvent(activity, "ads", "max_app_open_ad_fetched", "");
                appOpenRetryCount = 0;
            } else {
                AnalyticsLogger.logEvent(activity, "ads", "max_unknown_ad_format_fetched", "");
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (ad.getFormat().equals(MaxAdFormat.INTERSTITIAL)) {
                AnalyticsLogger.logEvent(activity, "ads", "max_interstitial_ad_closed", "");
                // Replaces the consumed interstitial with a fresh one, so an ad is ready for the
                // next show.
                loadInterstitial();
            } else if (ad.getFormat().equals(MaxAdFormat.APP_OPEN)) {
                AnalyticsLogger.logEvent(activity, "ads", "max_app_open_ad_closed", "");
                appOpenAd.loadAd();
            } else {
                AnalyticsLogger.logEvent(activity, "ads", "unknown_ad_format_closed", "");
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Retry with exponential backoff, capped at 2^6 seconds
            if (adUnitId.equals(interstitialUnitId)) {
                AnalyticsLogger.logEvent(activity, "ads", "max_fetching_interstitial_ad_failed", "");
                interstitialRetryCount++;
                // The delay doubles with each failure and stops growing at the sixth: counts 1, 2
                // and 3 wait 2, 4 and 8 seconds, and any count from 6 up waits 64 seconds.
                long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialRetryCount)));
                // The retry reloads whatever interstitialAd holds when it fires, which is the
                // newest instance if loadInterstitial ran in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() { interstitialAd.loadAd(); }
                }, retryDelay);
            } else if (adUnitId.equals(appOpenUnitId)) {
                AnalyticsLogger.logEvent(activity, "ads", "max_fetching_app_open_ad_failed", "");
                appOpenRetryCount++;
                long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, appOpenRetryCount)));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() { appOpenAd.loadAd(); }
                }, retryDelay);
            } else {
                AnalyticsLogger.logEvent(activity, "ads", "max_fetching_unknown_ad_format_failed", "");
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            if (ad.getFormat().equals(MaxAdFormat.INTERSTITIAL)) {
                AnalyticsLogger.logEvent(activity, "ads", "max_interstitial_ad_failed_to_display", "");
                loadInterstitial();
            } else if (ad.getFormat().equals(MaxAdFormat.APP_OPEN)) {
                AnalyticsLogger.logEvent(activity, "ads", "max_app_open_ad_failed_to_display", "");
                appOpenAd.loadAd();
            } else {
                AnalyticsLogger.logEvent(activity, "ads", "unknown_ad_format_failed_to_display", "");
            }
        }
    };

    /**
     * Returns the shorter screen side in dp. For example, 1080x2340 px at density 3.0 gives
     * min(360, 780) = 360.
     */
    public static int getSmallestWidthDp(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        return (int) (Math.min(widthPixels / density, heightPixels / density));
    }

    public void loadBanner() {
        if (isBannerMissing()) {
            createBannerView();
        }
        // With no Amazon banner slot, the MAX banner loads on its own; otherwise both Amazon
        // callbacks still load it, attaching either the response or the error.
        boolean useAmazonBanner = amazonBannerSlotId != null;
        if (useAmazonBanner) {
            DTBAdRequest adRequest = new DTBAdRequest();
            adRequest.setSizes(new DTBAdSize(getBannerWidth(), getBannerHeight(), amazonBannerSlotId));
            adRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError error) {
                    // The banner may have been cleared before the asynchronous Amazon callback
                    // arrives, so it is checked again here.
                    if (bannerView != null) {
                        bannerView.setLocalExtraParameter("amazon_ad_error", error);
                        bannerView.loadAd();
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse response) {
                    if (bannerView != null) {
                        bannerView.setLocalExtraParameter("amazon_ad_response", response);
                        bannerView.loadAd();
                    }
                }
            });
        } else {
            // bannerView is not null here, because it was created above when missing.
            bannerView.loadAd();
        }
    }

    public void loadInterstitial() {
        // A fresh interstitial starts a new retry sequence, so the backoff begins again at 2
        // seconds.
        interstitialRetryCount = 0;
        interstitialAd = new MaxInterstitialAd(interstitialUnitId, activity);
        interstitialAd.setListener(adListener);
        if (firstInterstitialRequest) {
            firstInterstitialRequest = false;
            DTBAdRequest adRequest = new DTBAdRequest();
            adRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonInterstitialSlotId));
            adRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError error) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_error", error);
                    interstitialAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse response) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", response);
                    interstitialAd.loadAd();
                }
            });
        } else {
            interstitialAd.loadAd();
        }
    }

    public void saveAdCounter(Context context, int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(adCounterKey, value);
        // commit writes synchronously, so a gate check made right after it reads the new value.
        editor.commit();
    }

    public void showAppOpenAd() {
        // The cheap checks run before shouldShowAd, so the counter advances only when the flag is
        // on and the SDK is initialized.
        if (appOpenAd == null || activity == null) return;
        if (!FeatureFlags.isEnabled("show_app_open_ads_android")) return;
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        if (!sdk.isInitialized()) return;
        // This increments the counter even when no ad is ready, so the next start passes the gate
        // at once after a load completes.
        if (!shouldShowAd(activity)) return;
        if (appOpenAd.isReady()) {
            appOpenAd.showAd(appOpenUnitId);
            saveAdCounter(activity, 0);
        } else {
            appOpenAd.loadAd();
        }
    }

    public void showInterstitial(Activity activity) {
        // Skips the frequency gate: it shows whenever an interstitial is ready and resets the
        // counter.
        if (interstitialAd == null || !interstitialAd.isReady()) return;
        interstitialAd.showAd();
        saveAdCounter(activity, 0);
    }

    public boolean maybeShowInterstitial(Activity activity) {
        // Returns true only when an interstitial is actually shown; a failed gate or an ad that is
        // not ready both return false.
        if (shouldShowAd(activity)) {
            if (interstitialAd != null && interstitialAd.isReady()) {
                // Refreshes an existing banner before the interstitial covers the screen; it never
                // creates one here.
                if (bannerView != null) {
                    loadBanner();
                }
                showInterstitial(activity);
                return true;
            } else {
                // The counter stays at or above adFrequency, so the next call passes the gate
                // again and can show the interstitial once it has loaded.
                loadInterstitial();
                return false;
            }
        }
        return false;
    }

    public final void createBannerView() {
        bannerView = new MaxAdView(bannerUnitId, activity);
        bannerView.setBackgroundColor(activity.getColor(R.color.dark_blue));
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Converts the banner height from dp to pixels: 50 dp at density 3.0 gives 150 px.
        int height = (int) (getBannerHeight() * displayMetrics.density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height);
        bannerView.setLayoutParams(params);
    }

    public View getBannerView() {
        if (isBannerMissing()) {
            createBannerView();
        }
        return bannerView;
    }

    public int getAdCounter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(adCounterKey, 0);
    }

    /**
     * Has a side effect on every call. With adFrequency 3 and a stored count of 0, three calls
     * return false, false, true, and the count keeps rising until a shown ad resets it.
     */
    public final boolean shouldShowAd(Context context) {
        int currentCounter = getAdCounter(context);
        currentCounter++;
        saveAdCounter(context, currentCounter);
        return currentCounter >= adFrequency;
    }

    public final boolean isBannerMissing() {
        return bannerView == null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAppOpenAd();
    }

    public int getBannerHeight() {
        // Devices at least 533 dp wide on their shorter side get the 728x90 leaderboard size; all
        // others get 320x50.
        if (getSmallestWidthDp(activity) >= 533) {
            return 90;
        } else {
            return 50;
        }
    }

    public final int getBannerWidth() {
        // Uses the same 533 dp threshold as getBannerHeight, so the width and height always come
        // from the same size pair.
        if (getSmallestWidthDp(activity) >= 533) {
            return 728;
        } else {
            return 320;
        }
    }
}
