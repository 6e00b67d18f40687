/*
 * Builds a screen with one switch per permission, each read from a string array of key, title and
 * description, followed by the privacy policy text with clickable links. Each switch starts from
 * the answer GdprManager has stored and writes every change back through
 * GdprManager.setPermission. Turning a switch off also runs that permission's withdraw action,
 * which clears ad consent or stops analytics and crash collection.
 */
package com.sytetor.noff.clashmini;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import gdpr.GdprManager;

/**
 * Shows the stored answers on personalized advertising and app analytics and lets the user change
 * them. A grant reaches the listeners that MainActivity registered; a withdrawal is applied here.
 */
public class PrivacyCenterActivity extends AppCompatActivity {

    /**
     * Passes the answer to the ad SDK's user-consent setting for this app.
     */
    public static void applyAdConsent(boolean consent, Activity activity) {
        AppLovinPrivacySettings.setHasUserConsent(consent, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_center);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are in pixels, not dp.
        layout.setPadding(48, 48, 48, 48);
        addPermissionSwitch(layout, R.array.personalized_advertising,
                () -> applyAdConsent(false, this));
        addPermissionSwitch(layout, R.array.app_analytics, () -> {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
        });
        TextView privacyPolicy = new TextView(this);
        privacyPolicy.setText(Html.fromHtml(getString(R.string.privacy_policy_msg)));
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        layout.addView(privacyPolicy);
        setContentView(layout);
    }

    /** permission holds the key, title and description. */
    private void addPermissionSwitch(LinearLayout layout, int permissionArray, Runnable withdraw) {
        String[] permission = getResources().getStringArray(permissionArray);
        SwitchCompat permissionSwitch = new SwitchCompat(this);
        permissionSwitch.setText(permission[1]);
        // A missing answer and a false answer both leave the switch off. The state is set before
        // the listener is attached, so opening the screen stores nothing.
        permissionSwitch.setChecked(Boolean.TRUE.equals(GdprManager.getPermissions().get(permission[0])));
        permissionSwitch.setOnCheckedChangeListener((view, granted) -> {
            // A grant goes only through GdprManager, which runs that key's listeners; nothing here
            // turns collection back on directly.
            GdprManager.setPermission(permission[0], granted);
            if (!granted) {
                withdraw.run();
            }
        });
        TextView description = new TextView(this);
        description.setText(permission[2]);
        layout.addView(permissionSwitch);
        layout.addView(description);
    }
}
