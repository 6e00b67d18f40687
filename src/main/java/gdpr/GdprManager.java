/*
 * Holds static consent state for the whole app: the SharedPreferences that keep the answers, the
 * current policy version, whether the device's country needs consent, and listeners per key. The
 * constructor must run first, because setPermission, shouldShowPolicyUpdate and
 * dismissPolicyUpdate use the store and version it sets. Every stored answer is stamped with the
 * current policy version, and a stored version that differs marks the answers as given under an
 * older policy.
 */
package gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the user's answers on analytics and personalized advertising, stored with the version of
 * the privacy policy that they were given under, and runs a permission's listeners when it is
 * granted. The state is static: constructing a GdprManager starts it for the whole app.
 */
public class GdprManager {
    private static final String POLICY_VERSION_KEY = "policy_version";
    /** The EEA, the UK and Switzerland. */
    private static final Set<String> CONSENT_COUNTRIES = new HashSet<>(Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it",
            "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no",
            "gb", "ch"));
    /**
     * Listeners are only ever added, and they run in the order they were added.
     */
    private static final Map<String, List<Runnable>> listeners = new HashMap<>();
    private static SharedPreferences store;
    private static String policyVersion;
    private static boolean consentRequired;

    /** onReady runs on the main looper after the current call, so later listeners hear it too. */
    public GdprManager(SharedPreferences store, Activity activity, Runnable onReady, String policyVersion) {
        GdprManager.store = store;
        GdprManager.policyVersion = policyVersion;
        // The country is read on each construction. For example "de" requires consent, and an
        // empty country requires none.
        consentRequired = CONSENT_COUNTRIES.contains(countryOf(activity));
        // Because onReady is posted rather than run here, the caller can still register listeners
        // after construction and before onReady runs.
        new Handler(Looper.getMainLooper()).post(onReady);
    }

    /** The SIM's country, else the network's, else the locale's. */
    private static String countryOf(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        for (String country : new String[]{telephony.getSimCountryIso(),
                telephony.getNetworkCountryIso(), Locale.getDefault().getCountry()}) {
            // Empty or null values are skipped, so the first source that knows a country wins.
            if (!TextUtils.isEmpty(country)) {
                return country.toLowerCase(Locale.ROOT);
            }
        }
        return "";
    }

    public static boolean isConsentRequired() {
        return consentRequired;
    }

    /** The stored answers, permission key to granted; empty before any answer. */
    public static Map<String, Boolean> getPermissions() {
        Map<String, Boolean> permissions = new HashMap<>();
        if (store != null) {
            for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
                // The policy version is stored as a string, so only the boolean answers are
                // returned.
                if (entry.getValue() instanceof Boolean) {
                    permissions.put(entry.getKey(), (Boolean) entry.getValue());
                }
            }
        }
        return permissions;
    }

    public static void setPermission(String key, boolean granted) {
        // Stamping the current version with each answer means that answering again also clears a
        // pending policy update.
        store.edit().putBoolean(key, granted).putString(POLICY_VERSION_KEY, policyVersion).apply();
        if (granted) {
            runListeners(key);
        }
    }

    public static void addPermissionListener(String key, Runnable listener) {
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public static boolean shouldShowDialog() {
        // Asks only where consent is required and nothing is stored yet; a single stored answer of
        // either value stops the dialog from showing again.
        return consentRequired && getPermissions().isEmpty();
    }

    /** Runs the listeners of each stored granted permission. */
    public static void applyPermissions() {
        for (Map.Entry<String, Boolean> permission : getPermissions().entrySet()) {
            if (permission.getValue()) {
                runListeners(permission.getKey());
            }
        }
    }

    /** The answers were given under an older policy, and its update has not been dismissed. */
    public static boolean shouldShowPolicyUpdate() {
        // If no version is stored, the default is the current one, so those answers count as
        // current. With "v1" stored and "v2" current the result is true.
        return !getPermissions().isEmpty()
                && !policyVersion.equals(store.getString(POLICY_VERSION_KEY, policyVersion));
    }

    /** Records that the current policy has been seen. */
    public static void dismissPolicyUpdate() {
        store.edit().putString(POLICY_VERSION_KEY, policyVersion).apply();
    }

    private static void runListeners(String key) {
        // The loop runs over a copy, so a listener that registers another listener for the same
        // key doesn't break it.
        for (Runnable listener : new ArrayList<>(listeners.getOrDefault(key, new ArrayList<>()))) {
            listener.run();
        }
    }
}
