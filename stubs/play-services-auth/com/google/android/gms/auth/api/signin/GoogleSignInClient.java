// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in intent opens SignInHubActivity,
// which answers at once with the local account; silentSignIn gives that account while signed in
// (else fails with status 4, sign-in required); signOut always succeeds.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // The signed-in flag lives only in this process's memory, so after a restart silentSignIn
        // fails until the sign-in intent runs again.
        if (!GoogleSignIn.signedIn) {
            return Tasks.forException(new ApiException(new Status(4, "Sign in required")));
        }
        return Tasks.forResult(GoogleSignInAccount.LOCAL);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = false;
        return Tasks.forResult(null);
    }
}
