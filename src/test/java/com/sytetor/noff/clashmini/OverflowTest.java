/*
 * Covers the overflow dialog, Google sign-in, the page bridge and the remove-ads purchase.
 * openOverflow is the shared entry: it opens the dialog and idles, then reports a login status
 * through jsBridge and idles again. The dialog built for that status is then the latest one. Tests
 * click labelled buttons and assert on loaded URLs, injected scripts, started intents, dialog
 * messages and the purchase state in PurchaseStore and AppStore.
 */
package com.sytetor.noff.clashmini;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import billing.Product;
import billing.PurchaseStore;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import store.AppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class OverflowTest extends AppTest {
    /** Opens the overflow dialog as the settings item does; the page reports its login state later. */
    Dialog openOverflow(int loginStatus) {
        activity.showOverflowMenu();
        idleMainLooper();
        activity.jsBridge.getLoginStatus(loginStatus);
        idleMainLooper();
        // getLatestDialog gives the most recently shown dialog, so each call returns its own
        // dialog even after earlier ones were dismissed.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void overflowButtonsReachTheirActions() {
        start();
        Dialog signedOut = openOverflow(0);
        // Signed out (0): both the logout and the account buttons are absent.
        assertEquals(0, count(signedOut, R.string.nav_logout) + count(signedOut, R.string.nav_account));
        click(signedOut, R.string.nav_login);
        // Login uses appBaseUrl, not appUrl, and the click closes the dialog and leaves tab 0
        // selected.
        assertEquals(activity.appBaseUrl + "login", lastUrl());
        assertFalse(signedOut.isShowing());
        assertEquals(0, activity.tabLayout.getSelectedTabPosition());

        Dialog signedIn = openOverflow(1);
        assertEquals(0, count(signedIn, R.string.nav_login));
        click(signedIn, R.string.nav_account);
        assertEquals(activity.appBaseUrl + "account", lastUrl());
        // Logout only injects the sign-out script; the logout message appears once the page
        // reports status 0.
        click(openOverflow(1), R.string.nav_logout);
        assertTrue(lastScript().contains("firebase.auth().signOut()"));
        activity.jsBridge.getLoginStatus(0);
        idleMainLooper();
        assertEquals(activity.getString(R.string.logout_message), dialogMessage());

        // Each link gets a fresh dialog. getNextStartedActivity removes the intent it returns, so
        // each assertion sees only its own click.
        click(openOverflow(0), R.string.discord);
        assertEquals(activity.discordUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        click(openOverflow(0), R.string.twitter);
        assertEquals(activity.twitterUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        click(openOverflow(0), R.string.privacy_center);
        assertEquals(PrivacyCenterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    int count(Dialog dialog, int text) {
        // Counts the matches that withText finds in the dialog's whole window for the string
        // resource; 0 means the button is absent.
        return withText(dialog.getWindow().getDecorView(), activity.getString(text)).size();
    }

    @Test
    public void googleSignInEndsInThePagesLoginScript() {
        start();
        activity.jsBridge.loginWithGoogle();
        idleMainLooper();
        // Sign-in starts the account choice through an IntentSender request with code 101.
        assertEquals(101, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        activity.onActivityResult(101, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@mail.example"));
        idleMainLooper();
        // A result naming an account ends in the page's loginWithAppToken script; the script text
        // is the assertion message.
        assertTrue(lastScript(), lastScript().startsWith("loginWithAppToken('"));

        // With no account name, SignInClient throws, and the activity shows the auth-failed
        // message.
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.auth_failed), dialogMessage());
    }

    @Test
    public void pageBridgePostsAppParameters() {
        start();
        activity.jsBridge.queryAppParameters();
        idleMainLooper();
        // The match is literal, including the run of spaces, so any change to the script's layout
        // breaks it.
        assertTrue(lastScript().contains("const appParameters = {        appType: 'android'"));
    }

    @Test
    public void removeAdsFollowsTheStoresAnswer() {
        start();
        // Before any answer is set, the purchase fails: a failure message, and pro stays locked.
        activity.onRemoveAdsClicked();
        idleMainLooper();
        assertEquals(activity.getString(R.string.unlock_purchase_failure_msg), dialogMessage());
        assertFalse(PurchaseStore.isProUnlocked());

        AppStore.setPurchaseResponse(AppStore.USER_CANCELED);
        activity.onRemoveAdsClicked();
        idleMainLooper();
        List<String> events = FirebaseAnalytics.getInstance(activity).getEvents();
        // A cancel is checked as the last analytics event logged.
        assertTrue(events.get(events.size() - 1).contains("purchase_cancelled"));

        AppStore.setPurchaseResponse(AppStore.OK);
        activity.onRemoveAdsClicked();
        idleMainLooper();
        // A successful purchase unlocks pro and hides the ad layout at once.
        assertTrue(PurchaseStore.isProUnlocked());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());

        // Buying again while owned gives the already-owned message.
        activity.onRemoveAdsClicked();
        idleMainLooper();
        assertEquals(activity.getString(R.string.already_owned_title), dialogMessage());
    }

    @Test
    public void restorePurchasesShowsTheStoresAnswer() {
        // Ownership is set before start(), so start-up already finds the product and hides the
        // ads.
        AppStore.setOwned(Product.PRO.getId(), true);
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());

        activity.onRestorePurchases();
        // The progress layout shows before the store answers and is hidden once the looper is
        // idled.
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        idleMainLooper();
        assertEquals(activity.getString(R.string.restore_purchases_success_msg), dialogMessage());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());

        // An unreachable store turns the restore into the failure message.
        AppStore.setReachable(false);
        activity.onRestorePurchases();
        idleMainLooper();
        assertEquals(activity.getString(R.string.restore_purchases_failure_msg), dialogMessage());
    }
}
