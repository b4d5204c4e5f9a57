/*
 * Loads and shows app-open ads through a CachedAd holder that the caller keeps. create returns an
 * empty holder, and show displays the holder's ad when it is loaded, not showing and at most an
 * hour old; otherwise show starts a load into the holder. After dismissal, the full-screen
 * callback clears the holder and loads the next ad, so a later show finds it ready.
 */
package ads

import android.app.Activity
import android.content.Context
import app.segments.AppSettings
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import location.LocationService
import java.util.Date

class AppOpenAdProvider(
    private val context: Context,
    private val nextAdId: AdManager.AdIdSupplier,
    settings: AppSettings,
    locationService: LocationService
) : AdRequestBuilder(settings, locationService), AdManager.AppOpenAd {

    /**
     * Returns an empty holder without sending a request, so the first show call on it finds no ad
     * and starts the load instead.
     */
    override fun create(context: Context): Any = CachedAd()

    override fun show(ad: Any, activity: Activity) {
        val cachedAd = ad as CachedAd
        val adObject = cachedAd.getAd()

        // A missing, already showing or expired ad is never shown. Each of these cases starts a
        // fresh load into the same holder, so this call displays nothing.
        if (adObject != null && !cachedAd.isShowing() && !cachedAd.isExpired()) {
            adObject.setFullScreenContentCallback(FullScreenCallback(ad))
            adObject.show(activity)
        } else {
            loadAd(ad)
        }
    }

    fun loadAd(ad: Any) {
        val cachedAd = ad as CachedAd
        // Each load asks nextAdId for the unit id and reports to the holder's own callback, so the
        // loaded ad lands in the holder passed here.
        AppOpenAd.load(context, nextAdId.get(), createAdRequest(null), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, cachedAd.getLoadCallback())
    }

    class CachedAd {
        private var ad: AppOpenAd? = null
        private var loadTime: Long = 0L
        private var showing: Boolean = false
        /**
         * Lazy, so every load into this holder reuses one callback instance.
         */
        private val loadCallback = lazy { LoadCallback(this) }

        class LoadCallback(private val cachedAd: CachedAd) : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                cachedAd.setAd(ad)
                cachedAd.setLoadTime(Date().time)
            }
            /**
             * A failed load leaves the holder as it was; nothing is retried until show runs again.
             */
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            }
        }

        fun getAd() = ad
        fun setAd(ad: AppOpenAd?) {
            this.ad = ad
        }
        fun setLoadTime(time: Long) {
            loadTime = time
        }
        // An ad loaded more than an hour ago is no longer shown.
        fun isExpired() = (Date().time - loadTime) > (1000 * 60 * 60)
        fun isShowing() = showing
        fun setShowing(showing: Boolean) {
            this.showing = showing
        }
        fun getLoadCallback(): AppOpenAd.AppOpenAdLoadCallback = loadCallback.value
    }

    private inner class FullScreenCallback(private val ad: Any) : FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
            (ad as CachedAd).setShowing(true)
        }

        /**
         * A failed show leaves the ad in place and showing false, so the next show tries the same
         * ad again.
         */
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        }

        override fun onAdDismissedFullScreenContent() {
            (ad as CachedAd).setAd(null)
            ad.setShowing(false)

            // The ad and the showing flag are cleared first, so show cannot reuse the old ad while
            // the next one loads.
            loadAd(ad)
        }
    }
}
