/*
 * Hosts the guide's web app in a WebView and wraps it with native tabs, a popup menu, ads,
 * ad-removal billing, consent handling, Google sign-in and an in-app review prompt. onCreate wires
 * every piece, and the WebViewClient then drives most later work: each page start resyncs the
 * selected tab and may show an interstitial, and each page finish updates the header and back
 * button and, when online, the review counter. The page talks back through JavascriptBridge,
 * exposed as "app", to request app parameters, report its login state or start Google sign-in,
 * whose Firebase token is finally injected into the page. currentUrl is the shared record of where
 * the WebView is, read by the tab, menu and image-saving code, while interstitialShown and
 * loginState carry results between asynchronous callbacks.
 */
package com.sytetor.noff.clashmini;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import billing.BillingManager;
import billing.BillingManagerFactory;
import billing.Product;
import billing.PurchaseListener;
import billing.PurchaseResult;
import billing.PurchaseStore;
import billing.PurchasesQueryListener;

import com.sytetor.noff.clashmini.advertising.AdManager;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import gdpr.GdprDialog;
import gdpr.GdprManager;

import util.AnalyticsLogger;
import util.AppPreferences;

/**
 * The OverflowDialog.Listener methods below, from onLoginClicked to onDismiss, handle the overflow
 * dialog's choices; showOverflowMenu registers this activity as that dialog's listener.
 */
public class MainActivity extends AppCompatActivity implements OverflowDialog.Listener {

    /**
     * The two community links are never loaded in the WebView; their click handlers hand them to
     * another app with ACTION_VIEW.
     */
    public final String discordUrl = "https://discord.gg/example-invite";
    public final String twitterUrl = "https://twitter.com/example_account";
    /**
     * Root of the guide pages. It ends in a slash and the path constants below do not, so appUrl +
     * decksPath ends in "/decks" and selectTabForUrl finds "decks" as its last segment, while
     * appUrl itself has an empty last segment and maps to the first tab.
     */
    public final String appUrl = "https://www.guide.example/clash-mini/app/";

    /**
     * Path segments appended to appUrl by the tabs and the More menu. deckPath and unitPath are
     * never loaded directly; selectTabForUrl only tests whether a URL contains them, so detail
     * pages such as a single deck or unit map onto the Decks or Units tab.
     */
    public final String decksPath = "decks";
    public final String deckPath = "deck";
    public final String unitPath = "unit";
    public final String deckBuilderPath = "deck-builder";
    public final String unitsPath = "units";
    public final String tierListPath = "tier-list";
    public final String gizmosPath = "gizmos";
    public final String miniMatchupPath = "mini-matchup";
    public final String statsPath = "stats";
    public final String terminologyPath = "terminology";

    /**
     * Second root kept inside the WebView by shouldOverrideUrlLoading. The login and account pages
     * load from it, and onPageStarted shows no interstitial for a page whose last segment is
     * loginPath or accountPath.
     */
    public final String appBaseUrl = "https://www.guide.example/app/";
    public final String loginPath = "login";
    public final String accountPath = "account";

    public WebView webView;
    public FrameLayout progressLayout;
    public TabLayout tabLayout;
    /**
     * Last URL the activity loaded or saw finish. loadUrlIfChanged compares against it to skip
     * reloading the same page, the More menu's dismiss handler reselects the tab from it, and
     * saveDeckImage names files after its last segment. It survives recreation through
     * onSaveInstanceState.
     */
    public String currentUrl = "";
    /**
     * Holds the download URL while the storage permission request (code 100) is pending, so
     * onRequestPermissionsResult can save it once granted; an empty string means nothing is
     * waiting.
     */
    public String pendingDownloadUrl = "";
    public ActionBar actionBar;
    public PopupMenu optionsMenu;
    public FirebaseAnalytics analytics;

    /**
     * Copied from jsBridge.loginStatus when a login report arrives; 0 means signed out, and
     * showOverflowMenu treats any other value as signed in.
     */
    public int loginState = 0;
    /**
     * Takes the result of the interstitial call in onPageStarted; onReviewFlowRequested clears it.
     * While it is true, maybeRequestReview asks for no review.
     */
    public boolean interstitialShown = false;

    /**
     * Kept in a field because onActivityResult needs the same client to read the credential from
     * the returned intent; only startGoogleSignIn sets it.
     */
    public SignInClient signInClient;
    public BeginSignInRequest signInRequest;

    /**
     * Single bridge exposed to the page as "app"; its loginStatusCallback is how showOverflowMenu
     * and onLogoutClicked wait for the page's answer.
     */
    public JavascriptBridge jsBridge;
    public BillingManager subscriptionManager;

    /**
     * Tab positions 0 to 3 navigate to home, decks, deck builder and units, with position 0
     * falling through to appUrl; position 4 opens the More menu instead. Reselection behaves the
     * same, and loadUrlIfChanged means reselecting Decks while currentUrl is appUrl + decksPath
     * loads nothing. selectTabForUrl detaches this listener while it selects a tab in code, so
     * syncing the tab never triggers navigation.
     */
    public TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            String nextUrl = appUrl;

            switch (position) {
                case 1:
                    nextUrl = appUrl + decksPath;
                    break;
                case 2:
                    nextUrl = appUrl + deckBuilderPath;
                    break;
                case 3:
                    nextUrl = appUrl + unitsPath;
                    break;
                case 4:
                    showMoreMenu();
                    return;
            }

            loadUrlIfChanged(nextUrl);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            String nextUrl = appUrl;

            switch (position) {
                case 1:
                    nextUrl = appUrl + decksPath;
                    break;
                case 2:
                    nextUrl = appUrl + deckBuilderPath;
                    break;
                case 3:
                    nextUrl = appUrl + unitsPath;
                    break;
                case 4:
                    showMoreMenu();
                    return;
            }

            loadUrlIfChanged(nextUrl);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
    };
    /**
     * Installed in onCreate so the first purchase query only refreshes ad visibility;
     * onRestorePurchases swaps in its own listener for a restore.
     */
    public PurchasesQueryListener purchasesQueryListener =
            success -> onAdStateChanged(success);
    /**
     * Set on the billing manager right before each purchase in onRemoveAdsClicked, routing the
     * outcome to onPurchaseResult.
     */
    public PurchaseListener purchaseListener =
            (purchase, status) -> onPurchaseResult(purchase, status);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Called with false at startup; showPrivacyCenterConsent calls it with true when the
        // personalized-advertising permission listener fires.
        PrivacyCenterActivity.applyAdConsent(false, this);

        analytics = FirebaseAnalytics.getInstance(this);

        // The billing manager is created and queried at once. The result reaches onAdStateChanged
        // through purchasesQueryListener, which rechecks PurchaseStore and hides the banner if pro
        // is unlocked.
        subscriptionManager = BillingManagerFactory.create();
        subscriptionManager.setPurchasesQueryListener(purchasesQueryListener);
        subscriptionManager.queryPurchases(this);

        // The analytics permission gets two listeners: this one switches collection on
        // unconditionally, and the one added below follows the value in AppPreferences.
        GdprManager.addPermissionListener(getString(R.string.permission_app_analytics), () ->
                enableAnalytics()
        );

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote values are refetched at most once an hour (3600 seconds) and are activated only
        // after a successful fetch, so a failed fetch leaves the XML defaults or the last
        // activated values in force.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(settings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        firebaseRemoteConfig.fetch(3600L).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activate();
                }
            }
        });

        // GdprManager is given its own preferences file, this activity, showGdprConsent as its
        // callback and a fixed version key.
        SharedPreferences gdprSettingsRetriever =
                getSharedPreferences("GDPR_Manager", MODE_PRIVATE);
        new GdprManager(gdprSettingsRetriever,
                this,
                () -> showGdprConsent(),
                "dec_" + 2021);

        // Follows the value in AppPreferences, switching Analytics and Crashlytics collection on
        // or off together.
        GdprManager.addPermissionListener(getString(R.string.permission_app_analytics), new Runnable() {
            @Override
            public void run() {
                syncAnalyticsConsent();
            }
        });

        GdprManager.addPermissionListener(getString(R.string.permission_personalized_advertising), new Runnable() {
            @Override
            public void run() {
                showPrivacyCenterConsent();
            }
        });

        // The AdManager is kept in the application object, so it outlives this activity across
        // recreation; it is created with this activity only when none exists yet.
        NoffClashMiniApplication application =
                (NoffClashMiniApplication) getApplicationContext();
        AdManager adManager = application.getAdManager();

        if (adManager == null) {
            application.createAdManager(this);
            adManager = application.getAdManager();
        }

        tabLayout = findViewById(R.id.tab_layout);
        webView = findViewById(R.id.web_view_home);
        progressLayout = findViewById(R.id.progress_layout);

        // After recreation the banner view can still be attached to the previous activity's
        // layout, and adding a view that already has a parent throws IllegalStateException, so its
        // old parent is emptied first.
        View adView = adManager.getBannerView();

        ViewGroup adViewParent = (ViewGroup) adView.getParent();
        if (adViewParent != null) {
            adViewParent.removeAllViews();
        }

        FrameLayout adLayout = findViewById(R.id.ad_layout);
        adLayout.addView(adView);

        // Pro users never load a banner; the ad container is collapsed instead.
        if (true == PurchaseStore.isProUnlocked()) {
            adLayout.setVisibility(View.GONE);
        } else {
            adManager.loadBanner();
        }

        // On recreation the WebView's history and currentUrl come back from the bundle written by
        // onSaveInstanceState; only a fresh start loads the home page.
        if (savedInstanceState != null) {
            currentUrl = savedInstanceState.getString("current_url_key");
            webView.restoreState(savedInstanceState.getBundle("webViewState"));
        } else {
            currentUrl = appUrl;
            webView.loadUrl(appUrl);
        }

        // JavaScript and DOM storage are needed by the page, and the bridge name "app" must match
        // the app.getLoginStatus calls made by the scripts in this class.
        webView.getSettings()
                .setJavaScriptEnabled(true);

        jsBridge = new JavascriptBridge(this);
        webView.addJavascriptInterface(jsBridge, "app");
        webView.getSettings()
                .setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                selectTabForUrl(url);
                progressLayout.setVisibility(View.VISIBLE);

                NoffClashMiniApplication application =
                        (NoffClashMiniApplication) getApplicationContext();
                AdManager adManager = application.getAdManager();

                // Interstitials are skipped for pro users and for the login and account pages; for
                // example a URL ending in "/login" gives pageName "login". The ad call's result is
                // kept in interstitialShown, which postpones the review prompt.
                if ((null != adManager) && (false == PurchaseStore.isProUnlocked())) {
                    String pageName = url.substring(url.lastIndexOf('/') + 1);
                    if (false == (
                            pageName.equals(accountPath)
                                    || (pageName.equals(loginPath))
                    )) {
                        interstitialShown = adManager.maybeShowInterstitial(MainActivity.this);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // actionBar is assigned near the end of onCreate, and page callbacks arrive on the
                // main thread only after onCreate returns. The back button is shown only while
                // there is history to go back to.
                actionBar.getCustomView().findViewById(R.id.back_button)
                        .setVisibility(webView.canGoBack()
                                ? View.VISIBLE
                                : View.INVISIBLE);

                // Redirects can end on a URL different from the one requested, so currentUrl takes
                // the final address.
                if (false == currentUrl.equals(url)) {
                    currentUrl = url;
                }

                progressLayout.setVisibility(View.GONE);
                AnalyticsLogger.logEvent(MainActivity.this, "page_navigation", "page_loaded", webView.getTitle());

                TextView headerTextLabel =
                        actionBar.getCustomView().findViewById(R.id.header_text);

                // The connectivity check runs after the load, so an offline load hides the WebView
                // and explains the blank page with a dialog; only online loads count toward the
                // review prompt.
                if (true == isNetworkConnected()) {
                    headerTextLabel.setText(webView.getTitle());
                    view.setVisibility(View.VISIBLE);

                    maybeRequestReview();
                } else {
                    AnalyticsLogger.logEvent(MainActivity.this, "page_navigation", "page_failed_to_load", webView.getTitle());
                    headerTextLabel.setText(getString(R.string.not_connected_header));

                    view.setVisibility(View.INVISIBLE);

                    if (false == isFinishing()) {
                        new MaterialAlertDialogBuilder(MainActivity.this)
                                .setTitle(getString(R.string.connection_not_found))
                                .setMessage(getString(R.string.not_connected_header))
                                .setNeutralButton(getString(R.string.ok), (dialog, id) -> {
                                })
                                .show();
                    }
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                  String realm) {
                // Only credentials the WebView already stored for this host and realm are used;
                // without them the request is cancelled, since no login prompt is shown.
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                if (credentials != null) {
                    String username = credentials[0];
                    String password = credentials[1];

                    handler.proceed(username, password);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bare site root is redirected into the guide section so it stays in the
                // WebView.
                if (url.equals("https://www.guide.example/")) {
                    url = appUrl;
                }

                // Only pages under these two prefixes stay in the WebView; anything else is handed
                // to another app with ACTION_VIEW. Because true is always returned, the WebView
                // never follows a link by itself.
                if (url.startsWith(appUrl)
                        || url.startsWith(appBaseUrl)) {
                    currentUrl = url;
                    view.loadUrl(url);
                } else {
                    Uri pageUri = Uri.parse(url);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, pageUri);
                    startActivity(browserIntent);
                }

                return true;
            }
        });

        // Downloads from the page are treated as deck images in data-URL form and written with
        // saveDeckImage. Without WRITE_EXTERNAL_STORAGE the URL is parked in pendingDownloadUrl,
        // and request code 100 is matched in onRequestPermissionsResult.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                int permissionCheck = ContextCompat.checkSelfPermission(
                        MainActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    pendingDownloadUrl = url;
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100
                    );
                } else {
                    saveDeckImage(url);
                }
            }
        });
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // The custom action bar supplies header_text and back_button, which onPageFinished updates
        // on every load.
        actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.custom_action_bar);
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.dark_blue)));
            actionBar.getCustomView().findViewById(R.id.back_button)
                    .setOnClickListener((view) -> onBackClicked(view));
        }

        // The policy-update banner is shown when GdprManager reports one is due; its close button
        // records the dismissal.
        if (true == GdprManager.shouldShowPolicyUpdate()) {
            showPrivacyBanner();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_url_key", currentUrl);
        Bundle webViewState = new Bundle();
        webView.saveState(webViewState);
        outState.putBundle("webViewState", webViewState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != subscriptionManager) {
            subscriptionManager.onResume();
        }

        updateAdVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != subscriptionManager) {
            subscriptionManager.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != subscriptionManager) {
            subscriptionManager.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the billing manager first; request code 101 is the Google sign-in
        // launched by startSignIn. Only RESULT_OK is handled, so a cancelled sign-in ends without
        // a message.
        subscriptionManager.handleActivityResult(requestCode, resultCode, data);

        if (requestCode == 101 && resultCode == RESULT_OK) {
            try {
                // The chain runs from the Google ID token to a Firebase credential to
                // signInWithCredential, then continues in onFirebaseSignIn.
                // getSignInCredentialFromIntent throws ApiException when the intent holds no
                // usable credential.
                String idToken = signInClient.getSignInCredentialFromIntent(data).getGoogleIdToken();
                if (null != idToken) {
                    AuthCredential credential =
                            GoogleAuthProvider.getCredential(idToken, null);
                    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                    firebaseAuth.signInWithCredential(credential)
                            .addOnCompleteListener(this, (task) ->
                                    onFirebaseSignIn(firebaseAuth, task)
                            );
                } else {
                    AnalyticsLogger.logEvent(this, "Google_Authentication", "failed", "idToken_null");
                    showErrorDialog(getString(R.string.auth_failed));
                }
            } catch (ApiException apiException) {
                AnalyticsLogger.logEvent(this, "Google_Authentication", "failed", apiException.toString());
                showErrorDialog(getString(R.string.auth_failed));
            }
        }
    }

    private void onFirebaseSignIn(FirebaseAuth firebaseAuth, Task task) {
        // A fresh Firebase ID token is forced with getIdToken(true) and handed to
        // onFirebaseTokenReady for the page.
        if (task.isSuccessful()) {
            firebaseAuth.getCurrentUser()
                    .getIdToken(true)
                    .addOnSuccessListener((result) ->
                            onFirebaseTokenReady(result)
                    );
        } else {
            AnalyticsLogger.logEvent(this, "Google_Authentication", "failed", "task_failed");
            showErrorDialog(getString(R.string.auth_failed));
        }
    }

    private void onFirebaseTokenReady(GetTokenResult result) {
        AnalyticsLogger.logEvent(this, "Google_Authentication", "success", "auth_successful");

        // The token is placed inside single quotes in a call to loginWithAppToken, which the
        // loaded page has to define for the sign-in to take effect.
        String script = String.format("loginWithAppToken('%s');", result.getToken());
        webView.evaluateJavascript(script, null);
    }

    /**
     * Completes the review request from requestReview. The flag is stored before the review
     * is launched, so once a request succeeds the prompt is never asked for again. If the request
     * fails, it is retried on a later page load. interstitialShown is cleared in both cases.
     */
    private void onReviewFlowRequested(ReviewManager reviewManager,
                                       Task<ReviewInfo> reviewInfoTask) {
        if (true == reviewInfoTask.isSuccessful()) {
            AppPreferences.setReviewRequested(this, true);
            reviewManager.launchReviewFlow(this, reviewInfoTask.getResult())
                    .addOnCompleteListener((task) -> {
                    });
        }

        interstitialShown = false;
    }

    /**
     * Reached from the page through JavascriptBridge.loginWithGoogle. Accounts are not filtered to
     * previously authorized ones, so every Google account on the device is offered; success goes
     * to startSignIn and failure to onGoogleAuthFailed.
     */
    public final void startGoogleSignIn() {
        signInClient = Identity.getSignInClient(this);
        signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(
                        BeginSignInRequest.GoogleIdTokenRequestOptions.builder().setSupported(true)
                                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                                .setFilterByAuthorizedAccounts(false)
                                .build()
                )
                .build();

        signInClient
                .beginSignIn(signInRequest)
                .addOnSuccessListener((result) -> startSignIn(result))
                .addOnFailureListener((e) -> onGoogleAuthFailed(e));
    }

    private void startSignIn(BeginSignInResult result) {
        try {
            // Request code 101 is what onActivityResult matches to finish the sign-in.
            startIntentSenderForResult(
                    result.getPendingIntent().getIntentSender(),
                    101,
                    null,
                    0,
                    0,
                    0
            );
        } catch (IntentSender.SendIntentException e) {
            AnalyticsLogger.logEvent(this, "Google_Authentication", "failed", e.toString());
            showErrorDialog(getString(R.string.auth_failed));
        }
    }

    /**
     * Each sign-in failure path logs under the same event name and shows the same auth_failed
     * message.
     */
    private void onGoogleAuthFailed(Exception e) {
        AnalyticsLogger.logEvent(this, "Google_Authentication", "failed", e.toString());
        showErrorDialog(getString(R.string.auth_failed));
    }

    private void onPurchaseResult(
            Product product,
            PurchaseResult status
    ) {
        // SUCCESS and ALREADY_OWNED both mark the product purchased. Every branch ends in
        // updateAdVisibility, so the banner disappears right after either of those results.
        if (status == PurchaseResult.SUCCESS) {
            AnalyticsLogger.logEvent(this, "iap_purchase", "purchase_success", product.getId());
            PurchaseStore.setPurchased(product, true);
        } else if (status == PurchaseResult.USER_CANCELLED) {
            AnalyticsLogger.logEvent(this, "iap_purchase", "purchase_cancelled", product.getId());
        } else if (status == PurchaseResult.ALREADY_OWNED) {
            AnalyticsLogger.logEvent(this, "iap_purchase", "purchase_already_owned", product.getId());
            PurchaseStore.setPurchased(product, true);

            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.already_owned_title))
                    .setMessage(getString(R.string.already_owned_title))
                    .setNeutralButton(getString(R.string.ok), (dialog, id) -> {
                    })
                    .show();
        } else {
            AnalyticsLogger.logEvent(this, "iap_purchase", "purchase_failed", product.getId());
            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.unlock_purchase_failure_title))
                    .setMessage(getString(R.string.unlock_purchase_failure_msg))
                    .setNeutralButton(getString(R.string.ok), (dialog, id) -> {
                    })
                    .show();
        }

        updateAdVisibility();
    }

    private void onAdStateChanged(boolean success) {
        // The success flag is not needed, because visibility is read from PurchaseStore.
        updateAdVisibility();
    }

    /**
     * Only ever hides the banner: when pro is not unlocked it returns and leaves the layout as
     * onCreate set it.
     */
    public final void updateAdVisibility() {
        if (false == PurchaseStore.isProUnlocked()) {
            return;
        }

        FrameLayout adLayout = findViewById(R.id.ad_layout);
        adLayout.setVisibility(View.GONE);
    }

    private void enableAnalytics() {
        // Turns both collectors on with no check, unlike syncAnalyticsConsent, which reads
        // AppPreferences.
        analytics.setAnalyticsCollectionEnabled(
                true
        );
        FirebaseCrashlytics.getInstance()
                .setCrashlyticsCollectionEnabled(
                        true
                );
    }

    public final void syncAnalyticsConsent() {
        if (true == AppPreferences.isAnalyticsPermitted(this)) {
            FirebaseCrashlytics.getInstance()
                    .setCrashlyticsCollectionEnabled(true);
            analytics.setAnalyticsCollectionEnabled(true);
        } else {
            FirebaseCrashlytics.getInstance()
                    .setCrashlyticsCollectionEnabled(false);
            analytics.setAnalyticsCollectionEnabled(false);
        }
    }

    /**
     * Maps a URL to a tab by its last path segment, with detail pages caught by substring tests,
     * deck before unit. For example appUrl gives "" and tab 1; a URL under deck/ ending in "abc"
     * contains deckPath and selects tab 2; appUrl + tierListPath matches nothing and leaves the
     * selection unchanged.
     */
    public void selectTabForUrl(String url) {
        String lastPathPart = url.substring(
                url.lastIndexOf('/') + 1
        );
        // 1부터 시작하는 탭 번호, 맞는 탭이 없으면 -1
        int tabNumber = 5;

        switch (lastPathPart) {
            case "":
                tabNumber = 1;
                break;
            case decksPath:
                tabNumber = 2;
                break;
            case deckBuilderPath:
                tabNumber = 3;
                break;
            case unitsPath:
                tabNumber = 4;
                break;
            default:
                if (url.contains(deckPath)) {
                    tabNumber = 2;
                } else if (url.contains(unitPath)) {
                    tabNumber = 4;
                } else {
                    tabNumber = -1;
                }

                break;
        }

        if (tabNumber < 0) {
            return;
        }

        tabLayout = findViewById(R.id.tab_layout);
        // The listener is detached around select() so selecting a tab in code does not navigate;
        // getTabAt takes a 0-based index.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        tabLayout.getTabAt(tabNumber - 1).select();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    @Override
    public void onLoginClicked() {
        AnalyticsLogger.logEvent(this, "user_action", "option_menu", "login_clicked");
        webView.loadUrl(appBaseUrl + loginPath);
    }

    @Override
    public void onLogoutClicked() {
        AnalyticsLogger.logEvent(this, "user_action", "option_menu", "logout_clicked");

        String okMessage = getString(R.string.ok);
        String logoutMessage = getString(R.string.logout_message);
        String logout = getString(R.string.nav_logout);

        // The page signs out of Firebase and then reports state 0 through the bridge; that report
        // runs the callback below, which shows the logout dialog. If signOut never resolves, no
        // report arrives and no dialog appears.
        String script = "javascript:(function() {"
                + "firebase.auth().signOut().then(() => { app.getLoginStatus(0); });"
                + "})()";

        ValueCallback<String> callback =
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        loginState = jsBridge.loginStatus;
                        Log.e("LOGOUT", String.valueOf(loginState));

                        AlertDialog alertDialog = new AlertDialog.Builder(
                                MainActivity.this
                        ).create();
                        alertDialog.setTitle(logout);
                        alertDialog.setMessage(logoutMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, okMessage,
                                (dialog, which) -> {
                                });
                        alertDialog.show();
                    }
                };

        // The callback is stored before the script runs, so even a report that arrives quickly
        // finds it.
        jsBridge.loginStatusCallback = callback;
        webView.evaluateJavascript(
                script,
                null
        );
    }

    @Override
    public void onAccountClicked() {
        AnalyticsLogger.logEvent(this, "user_action", "option_menu", "account_clicked");

        webView.loadUrl(appBaseUrl + accountPath);
    }

    @Override
    public void onDiscordClicked() {
        AnalyticsLogger.logEvent(this, "user_action", "option_menu", "discord_clicked");

        Uri pageUri = Uri.parse(discordUrl);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, pageUri);
        startActivity(browserIntent);
    }

    @Override
    public void onTwitterClicked() {
        AnalyticsLogger.logEvent(this, "user_action", "option_menu", "twitter_clicked");

        Uri pageUri = Uri.parse(twitterUrl);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, pageUri);
        startActivity(browserIntent);
    }

    @Override
    public void onRemoveAdsClicked() {
        AnalyticsLogger.logEvent(this, "user_action", "option_menu", "remove_ads_clicked");

        subscriptionManager.setPurchaseListener(purchaseListener);
        subscriptionManager.purchase(Product.PRO);
    }

    @Override
    public void onRestorePurchases() {
        AnalyticsLogger.logEvent(this, "user_action", "options_menu", "restore_purchases");

        // The progress overlay stays up until showRestoreResult hides it.
        progressLayout.setVisibility(View.VISIBLE);

        subscriptionManager.setPurchasesQueryListener((success) ->
                handleRestore(success)
        );

        subscriptionManager.queryPurchases(
                this
        );
    }

    @Override
    public void onPrivacyClicked() {
        AnalyticsLogger.logEvent(this, "user_action", "button_pressed", "privacy_center");

        startActivity(
                new Intent(
                        this,
                        PrivacyCenterActivity.class
                )
        );
    }

    @Override
    public void onDismiss() {
        selectTabForUrl(webView.getUrl());
    }

    private void handleRestore(boolean success) {
        // The dialog is posted to the main looper so it is built on the main thread whichever
        // thread delivers the query result; the listener is then cleared so later queries show no
        // restore dialog.
        new Handler(getMainLooper()).post(() ->
                showRestoreResult(success));

        subscriptionManager.setPurchasesQueryListener(null);
    }

    private void showRestoreResult(boolean success) {
        String title;
        String message;

        if (true == success) {
            AnalyticsLogger.logEvent(this, "iap_purchase", "restore", "success");
            title = getString(R.string.restore_purchases_success_title);
            message = getString(R.string.restore_purchases_success_msg);
        } else {
            AnalyticsLogger.logEvent(this, "iap_purchase", "restore", "failed");
            title = getString(R.string.restore_purchases_failure_title);
            message = getString(R.string.restore_purchases_failure_msg);
        }

        progressLayout.setVisibility(View.GONE);

        String okMessage = getString(R.string.ok);
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(okMessage, null)
                .show();
    }

    public class JavascriptBridge {
        /**
         * Last state reported by the page; it is written on the bridge thread before the callback
         * is posted, then read by that callback on the main thread.
         */
        public int loginStatus;
        /** Runs once on the main thread when the page next reports its login state. */
        public ValueCallback<String> loginStatusCallback;
        public Context context;
        public Handler handler = new Handler(Looper.getMainLooper());

        public JavascriptBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void queryAppParameters() {
            // evaluateJavascript must be called on the main thread, so the reply is posted rather
            // than sent from the bridge thread.
            handler.post(() -> postAppParameters());
        }

        private void postAppParameters() {
            sendAppParameters();
        }

        @JavascriptInterface
        public void getLoginStatus(int loginState) {
            // The callback is taken and cleared before posting, so it runs at most once even
            // though an onAuthStateChanged observer may report again later; later reports only
            // update loginStatus.
            this.loginStatus = loginState;
            ValueCallback<String> callback = loginStatusCallback;
            loginStatusCallback = null;
            if (callback != null) {
                handler.post(() -> callback.onReceiveValue(String.valueOf(loginState)));
            }
        }

        @JavascriptInterface
        public void loginWithGoogle() {
            startGoogleSignIn();
        }
    }

    public final void sendAppParameters() {
        // Declares appParameters in the page's global scope as the reply to queryAppParameters,
        // for the page to read after calling app.queryAppParameters().
        String script =
                " const appParameters = {"
                        + "        appType: 'android', "
                        + "        appVersion: '1.2.0'"
                        + " };";

        webView.evaluateJavascript(script, null);
    }

    private void showGdprConsent() {
        // With no consent required and nothing stored yet, both permissions start granted. The
        // dialog is shown only when GdprManager asks for it and none is already attached under the
        // tag, which avoids duplicates after recreation; otherwise the stored permissions are
        // applied directly.
        if (false == GdprManager.isConsentRequired() && GdprManager.getPermissions().isEmpty()) {
            GdprManager.setPermission(getString(R.string.permission_app_analytics), true);
            GdprManager.setPermission(getString(R.string.permission_personalized_advertising), true);
        }

        if (GdprManager.shouldShowDialog()
                && getFragmentManager().findFragmentByTag("gdprDialog") == null) {
            GdprDialog gdprDialog =
                    new GdprDialog();
            gdprDialog.setPrivacyPolicyUrl("https://www.studio.example/privacy/apps");
            gdprDialog.addPermission(
                            getResources().getStringArray(R.array.personalized_advertising))
                    .addPermission(getResources().getStringArray(R.array.app_analytics))
                    .show(getFragmentManager(), "gdprDialog");
        } else {
            GdprManager.applyPermissions();
        }
    }

    public final void showPrivacyCenterConsent() {
        PrivacyCenterActivity.applyAdConsent(true, this);
    }

    public void maybeRequestReview() {
        // Once a review request has succeeded this returns at once. With count 18, a load stores
        // 19 and asks nothing; the next online load with no interstitial shown calls requestReview
        // and leaves the count at 19.
        if (true == AppPreferences.isReviewRequested(this)) {
            return;
        }

        // The count grows only while it is below 19 or while interstitialShown holds it back.
        // From 19 on, each online page load asks for a review until one request succeeds and sets
        // the flag checked above.
        int pageLoadCount = AppPreferences.getPageLoadCount(this);
        if ((pageLoadCount >= 19) && (false == interstitialShown)) {
            requestReview();
        } else {
            ++pageLoadCount;
            AppPreferences.setPageLoadCount(this, pageLoadCount);
        }
    }

    public void requestReview() {
        // The outcome of requesting the flow is handled in onReviewFlowRequested, which launches
        // the review and clears interstitialShown.
        ReviewManager reviewManager =
                ReviewManagerFactory.create(this);

        reviewManager.requestReviewFlow()
                .addOnCompleteListener((task) ->
                        onReviewFlowRequested(reviewManager, task)
                );
    }

    public void showPrivacyBanner() {
        final ConstraintLayout banner =
                findViewById(R.id.privacy_policy_banner);
        banner.setVisibility(View.VISIBLE);

        TextView title =
                findViewById(R.id.privacy_policy_banner_title_label);
        title.setText(R.string.privacy_policy_update);
        TextView privacyPolicy =
                findViewById(R.id.privacy_policy_banner_message);
        privacyPolicy.setClickable(true);
        // The message is HTML; LinkMovementMethod makes its links clickable inside the TextView.
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicy.setText(
                Html.fromHtml(
                        getString(R.string.privacy_policy_msg)
                )
        );

        ImageButton closeButton =
                findViewById(R.id.privacy_policy_banner_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismissal is recorded with GdprManager before the banner is hidden.
                GdprManager.dismissPolicyUpdate();
                banner.setVisibility(View.GONE);
            }
        });
    }

    public final void showMoreMenu() {
        // The menu is built once and cached in optionsMenu, anchored to the fifth tab's view.
        if (null == optionsMenu) {
            optionsMenu =
                    new PopupMenu(
                            this,
                            tabLayout.getTabAt(4).view
                    );
            optionsMenu.inflate(
                    R.menu.more_menu
            );
            optionsMenu.setForceShowIcon(
                    true
            );

            int nightModeFlags =
                    getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK;
            // In light mode the icons are tinted black; mutate() gives each icon its own drawable
            // state so the tint does not spread to other users of the same resource.
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
                for (int i = 0; i < optionsMenu.getMenu().size(); ++i) {
                    Drawable navMenuIcon =
                            optionsMenu.getMenu().getItem(i).getIcon();

                    if (null != navMenuIcon) {
                        navMenuIcon.mutate();
                        navMenuIcon.setColorFilter(getResources().getColor(R.color.black),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each item maps to a path under appUrl, and an unknown id falls back to
                    // appUrl; settings opens the overflow dialog instead. Returning
                    // loadUrlIfChanged reports the click as handled only if a new page was loaded.
                    int itemId = item.getItemId();

                    String url = appUrl;
                    switch (itemId) {
                        case R.id.tier_list_button:
                            url = appUrl + tierListPath;
                            break;
                        case R.id.mini_matchup_button:
                            url = appUrl + miniMatchupPath;
                            break;
                        case R.id.gizmo_button:
                            url = appUrl + gizmosPath;
                            break;
                        case R.id.stats_button:
                            url = appUrl + statsPath;
                            break;
                        case R.id.terms_button:
                            url = appUrl + terminologyPath;
                            break;
                        case R.id.settings_button:
                            showOverflowMenu();
                            return true;
                    }

                    return loadUrlIfChanged(url);
                }
            });

            optionsMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // Opening the menu left the More tab selected, so closing it resyncs the
                    // selection from currentUrl whenever that URL maps to a tab.
                    selectTabForUrl(currentUrl);
                }
            });
        }

        optionsMenu.show();
    }

    public final void showOverflowMenu() {
        AnalyticsLogger.logEvent(this, "user_action", "option_menu", "about_clicked");

        // Reports 1 only for a signed-in user with a verified email; no user, or an unverified
        // one, reports 0, as does a page without Firebase. OverflowDialog is shown as logged in
        // for any nonzero value.
        String script =
                "javascript:(function() { try {"
                        + " firebase.auth().onAuthStateChanged(user => {"
                        + "  var loginState;"
                        + "  if (!user) {"
                        + "  loginState = 0; } "
                        + "else {"
                        + "  if (!user.emailVerified) { "
                        + " loginState = 0; } "
                        + "else { "
                        + " loginState = 1; }} "
                        + "app.getLoginStatus(loginState); });"
                        + "} catch (e) { app.getLoginStatus(0); }"
                        + "})()";

        ValueCallback<String> callback =
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        loginState = jsBridge.loginStatus;
                        Log.e("FIRST GET", String.valueOf(loginState));

                        OverflowDialog aboutDialog =
                                OverflowDialog.newInstance(loginState != 0);
                        aboutDialog.setListener(MainActivity.this);
                        aboutDialog.show(getSupportFragmentManager(), "overflow_dialog");
                    }
                };

        // The page reports its state from an asynchronous auth callback, so the dialog is shown
        // when the report arrives, not when the script returns.
        jsBridge.loginStatusCallback = callback;
        webView.evaluateJavascript(
                script,
                null
        );
    }

    /**
     * Accepts a PNG data URL or bare Base64, stripping the prefix before decoding. Base64.decode
     * throws IllegalArgumentException on malformed input, and decodeByteArray returns null for
     * bytes that are not an image.
     */
    public final void saveDeckImage(String deckDataUrl) {
        String isolated = deckDataUrl;

        if (isolated.contains("data:image/png;base64,")) {
            isolated = isolated.replace("data:image/png;base64,", "");
        }

        byte[] decodedString =
                Base64.decode(isolated, Base64.DEFAULT);

        Bitmap decodedByte =
                BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        // The image takes currentUrl's last segment as its name, for example "deck-builder" on
        // appUrl + deckBuilderPath and an empty name on appUrl itself. insertImage returns null
        // when the write fails, which picks the failure dialog.
        String fileName = currentUrl.substring(currentUrl.lastIndexOf('/') + 1);

        String title;
        String message;
        String importedImage =
                MediaStore.Images.Media.insertImage(getContentResolver(), decodedByte, fileName, "Clash Mini Deck " + fileName);
        if (importedImage != null) {
            title = getString(R.string.save_success_title);
            message = getString(R.string.save_success_message);
        } else {
            title = getString(R.string.save_failure_title);
            message = getString(R.string.save_failure_message);
        }

        String okMessage = getString(R.string.ok);
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(okMessage, (dialog, id) -> {
                })
                .show();

        // The pending URL is cleared after either outcome, so a later permission result has
        // nothing left to save.
        if (false == pendingDownloadUrl.isEmpty()) {
            pendingDownloadUrl = "";
        }
    }

    public final boolean loadUrlIfChanged(String url) {
        // Returns true only when a new load was started. currentUrl is updated before loading, so
        // a second call with the same URL does nothing even before the page finishes.
        if (false == url.equals(currentUrl)) {
            currentUrl = url;
            webView.loadUrl(url);

            return true;
        }

        return false;
    }

    private void onBackClicked(View v) {
        // Handler for the action-bar back button, which onPageFinished shows only while canGoBack
        // is true.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public final boolean isNetworkConnected() {
        ConnectivityManager conManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        return ((networkInfo != null)
                && (networkInfo.isConnected()));
    }

    /**
     * Shared by the sign-in paths to report failures in a dialog with a single OK button.
     */
    public final void showErrorDialog(String errorMessage) {
        String okMessage = getString(R.string.ok);
        String error = getString(R.string.error);
        new MaterialAlertDialogBuilder(this)
                .setTitle(error)
                .setMessage(errorMessage)
                .setNeutralButton(okMessage, (dialog, id) -> {
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            // A denial explains the need and offers the app's settings screen.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && (false == pendingDownloadUrl.isEmpty())) {
                saveDeckImage(pendingDownloadUrl);
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.permission_required))
                        .setMessage(getString(R.string.storage_permission_required_message))
                        .setPositiveButton(getString(R.string.ok), (dialog, id) -> openAppSettings(dialog, id))
                        .setNegativeButton(getString(android.R.string.no), null)
                        .show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // System back walks the WebView history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void openAppSettings(DialogInterface dialog, int id) {
        // Opens this package's system details screen, where the storage permission can be granted
        // by hand.
        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)
        );
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startActivity(intent);
    }
}
