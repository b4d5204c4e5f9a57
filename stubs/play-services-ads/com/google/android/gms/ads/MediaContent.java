// Stand-in for Google Mobile Ads' MediaContent: a still placeholder, no video.
package com.google.android.gms.ads;

public interface MediaContent {
    float getAspectRatio();

    boolean hasVideoContent();
}
