package com.google.android.gms.auth.api.identity;

/** Stand-in for a Google sign-in request: the ID token options that it asks with. */
public class BeginSignInRequest {
    final GoogleIdTokenRequestOptions options;

    private BeginSignInRequest(GoogleIdTokenRequestOptions options) {
        this.options = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private GoogleIdTokenRequestOptions options = GoogleIdTokenRequestOptions.builder().build();

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            this.options = options;
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest(options);
        }
    }

    public static class GoogleIdTokenRequestOptions {
        final boolean supported;
        final String serverClientId;

        private GoogleIdTokenRequestOptions(Builder builder) {
            supported = builder.supported;
            serverClientId = builder.serverClientId;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private boolean supported;
            private String serverClientId;

            /** Whether ID tokens are asked for. */
            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            /** The server client ID that the token is issued to. */
            public Builder setServerClientId(String serverClientId) {
                this.serverClientId = serverClientId;
                return this;
            }

            /**
             * Whether only accounts that signed in to this app before are offered; the account
             * picker here offers every account either way.
             */
            public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return new GoogleIdTokenRequestOptions(this);
            }
        }
    }
}
