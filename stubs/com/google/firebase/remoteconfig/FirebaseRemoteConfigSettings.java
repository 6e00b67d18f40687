package com.google.firebase.remoteconfig;

/** Stand-in for Firebase Remote Config's settings: the minimum fetch interval. */
public class FirebaseRemoteConfigSettings {
    public final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds;

        /** Sets the minimum fetch interval. */
        public Builder d(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        /** Builds the settings. */
        public FirebaseRemoteConfigSettings c() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
