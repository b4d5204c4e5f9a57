// Stand-in for the Facebook SDK's LoginManager: logging in needs no activity or dialog; it makes
// the local account's token current and hands a LoginResult to the registered callback on the
// main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * callbackManager is ignored: the SDK registers the callback with it and delivers the result
     * through onActivityResult, while here the callback is only stored.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = AccessToken.localAccountToken();
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) callback.onSuccess(new LoginResult(token, new HashSet<>(permissions)));
        });
    }
}
