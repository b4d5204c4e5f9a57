// Stand-in for Google Sign-In's GoogleSignIn: every sign-in gives the one local account
// (GoogleSignInAccount). The account stays signed in, for silentSignIn, until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static boolean signedIn;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The result of the sign-in intent: the local account; fails when there is no result. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Any non-null intent signs in, whatever it holds; the SDK reads the sign-in result out of
        // the intent.
        if (data == null) {
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        }
        signedIn = true;
        return Tasks.forResult(GoogleSignInAccount.LOCAL);
    }
}
