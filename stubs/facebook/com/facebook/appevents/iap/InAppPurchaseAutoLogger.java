// Stand-in for the Facebook SDK's InAppPurchaseAutoLogger (purchase logging with Play Billing 2+):
// nothing is logged here.
package com.facebook.appevents.iap;

import android.content.Context;

public final class InAppPurchaseAutoLogger {
    private InAppPurchaseAutoLogger() {}

    public static void startIapLogging(Context context) {}
}
