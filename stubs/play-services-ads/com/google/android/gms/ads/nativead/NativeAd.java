// Stand-in for Google Mobile Ads' NativeAd: one placeholder ad whose headline is "Ad: <unitId>",
// with a plain body, call to action, advertiser, a grey icon and a still 16:9 media; no price,
// store or rating. NativeAdView.setNativeAd reports its impression and clicks.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;

public class NativeAd {
    private final String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean destroyed;

    /** Made by the stand-in's AdLoader; the listener gets the impression and clicks. */
    public NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    /**
     * Fixed text built from the unit id, where the SDK returns the served ad's own assets.
     */
    public String getHeadline() {
        return "Ad: " + adUnitId;
    }

    public String getBody() {
        return "Placeholder ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Local ads";
    }

    public String getStore() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.GRAY);
            }
        };
    }

    public MediaContent getMediaContent() {
        return new MediaContent() {
            @Override
            public float getAspectRatio() {
                return 16f / 9f;
            }

            @Override
            public boolean hasVideoContent() {
                return false;
            }
        };
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }

    void recordImpression(AdValue value) {
        if (destroyed) return;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(value);
    }

    void recordClick() {
        if (adListener != null) adListener.onAdClicked();
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
