/*
 * Builds and loads banner ads. createView sets up an AdView with the paid-event listener, the next
 * ad unit id, the size and an AdEventListener, and registers it in adRefreshControl. loadAd wraps
 * a load in a Completable that runs on the main thread. That Completable completes when the view's
 * listener reports Load, and fails on FailedToLoad or after 10 seconds. destroyView releases
 * AdView instances and ignores any other view.
 */
package ads

import android.content.Context
import android.view.View
import app.segments.AppSettings
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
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
    requestOptions: AdManager.RequestOptions,
    emitter: CompletableEmitter
  ) {
    // Checks the view against adRefreshControl, which createView filled when it built the view.
    if (!adRefreshControl.isExpired(adView)) {
      emitter.onError(Throwable("Unable to load ad due to adRefreshControl"))
    }

    // Both casts assume the view came from createView, which sets this view type and an
    // AdEventListener; any other view throws ClassCastException.
    val view = adView as AdView
    val listener = view.adListener as AdEventListener

    // Completes on the first load event, fails on a load failure or after 10 seconds
    val eventSubscription =
      listener.getEvents().filter {
        setOf(AdEventType.FailedToLoad, AdEventType.Load).contains(it.value)
      }
        .firstOrError()
        .timeout(10L, TimeUnit.SECONDS)
        .subscribe({ event ->
          when (event.value) {
            AdEventType.FailedToLoad -> emitter.onError(Throwable("Unable To Load Ad"))
            AdEventType.Load -> emitter.onComplete()
            else -> {}
          }
        }, { emitter.onError(it) })

    // Disposing the Completable's subscriber also disposes this event subscription, so a cancelled
    // load stops waiting for events.
    emitter.setDisposable(eventSubscription)

    // The event subscription is set up before this call, so a Load or FailedToLoad event raised by
    // this request already has a subscriber waiting.
    view.loadAd(createAdRequest(requestOptions))
  }

  override fun createView(context: Context): View {
    val view = AdView(context)
    view.setOnPaidEventListener(paidEventListener)
    view.setAdUnitId(nextAdId.get())
    view.setAdSize(adSize)
    // Registering the view here lets later loadAd calls look up its refresh state in
    // adRefreshControl.
    adRefreshControl.put(view)
    view.setAdListener(AdEventListener())

    return view
  }

  override fun destroyView(adView: View) = when (adView) {
    is AdView -> {
      adView.destroy()
    }
    else -> Unit
  }

  /**
   * subscribeOn makes the create block, including both casts and the loadAd call, run on the main
   * thread.
   */
  override fun loadAd(view: View, requestOptions: AdManager.RequestOptions) =
    Completable.create { emitter -> loadAdWithOptions(view, requestOptions, emitter) }
      .subscribeOn(AndroidSchedulers.mainThread())
}
