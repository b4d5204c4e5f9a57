// Stand-in for Google Mobile Ads' InterstitialAd: load hands a placeholder ad to the callback on the
// main looper; show opens it as a full-screen dialog "Ad: <unitId>" (see FullScreenPlaceholder), once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenPlaceholder;
import com.google.android.gms.ads.OnPaidEventListener;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;
    private OnPaidEventListener onPaidEventListener;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        // Never fails and ignores the request; the SDK may call onAdFailedToLoad instead of
        // handing over an ad.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void show(Activity activity) {
        shown |= FullScreenPlaceholder.show(activity, adUnitId, shown, fullScreenContentCallback, onPaidEventListener);
    }
}
