// Stand-in for the Facebook SDK's InAppPurchaseActivityLifecycleTracker (legacy purchase logging):
// nothing is logged here.
package com.facebook.appevents.iap;

public final class InAppPurchaseActivityLifecycleTracker {
    private InAppPurchaseActivityLifecycleTracker() {}

    public static void startIapLogging() {}
}
