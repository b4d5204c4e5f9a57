// Stand-in for Google Sign-In's GoogleSignInOptions: a plain holder of what is requested.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    private final boolean email;
    private final boolean profile;
    private final String serverClientId;

    private GoogleSignInOptions(Builder builder) {
        email = builder.email;
        profile = builder.profile;
        serverClientId = builder.serverClientId;
    }

    public static final class Builder {
        private boolean email;
        private boolean profile;
        private String serverClientId;

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        /**
         * This stub keeps any id, even an empty one or a second, different one, while Google
         * Sign-In throws on either.
         */
        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
