/*
 * Calls AudienceNetworkAds.isInAdsProcess with the given Context and discards the result.
 */
package ads

import android.content.Context
import com.facebook.ads.AudienceNetworkAds

object AudienceNetworkInitializer {
    fun initialize(context: Context) {
        AudienceNetworkAds.isInAdsProcess(context)
    }
}
