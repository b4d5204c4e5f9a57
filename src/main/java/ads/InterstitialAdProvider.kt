package ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import app.segments.AppSettings
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import location.LocationService

@SuppressLint("CheckResult")
class InterstitialAdProvider(
  private val nextAdId: AdManager.AdIdSupplier,
  settings: AppSettings,
  locationService: LocationService,
  private val paidEventListener: OnPaidEventListener
) : AdRequestBuilder(settings, locationService), AdManager.AppOpenAd {

  /**
   * The ad stays null until the load callback delivers one, so isReady reports false until then.
   */
  inner class InterstitialAdHolder(val context: Context) {

    var ad: q3.a_2? = null

    val loadCallback = object : q3.b_2() {
      override fun a(adError: LoadAdError) {
        // Failures go to the shared adHolder, whose events are only logged.
        adHolder.onAdFailedToLoad(adError)
      }

      override fun b(interstitialAd: q3.a_2) {
        ad = interstitialAd
        // Each delivered ad gets the paid-event listener.
        interstitialAd.e(paidEventListener)
      }
    }
  }

  private val adHolder = AdListenerGMS()

  init {
    adHolder.events.F {
      Log.v("Interstitial AD", "Event $it")
    }
  }

  /**
   * No request is sent here; the holder only gains an ad once a request made with its loadCallback
   * succeeds.
   */
  override fun load(context: Context): Any = InterstitialAdHolder(context)

  override fun show(ad: Any, activity: Activity) {
    (ad as InterstitialAdHolder).ad?.f(activity)
  }

  override fun isReady(ad: Any) = (ad as InterstitialAdHolder).ad != null

  override fun destroy(ad: Any) {
    ad as InterstitialAdHolder
    q3.a_2.b(ad.context, nextAdId.get(), createAdRequest(null), ad.loadCallback)
  }
}
