/*
 * Checks consent from end to end: MainActivity started outside the consent countries, inside them
 * with the dialog, and with answers under an older policy, then the privacy center's switches, and
 * last GdprManager on its own with a private preferences file. Each test first turns analytics and
 * crash collection off, so collecting reports true only if the app switched both back on.
 */
package com.sytetor.noff.clashmini;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import gdpr.GdprManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import util.AnalyticsLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class ConsentTest extends AppTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The permission keys from the resources, which are the keys GdprManager stores.
     */
    String analytics = context.getString(R.string.permission_app_analytics);
    String advertising = context.getString(R.string.permission_personalized_advertising);

    @Before
    public void collectionOff() {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    /** Whether an event logged now is kept, as it is only while collection is on. */
    boolean collecting() {
        // An event counts as kept if the logged event list grows. Crash collection must also be
        // on, so either one alone gives false.
        int before = FirebaseAnalytics.getInstance(context).getEvents().size();
        AnalyticsLogger.logEvent(context, "test", "probe", "");
        return FirebaseAnalytics.getInstance(context).getEvents().size() > before && FirebaseCrashlytics.getInstance().collectionEnabled;
    }

    static CompoundButton switchFor(View root, String title) {
        return (CompoundButton) withText(root, title).get(0);
    }

    @Test
    public void withoutConsentRequiredBothAreGrantedAndApplied() {
        start();
        assertNull(activity.getFragmentManager().findFragmentByTag("gdprDialog"));
        assertEquals(Boolean.TRUE, GdprManager.getPermissions().get(analytics));
        assertEquals(Boolean.TRUE, GdprManager.getPermissions().get(advertising));
        assertTrue(collecting());
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void requiredConsentAsksOnceAndAppliesTheChoices() {
        // "de" is one of the consent countries, so start must show the dialog that can't be
        // cancelled.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        start();
        DialogFragment consent = (DialogFragment) activity.getFragmentManager().findFragmentByTag("gdprDialog");
        assertFalse(consent.isCancelable());
        AlertDialog dialog = (AlertDialog) consent.getDialog();
        switchFor(dialog.getWindow().getDecorView(), context.getResources().getStringArray(R.array.app_analytics)[1])
                .setChecked(true);
        // Only the analytics switch is on when accepting, so advertising is stored as false and ad
        // consent stays off.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals(Boolean.TRUE, GdprManager.getPermissions().get(analytics));
        assertEquals(Boolean.FALSE, GdprManager.getPermissions().get(advertising));
        assertTrue(collecting());
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));

        // A second start finds stored answers, so no dialog is shown.
        start();
        assertNull(activity.getFragmentManager().findFragmentByTag("gdprDialog"));
    }

    @Test
    public void answersUnderAnOlderPolicyShowTheBannerUntilItIsClosed() {
        // Writes directly into the "GDPR_Manager" preferences with a policy version other than the
        // current one, so the policy banner must show.
        context.getSharedPreferences("GDPR_Manager", Context.MODE_PRIVATE).edit()
                .putBoolean(analytics, true).putString("policy_version", "may_2020").commit();
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_policy_banner).getVisibility());
        activity.findViewById(R.id.privacy_policy_banner_close_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.privacy_policy_banner).getVisibility());
        // Closing the banner stored the current version, so a new start keeps the banner hidden.
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.privacy_policy_banner).getVisibility());
    }

    @Test
    public void privacyCenterShowsTheStoredChoicesAndAppliesAWithdrawal() {
        start();
        PrivacyCenterActivity center = Robolectric.setupActivity(PrivacyCenterActivity.class);
        View screen = center.getWindow().getDecorView();
        CompoundButton analyticsSwitch = switchFor(screen, context.getResources().getStringArray(R.array.app_analytics)[1]);
        CompoundButton adsSwitch = switchFor(screen, context.getResources().getStringArray(R.array.personalized_advertising)[1]);
        assertTrue(analyticsSwitch.isChecked());
        assertTrue(adsSwitch.isChecked());

        // Turning both switches off stores false and runs each withdraw action. Turning ads back
        // on must restore ad consent through the advertising grant listener.
        analyticsSwitch.performClick();
        adsSwitch.performClick();
        assertEquals(Boolean.FALSE, GdprManager.getPermissions().get(analytics));
        assertFalse(collecting());
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        adsSwitch.performClick();
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void gdprManagerRunsGrantedListenersAndComparesPolicyVersions() {
        Activity host = Robolectric.setupActivity(Activity.class);
        SharedPreferences store = host.getSharedPreferences("rules", Context.MODE_PRIVATE);
        store.edit().putBoolean("a", true).putBoolean("b", false).putString("policy_version", "v1").commit();
        boolean[] ready = {false};
        // onReady is posted, so it hasn't run yet and runs only once the main looper idles.
        new GdprManager(store, host, () -> ready[0] = true, "v2");
        assertFalse(ready[0]);
        idleMainLooper();
        assertTrue(ready[0]);

        int[] runs = {0};
        GdprManager.addPermissionListener("a", () -> runs[0] += 1);
        GdprManager.addPermissionListener("b", () -> runs[0] += 10);
        // Only "a" is granted, so only its listener runs, giving 1.
        GdprManager.applyPermissions();
        assertEquals(1, runs[0]);
        // False because answers are already stored.
        assertFalse(GdprManager.shouldShowDialog());
        // The stored "v1" differs from the current "v2" until dismissPolicyUpdate stores "v2".
        assertTrue(GdprManager.shouldShowPolicyUpdate());
        GdprManager.dismissPolicyUpdate();
        assertFalse(GdprManager.shouldShowPolicyUpdate());

        // A false answer runs no listener; granting "b" then adds 10, giving 11.
        GdprManager.setPermission("b", false);
        assertEquals(1, runs[0]);
        GdprManager.setPermission("b", true);
        assertEquals(11, runs[0]);
    }
}
