// Stand-in for the Facebook SDK's FacebookSdk: the SDK is never initialised here, so asking for its
// context fails as the real SDK does before initialisation.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}

    public static Context getApplicationContext() {
        throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
    }
}
