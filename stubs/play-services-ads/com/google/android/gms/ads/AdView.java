// Stand-in for Google Mobile Ads' AdView (banner): each load shows one placeholder, a TextView
// "Ad: <unitId>", then calls onAdLoaded, onAdImpression and the paid-event listener on the main
// looper. A click on the placeholder calls onAdClicked.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /**
     * Ignores the request and checks nothing. A missing size gives a wrap-content placeholder and
     * a missing unit id shows "Ad: null", whereas the SDK expects the size and unit id set before
     * loading. The load never fails, and onAdImpression and a zero-value paid event fire right
     * away, on screen or not.
     */
    public void loadAd(AdRequest request) {
        main.post(this::showPlaceholder);
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    private void showPlaceholder() {
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setText("Ad: " + adUnitId);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        text.setBackgroundColor(Color.LTGRAY);
        text.setOnClickListener(v -> {
            if (adListener != null) adListener.onAdClicked();
        });
        int height = adSize == null ? LayoutParams.WRAP_CONTENT : (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(), getResources().getDisplayMetrics());
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        if (adListener != null) {
            adListener.onAdLoaded();
            adListener.onAdImpression();
        }
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.placeholder());
    }
}
