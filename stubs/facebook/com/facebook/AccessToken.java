// Stand-in for the Facebook SDK's AccessToken: the one local account's token (user id "1000001",
// token "local-facebook-token", which the local server accepts). It is current once
// LoginManager has logged in.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public final class AccessToken {
    static final AccessToken LOCAL = new AccessToken("local-facebook-token", "1000001");
    private static AccessToken current;

    private final String token;
    private final String userId;

    private AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** Made by the stand-in's LoginManager: the local account's token. */
    public static AccessToken localAccountToken() {
        return LOCAL;
    }

    public static boolean isCurrentAccessTokenActive() {
        return current != null && !current.isExpired();
    }

    /** Calls back on the main looper with the current token, or fails when nobody is logged in. */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        // Posts the current token back unchanged; the SDK asks the server for a fresh one.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (current != null) {
                callback.OnTokenRefreshed(current);
            } else {
                callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        // Always false here; the SDK compares the token's expiry date with the current time.
        return false;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
