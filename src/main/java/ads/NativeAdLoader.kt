package ads

import android.content.Context
import app.segments.AppSettings
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import location.LocationService
import com.google.android.gms.ads.nativead.NativeAd as GmsNativeAd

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
            .map { NativeAdRenderer(it) }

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
            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY)
            .setReturnUrlsForImageAssets(false)
            .setVideoOptions(
                VideoOptions.Builder()
                    .setStartMuted(true)
                    .setCustomControlsRequested(false)
                    .setClickToExpandRequested(false)
                    .build()
            )
            // Build the native ad options
            .build()

        // Build the ad loader using the AdLoader.Builder
        AdLoader.Builder(context, nextAdId.get())
            // Destroy the ad if the load was cancelled, otherwise emit it
            .forNativeAd { ad ->
                if (cancelled) {
                    ad.destroy()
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
