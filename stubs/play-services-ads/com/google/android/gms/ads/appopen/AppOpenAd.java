// Stand-in for Google Mobile Ads' AppOpenAd: load hands a placeholder ad to the callback on the main
// looper; show opens it as a full-screen dialog "Ad: <unitId>" (see FullScreenPlaceholder), once.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenPlaceholder;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    public static final int APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2;

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        // Never fails and ignores the request and the orientation; the SDK may call
        // onAdFailedToLoad instead.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new AppOpenAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        // No paid-event listener is passed, so no paid event is ever reported for an app-open ad
        // here.
        shown |= FullScreenPlaceholder.show(activity, adUnitId, shown, fullScreenContentCallback, null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
