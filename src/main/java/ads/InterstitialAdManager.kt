/*
 * Loads and shows a single cached interstitial, gating loads by a frequency from remote config and
 * by the last presentation time persisted in AppSettings. requestLoad defers to
 * adsManager.adsInitialized; loadInterstitial then creates the ad once a segment exists and loads
 * it only when the frequency allows. show presents the ad only if it is loaded and its load began
 * within 30 minutes, records the presentation time, and otherwise requests a new load.
 */
package ads

import android.app.Activity
import android.content.Context
import android.util.Log
import app.segments.AppSettings
import java.util.Date
import kotlin.math.abs

class InterstitialAdManager(
    private val context: Context,
    private val adsManager: AdManager,
    private val settings: AppSettings,
    private val adsConfiguration: RemoteConfigRepository
) {
    /**
     * Despite its name, this holds the time the last load was started; it throttles loads to one
     * per 4 minutes and expires loaded ads after 30 minutes.
     */
    private var lastShownTime = 0L
    private var cachedAd: Any? = null

    private fun scheduleLoad() {
        // The load runs from the callback passed to adsInitialized.subscribe, not directly.
        adsManager.adsInitialized.subscribe {
            loadInterstitial()
        }
    }

    fun requestLoad() {
        scheduleLoad()
    }

    private fun loadInterstitial() {
        if (cachedAd == null) {
            if (settings.segment == null) {
                return
            }
            cachedAd = adsManager.interstitialAd.create(context)
        }

        if(cachedAd == null)
            return

        val now = Date().time
        // Falls back to 3 hours when no configuration has been published yet.
        val frequency = adsConfiguration.config.value?.interstitialFrequencyMs ?: 3 * 60 * 60 * 1000L

        if(settings.lastInterstitialPresentationTime == 0L) {
            // First run: the first interstitial is allowed six hours from now
            settings.lastInterstitialPresentationTime = now - frequency + 6 * 60 * 60 * 1000L
            return
        }

        val diff = now - settings.lastInterstitialPresentationTime

        // A diff below minus three days means the stored time lies far in the future, for example
        // after a clock change, so loading is allowed anyway instead of waiting.
        if(diff > frequency || diff < -3 * 24 * 60 * 60 * 1000L) {
            Log.v(TAG, "Loading interstitial")

            // A new load starts only if the previous one began more than 4 minutes ago or the ad
            // still isn't loaded.
            if (lastShownTime + 4 * 60 * 1000L < now || !adsManager.interstitialAd.isLoaded(cachedAd!!)) {
                lastShownTime = now
                adsManager.interstitialAd.load(cachedAd!!)
            }
            else {
                Log.v(TAG, "Throttling load")
            }
        }
        else {
            Log.d(TAG, "Interstitial not allowed ${(frequency - diff)}")
        }
    }

    fun show(activity: Activity) {
        // Only an interstitial whose load was started within the last 30min is shown
        val ad = cachedAd
        val isExpired = abs(Date().time - lastShownTime) > 30 * 60 * 1000L

        if(ad != null && adsManager.interstitialAd.isLoaded(ad) && !isExpired) {
            adsManager.interstitialAd.show(ad, activity)
            settings.lastInterstitialPresentationTime = Date().time
        }
        else {
            requestLoad()
        }
    }

    companion object {
        private const val TAG = "SingletonInterstitialAd"
    }
}
