// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms:play-services-ads): keeps the
// settings; there is no SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;
    private static boolean appMuted;
    private static float appVolume = 1f;

    private MobileAds() {}

    public static void initialize(Context context) {}

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }
}
