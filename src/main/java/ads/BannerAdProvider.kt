package ads

import android.content.Context
import android.view.View
import app.segments.AppSettings
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.OnPaidEventListener
import location.LocationService
import java.util.concurrent.TimeUnit

class BannerAdProvider(
  private val adSize: AdSize,
  private val adRefreshControl: ExpiringSet<View>,
  private val nextAdId: AdManager.AdIdSupplier,
  settings: AppSettings,
  locationService: LocationService,
  private val paidEventListener: OnPaidEventListener
) : AdRequestBuilder(settings, locationService), AdManager.BannerAd {

  private fun loadAdWithOptions(
    adView: View,
    requestOptions: AdManager.AdRequestOptions,
    emitter: j9.c_2
  ) {
    if (!adRefreshControl.isExpired(adView)) {
      emitter.b(Throwable("Unable to load ad due to adRefreshControl"))
    }

    // Both casts assume the view came from createView, which sets this view type and an
    // AdListenerGMS; any other view throws ClassCastException.
    val view = adView as f3.g_2
    val listener = view.adListener as AdListenerGMS

    // Completes on the first load event, fails on a load failure or after 10 seconds
    val eventSubscription =
      listener.events.p {
        // Only load outcomes pass this filter; other listener events are ignored.
        setOf(AdEventType.FailedToLoad, AdEventType.Load).contains(it.value)
      }
        .q()
        .K(10L, TimeUnit.SECONDS)
        .H({ event ->
          when (event.value) {
            AdEventType.FailedToLoad -> emitter.b(Throwable("Unable To Load Ad"))
            AdEventType.Load -> emitter.c()
          }
        }, { emitter.b(it) })

    // The subscription exists before the request goes out below, so a load outcome that arrives
    // quickly still reaches it.
    emitter.e(eventSubscription)

    view.b(createAdRequest(requestOptions))
  }

  override fun createView(context: Context): View {
    val view = f3.g_2(context)
    view.setOnPaidEventListener(paidEventListener)
    view.setAdUnitId(nextAdId.get())
    view.setAdSize(adSize)
    // Registers the view with adRefreshControl, which loadAdWithOptions checks before each load.
    adRefreshControl.put(view)
    view.setAdListener(AdListenerGMS())

    return view
  }

  /**
   * Views of any other type are left untouched.
   */
  override fun destroyView(adView: View) = when (adView) {
    is f3.g_2 -> {
      adView.a()
    }
    else -> Unit
  }

  override fun loadAd(view: View, requestOptions: AdManager.AdRequestOptions) =
    j9.b_2.k { emitter -> loadAdWithOptions(view, requestOptions, emitter) }
      .D(i9.b_2.c())
}
