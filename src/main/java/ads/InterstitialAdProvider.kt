/*
 * Loads and shows interstitial ads through opaque Any handles. create returns an
 * InterstitialAdHolder, load starts a request that reports to that holder's callback, isLoaded
 * says whether the callback has stored an ad, and show displays it. Show has no effect until a
 * load has finished successfully, and load failures are only logged through one shared listener.
 */
package ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import app.segments.AppSettings
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import location.LocationService

@SuppressLint("CheckResult")
class InterstitialAdProvider(
  private val nextAdId: AdManager.AdIdSupplier,
  settings: AppSettings,
  locationService: LocationService,
  private val paidEventListener: OnPaidEventListener
) : AdRequestBuilder(settings, locationService), AdManager.InterstitialAd {

  /**
   * The ad stays null until the load callback delivers one, so isLoaded reports false until then.
   */
  inner class InterstitialAdHolder(val context: Context) {

    var ad: InterstitialAd? = null

    val loadCallback = object : InterstitialAdLoadCallback() {
      override fun onAdFailedToLoad(adError: LoadAdError) {
        // Failures go to the shared eventListener, whose events are only logged.
        eventListener.onAdFailedToLoad(adError)
      }

      override fun onAdLoaded(interstitialAd: InterstitialAd) {
        ad = interstitialAd
        // The paid-event listener can only be attached once the ad object exists, so it is set
        // here rather than in create.
        interstitialAd.setOnPaidEventListener(paidEventListener)
      }
    }
  }

  /**
   * This must be declared before the init block below, because property initializers and init
   * blocks run in source order and init subscribes to this listener.
   */
  private val eventListener = AdEventListener()

  init {
    eventListener.getEvents().subscribe {
      Log.v("Interstitial AD", "Event $it")
    }
  }

  override fun create(context: Context): Any = InterstitialAdHolder(context)

  /**
   * Any handle that is not an InterstitialAdHolder throws ClassCastException, and a holder whose
   * ad has not loaded does nothing.
   */
  override fun show(ad: Any, activity: Activity) {
    (ad as InterstitialAdHolder).ad?.show(activity)
  }

  override fun isLoaded(ad: Any) = (ad as InterstitialAdHolder).ad != null

  override fun load(ad: Any) {
    ad as InterstitialAdHolder
    // Every load takes a fresh ad unit id from nextAdId and passes no RequestOptions, and the
    // result arrives later through the holder's callback.
    InterstitialAd.load(ad.context, nextAdId.get(), createAdRequest(null), ad.loadCallback)
  }
}
