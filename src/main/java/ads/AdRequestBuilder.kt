/*
 * Gives subclasses one way to build Google ad requests. Each request carries an AdMob extras
 * bundle, which holds npa=1 only when personalized ads are disabled, plus any keywords from
 * RequestOptions.
 */
package ads

import android.os.Bundle
import app.segments.AppSettings
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import location.LocationService

abstract class AdRequestBuilder(
    private val settings: AppSettings,
    private val locationService: LocationService,
) {

    private fun buildExtras() : Bundle {
        val bundle = Bundle()
        val useNpaRequest = !settings.isPersonalizedAdsEnabled
        if (useNpaRequest) {
            bundle.putString("npa", "1")
        }
        return bundle
    }

    protected fun createAdRequest(options: AdManager.RequestOptions? = null): AdRequest {
        val builder =  AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, buildExtras())

        // Null options or null keywords add nothing; each listed keyword is added as given.
        options?.keywords?.forEach {
            builder.addKeyword(it)
        }


        return builder.build()
    }
}
