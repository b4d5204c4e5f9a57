package ads

import android.content.Context
import app.segments.AppSettings
import com.google.android.gms.ads.LoadAdError
import f3.AdListener
import f3.AdLoader
import f3.OnPaidEventListener
import f3.VideoOptions
import j9.Completable
import j9.Single
import j9.SingleEmitter
import location.LocationService
import u3.NativeAdOptions
import ads.NativeAd as GmsNativeAd

/**
 * Loads one native ad per subscription, using the next ad id and the request built by
 * AdRequestBuilder.
 */
internal class NativeAdLoader(
    settings: AppSettings,
    private val context: Context,
    locationService: LocationService,
    private val nextAdId: AdManager.AdIdSupplier,
    private val ready: Completable,
    private val paidEventListener: OnPaidEventListener,
) : AdRequestBuilder(settings, locationService), AdManager.NativeAdSource {

    /**
     * Each read builds a new Single, so every subscriber starts its own load.
     */
    override val nativeAds: Single<NativeAd>
        get() = loadAd()
            .map { NativeAdGms(it) }

    /**
     * The load is created only after ready completes. An error from ready fails the Single without
     * loading.
     */
    private fun loadAd() =
        ready
            .andThen(loadAdInternal())

    /**
     * Single.create defers startLoad until subscription.
     */
    private fun loadAdInternal() = Single.create<GmsNativeAd> { startLoad(it) }

    // Define a function to start loading the ad
    private fun startLoad(emitter: SingleEmitter<GmsNativeAd>) {
        // Define a variable cancelled to indicate whether the ad load is cancelled
        var cancelled = false
        // Create the native ad options using the NativeAdOptions.Builder
        val nativeAdOptions = NativeAdOptions.Builder()
            .c(1)
            .f(false)
            .setVideoOptions(
                VideoOptions.Builder()
                    .d(true)
                    .c(false)
                    .b(false)
                    .build()
            )
            // Build the native ad options
            .build()

        // Build the ad loader using the AdLoader.Builder
        AdLoader.Builder(context, nextAdId.get())
            // Destroy the ad if the load was cancelled, otherwise emit it
            .forNativeAd { ad ->
                if (cancelled) {
                    ad.a()
                } else {
                    // The paid listener is attached only to ads that are emitted.
                    ad.setOnPaidEventListener(paidEventListener)
                    emitter.onSuccess(ad)
                }
            }
            // Add an AdListener to listen for ad load errors
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: LoadAdError) {
                    if (!cancelled) {
                        // Failures after disposal are dropped instead of emitted.
                        emitter.onError(Throwable("Error loading ads: Error $errorCode"))
                    }
                }
            })
            // Set the native ad options
            .withNativeAdOptions(nativeAdOptions)
            // Build the ad loader
            .build()
            // Start loading the ad
            .loadAd(createAdRequest())

        // Set the cancellation action to update the cancelled variable
        emitter.setCancellable { cancelled = true }
    }
}
