// Stand-in for the Facebook SDK's FeatureManager: no feature of the SDK is enabled here.
package com.facebook.internal;

public final class FeatureManager {
    private FeatureManager() {}

    public static boolean isEnabled(Feature feature) {
        return false;
    }

    public enum Feature {
        IapLoggingLib2
    }
}
