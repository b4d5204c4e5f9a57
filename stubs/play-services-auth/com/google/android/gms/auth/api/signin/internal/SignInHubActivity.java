// Stand-in for Google Sign-In's SignInHubActivity: finishes at once with RESULT_OK and the local
// account's email, which GoogleSignIn.getSignedInAccountFromIntent turns into the account.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("email", "google.user@example.local"));
        finish();
    }
}
