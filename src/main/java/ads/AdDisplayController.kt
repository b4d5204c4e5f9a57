package ads

import android.app.Activity
import android.content.Context
import app.segments.AppSettings
import java.util.Date

/**
 * Listens to [AdManager.adsInitialized] to load the app-open ad.
 * Displays the loaded ad from [showIfEligible] if eligible.
 */
class AdDisplayController(
  context: Context,
  private val adsManager: AdManager,
  private val adsConfiguration: RemoteConfigRepository,
  private val settings: AppSettings
) {

  private var loadedAd: Any? = null

  init {
    adsManager.adsInitialized
      .subscribe {
        // Runs once the ads SDK is initialized: loadedAd gets a new holder.
        loadedAd = adsManager.appOpenAd.create(context)
      }
  }

  fun showIfEligible(activity: Activity) {
    val ad = loadedAd ?: return
    val now = Date().time

    // A null config skips showing.
    val config = adsConfiguration.config.value ?: return

    if (!config.appOpenAdsEnabled) return

    if (settings.lastAppOpenAdPresentationTime == 0L) {
      // if first presentation, don't present
      settings.lastAppOpenAdPresentationTime = now
    } else {
      // The stored time is not updated here, so every later eligible call shows the ad.
      adsManager.appOpenAd.show(ad, activity)
    }
  }
}
