/*
 * Drives the main activity through its navigation paths under Robolectric and checks where the web
 * view ends up and which tab is selected. Every test calls start() first, then acts through the
 * activity's fields, its web view client, its JS bridge or Robolectric shadows. It then asserts on
 * the last loaded URL, view visibility, the shown dialog or stored preferences. Page paths are
 * built on activity.appUrl, so they are checked relative to the app's page root. idleMainLooper()
 * runs the work the activity posts before any assertion that depends on it.
 */
package com.sytetor.noff.clashmini;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.webkit.DownloadListener;

import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

import util.AppPreferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class NavigationTest extends AppTest {
    @Test
    public void startLoadsHomeWithBanner() {
        start();
        assertEquals(activity.appUrl, lastUrl());
        assertEquals(0, activity.tabLayout.getSelectedTabPosition());
        // Exactly one child means the banner strip holds a single ad view after start-up.
        assertEquals(1, ads().bannerView.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void tabsLoadTheirPagesAndTheFifthOpensTheMoreMenu() {
        start();
        // Tabs 1 to 3 map in order to these paths: for example, i = 2 selects tab 3 and expects
        // appUrl + "units".
        String[] pages = {"decks", "deck-builder", "units"};
        for (int i = 0; i < pages.length; i++) {
            activity.tabLayout.getTabAt(i + 1).select();
            assertEquals(activity.appUrl + pages[i], lastUrl());
        }
        // Tab 3 is already selected after the loop, so selecting it again is a reselection and
        // must not reload; the blank page stays the last URL.
        activity.webView.loadUrl("about:blank");
        activity.tabLayout.getTabAt(3).select();
        assertEquals("about:blank", lastUrl());

        // The fifth tab (index 4) is asserted to create the options menu and to load no page.
        assertNull(activity.optionsMenu);
        activity.tabLayout.getTabAt(4).select();
        assertNotNull(activity.optionsMenu);
        assertEquals("about:blank", lastUrl());
    }

    @Test
    public void moreMenuItemsLoadTheirPagesAndSettingsOpensTheOverflowDialog() {
        start();
        activity.tabLayout.getTabAt(4).select();
        // Parallel arrays: items[i] must load pages[i], so both need the same length and order.
        int[] items = {R.id.tier_list_button, R.id.mini_matchup_button, R.id.gizmo_button,
                R.id.stats_button, R.id.terms_button};
        String[] pages = {"tier-list", "mini-matchup", "gizmos", "stats", "terminology"};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only if the menu has the item and it was
            // handled.
            assertTrue(activity.optionsMenu.getMenu().performIdentifierAction(items[i], 0));
            assertEquals(activity.appUrl + pages[i], lastUrl());
        }
        assertTrue(activity.optionsMenu.getMenu().performIdentifierAction(R.id.settings_button, 0));
        // Settings alone is not checked to show the dialog; the page's login status (0) is
        // reported and the looper idled before the dialog is looked up by its tag.
        activity.jsBridge.getLoginStatus(0);
        idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("overflow_dialog"));
    }

    @Test
    public void pageEventsMoveTheTabProgressHeaderAndBackButton() {
        start();
        // Loading only starts here, yet a "unit/" detail page already selects the units tab (3)
        // and shows the progress layout.
        client.onPageStarted(activity.webView, activity.appUrl + "unit/knight", null);
        assertEquals(3, activity.tabLayout.getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());

        // History is set before the finish event so that the finish shows the back button in the
        // custom action bar view.
        shadowOf(activity.webView).setCanGoBack(true);
        client.onPageFinished(activity.webView, activity.appUrl + "unit/knight");
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.actionBar.getCustomView().findViewById(R.id.back_button).getVisibility());
        assertEquals(activity.appUrl + "unit/knight", activity.currentUrl);

        // A null active network makes the device offline, so the next finished page hides the web
        // view and shows the not-connected dialog.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onPageFinished(activity.webView, activity.appUrl);
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(activity.getString(R.string.not_connected_header), dialogMessage());
    }

    @Test
    public void linksStayInAppOrGoOut() {
        start();
        // An app page is loaded inside the web view, and the override returns true.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.guide.example/app/login"));
        assertEquals("https://www.guide.example/app/login", lastUrl());
        // The site's bare root is sent to appUrl instead.
        client.shouldOverrideUrlLoading(activity.webView, "https://www.guide.example/");
        assertEquals(activity.appUrl, lastUrl());
        // A foreign host leaves the app through an ACTION_VIEW intent carrying the same URL.
        client.shouldOverrideUrlLoading(activity.webView, "https://shop.example/item");
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://shop.example/item", out.getDataString());
    }

    @Test
    public void backButtonAndSystemBackWalkTheHistory() {
        start();
        shadowOf(activity.webView).setCanGoBack(true);
        // The back button and system back each call goBack once, giving 2, while history exists;
        // neither finishes the activity.
        activity.actionBar.getCustomView().findViewById(R.id.back_button).performClick();
        activity.onBackPressed();
        assertEquals(2, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        // With no history left, system back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shownUrlSurvivesRecreation() {
        start();
        activity.loadUrlIfChanged(activity.appUrl + "stats");
        // recreate() replaces the activity object, so the assertion must read the new instance
        // from controller.get().
        controller.recreate();
        assertEquals(activity.appUrl + "stats", controller.get().currentUrl);
    }

    @Test
    public void selectTabForUrlMapsPagesAndDetailPages() {
        start();
        // Each case pairs a path with its expected tab index. Detail pages "deck/…" and "unit/…"
        // map to their list tabs 1 and 3, and the root maps to 0.
        String[][] cases = {{"deck/abc", "1"}, {"unit/xyz", "3"}, {"deck-builder", "2"}, {"", "0"},
                {"units", "3"}, {"decks", "1"}};
        for (String[] page : cases) {
            activity.selectTabForUrl(activity.appUrl + page[0]);
            // The path is the assertion message, so a failure names its case.
            assertEquals(page[0], Integer.parseInt(page[1]), activity.tabLayout.getSelectedTabPosition());
        }
        // The last case ("decks") already left tab 1 selected, so this only shows that a More-menu
        // page keeps or picks tab 1.
        activity.selectTabForUrl(activity.appUrl + "tier-list");
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void deckImageIsSavedOnceStorageIsGranted() {
        start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG is sent as a base64 data URL, the form the download listener receives
        // here for a saved deck image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        DownloadListener downloads = shadowOf(activity.webView).getDownloadListener();
        downloads.onDownloadStart("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT),
                "", "", "image/png", 0);
        // The download does not save yet; it asks for storage permission with request code 100.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);

        // A denial only shows the permission-required message. The later grant for the same
        // request saves the image and clears pendingDownloadUrl to "".
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.storage_permission_required_message), dialogMessage());
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.save_success_message), dialogMessage());
        assertEquals("", activity.pendingDownloadUrl);
    }

    @Test
    public void reviewLaunchesAfterEnoughOnlinePageLoadsAndOnlyOnce() {
        start();
        // From 18, one online page load raises the count to 19 without setting the requested flag.
        AppPreferences.setPageLoadCount(activity, 18);
        client.onPageFinished(activity.webView, activity.appUrl);
        assertEquals(19, AppPreferences.getPageLoadCount(activity));
        assertFalse(AppPreferences.isReviewRequested(activity));

        // The 20th load sets the flag, which becomes visible only after the main looper is idled.
        client.onPageFinished(activity.webView, activity.appUrl);
        idleMainLooper();
        assertTrue(AppPreferences.isReviewRequested(activity));
        // Once the flag is set, a further load leaves the count at 0, so loads are no longer
        // counted.
        AppPreferences.setPageLoadCount(activity, 0);
        client.onPageFinished(activity.webView, activity.appUrl);
        assertEquals(0, AppPreferences.getPageLoadCount(activity));
    }
}
