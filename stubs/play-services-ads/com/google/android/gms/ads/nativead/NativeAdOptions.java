// Stand-in for Google Mobile Ads' NativeAdOptions: a plain holder of the options set.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    public static final int NATIVE_MEDIA_ASPECT_RATIO_ANY = 1;

    private final int mediaAspectRatio;
    private final boolean returnUrlsForImageAssets;
    private final VideoOptions videoOptions;

    private NativeAdOptions(Builder builder) {
        mediaAspectRatio = builder.mediaAspectRatio;
        returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
        videoOptions = builder.videoOptions;
    }

    public static final class Builder {
        private int mediaAspectRatio;
        private boolean returnUrlsForImageAssets;
        private VideoOptions videoOptions;

        public Builder setMediaAspectRatio(int ratio) {
            mediaAspectRatio = ratio;
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean value) {
            returnUrlsForImageAssets = value;
            return this;
        }

        public Builder setVideoOptions(VideoOptions options) {
            videoOptions = options;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
