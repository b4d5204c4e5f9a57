// Stand-in for Google Sign-In's GoogleSignInAccount: the one local account, whose id token the
// local server accepts.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    static final GoogleSignInAccount LOCAL = new GoogleSignInAccount(
            "google.user@example.local", "Google User", "local-google-id-token");

    private final String email;
    private final String displayName;
    private final String idToken;

    private GoogleSignInAccount(String email, String displayName, String idToken) {
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    /**
     * Never expires here, unlike the SDK, which checks the account's expiry time.
     */
    public boolean isExpired() {
        return false;
    }
}
