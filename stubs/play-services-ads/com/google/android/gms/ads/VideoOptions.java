// Stand-in for Google Mobile Ads' VideoOptions: a plain holder (the placeholder ads have no video).
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean startMuted;
    private final boolean customControlsRequested;
    private final boolean clickToExpandRequested;

    private VideoOptions(Builder builder) {
        startMuted = builder.startMuted;
        customControlsRequested = builder.customControlsRequested;
        clickToExpandRequested = builder.clickToExpandRequested;
    }

    public static final class Builder {
        private boolean startMuted = true;
        private boolean customControlsRequested;
        private boolean clickToExpandRequested;

        public Builder setStartMuted(boolean value) {
            startMuted = value;
            return this;
        }

        public Builder setCustomControlsRequested(boolean value) {
            customControlsRequested = value;
            return this;
        }

        public Builder setClickToExpandRequested(boolean value) {
            clickToExpandRequested = value;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }
}
