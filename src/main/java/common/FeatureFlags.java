/*
 * Reads a boolean flag from the shared Firebase Remote Config instance, so every caller sees the
 * same activated values.
 */
package common;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class FeatureFlags {
    /** The remote config value of the key: its default until a fetched value is activated. */
    public static boolean isEnabled(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }
}
