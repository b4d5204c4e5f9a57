// Stand-in for Google Mobile Ads' AdSize: width and height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The placeholder banner takes the full width and a fixed 50 dp, at most maxHeight. */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new AdSize(width, Math.min(50, maxHeight));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
