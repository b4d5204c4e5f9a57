// Stand-in for Meta Audience Network's AudienceNetworkAds: no ads process exists here.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {}

    public static boolean isInAdsProcess(Context context) {
        // Always false, unlike the SDK, which checks whether this process is its ads process.
        return false;
    }
}
