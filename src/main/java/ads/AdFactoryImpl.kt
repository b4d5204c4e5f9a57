/*
 * Builds Google Mobile Ads providers for app-open, native, banner and interstitial ads, and hands
 * each one the shared LocationService. Construction starts SDK setup on the io scheduler and
 * exposes its completion as adsInitialized, delivered on the main thread. Among the providers,
 * only the native loader receives that Completable. The native, banner and interstitial providers
 * share one OnPaidEventListener, which turns every paid event into a paid_ad analytics log through
 * onPaidEvent.
 */
package ads

import android.content.Context
import android.os.Bundle
import android.view.View
import analytics.Analytics
import app.segments.SegmentConfigStore.AdIdConfig
import app.segments.AppSettings
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.RequestConfiguration
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import location.LocationService

/**
 * The constructor context is used only for SDK setup in init; create methods that need a context
 * take their own.
 */
internal class AdFactoryImpl(
    context: Context,
    private val locationService: LocationService,
    private val analytics: Analytics
) : AdManager.AdFactory {

    override fun createAppOpenAd(
        settings: AppSettings,
        context: Context,
        nextAdId: AdManager.AdIdSupplier
    ): AdManager.AppOpenAd {
        return AppOpenAdProvider (
            context,
            nextAdId,
            settings,
            locationService
        )
    }

    override fun createNativeAdLoader(
        settings: AppSettings,
        context: Context,
        nextAdId: AdManager.AdIdSupplier
    ): AdManager.NativeAdSource {
        return NativeAdLoader(
            settings,
            context,
            locationService,
            nextAdId,
            adsInitialized,
            paidEventListener
        )
    }

    override fun createBannerAd(
        adSize: AdManager.AdSize,
        adRefreshControl: ExpiringSet<View>,
        nextAdId: AdManager.AdIdSupplier,
        settings: AppSettings,
        context: Context
    ): AdManager.BannerAd {
        // Only SMART depends on the screen. MEDIUM_RECTANGLE uses the fixed AdSize.MEDIUM_RECTANGLE.
        val adSize : AdSize = when (adSize) {
            AdManager.AdSize.SMART -> {
                // Converts pixels to dp and truncates. For example, 1080 px at density 2.625 gives
                // 411, so getInlineAdaptiveBannerAdSize receives 399 and 400.
                val dp = context.resources.displayMetrics.let {
                    (it.widthPixels / it.density).toInt()
                }
                // The width and a 400 dp maximum height go to the SDK, which picks the final
                // banner height within that limit.
                AdSize.getInlineAdaptiveBannerAdSize(dp-12, 400)
            }
            AdManager.AdSize.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
        }
        return BannerAdProvider(
            adSize,
            adRefreshControl,
            nextAdId,
            settings,
            locationService,
            paidEventListener
        )
    }

    override fun createInterstitialAd(
        nextAdId: AdManager.AdIdSupplier,
        settings: AppSettings
    ): AdManager.InterstitialAd {
        return InterstitialAdProvider(
            nextAdId,
            settings,
            locationService,
            paidEventListener
        )
    }

    override val adsInitialized: Completable

    override val adNetwork: AdIdConfig.AdNetwork = AdIdConfig.AdNetwork.Google

    /**
     * One instance is shared by every native, banner and interstitial provider this factory
     * creates.
     */
    private val paidEventListener = OnPaidEventListener { value ->
        onPaidEvent(value)
    }

    /**
     * Runs after the property initializers above it. adsInitialized is set here before the deferred
     * initializeAds call is handed off.
     */
    init {
        val subject = CompletableSubject.create()
        // Subscribers are notified on the main thread even though completion is signalled from an
        // io thread.
        adsInitialized = subject.observeOn(AndroidSchedulers.mainThread())
        // Returns right away; until initializeAds finishes, adsInitialized stays pending and its
        // subscribers wait.
        Schedulers.io().scheduleDirect { initializeAds(context, subject) }
    }

    companion object {
        /**
         * Computed on each read and always empty, so setTestDeviceIds registers no test devices.
         */
        val testDeviceIds: List<String> get() = emptyList()

        /**
         * subject.onComplete() is called only after every MobileAds call above has returned.
         */
        private fun initializeAds(context: Context, subject: CompletableSubject) {
            MobileAds.initialize(context)
            // Limits served ads to the PG content rating before the configuration is applied
            // SDK-wide.
            val requestConfiguration = RequestConfiguration.Builder()
                .setMaxAdContentRating("PG")
                .setTestDeviceIds(testDeviceIds)
                .build()
            MobileAds.setRequestConfiguration(requestConfiguration)

            // Muting plus zero volume makes ad audio silent by default across the SDK.
            MobileAds.setAppMuted(true)
            MobileAds.setAppVolume(0f)

            subject.onComplete()
        }

        /**
         * Declared as an AdFactoryImpl extension so the companion can read the private analytics
         * field; the paidEventListener lambda calls it with the factory as receiver.
         */
        private fun AdFactoryImpl.onPaidEvent(impressionData: AdValue) {
            val params = Bundle()
            // valueMicros is in millionths of the currency unit, so 1500 stands for 0.0015;
            // precisionType is logged as its raw Int code.
            params.putLong("paid_ad_value_micros", impressionData.valueMicros)
            params.putString("paid_ad_value_currency", impressionData.currencyCode)
            params.putInt("paid_ad_value_precision_admob", impressionData.precisionType)
            analytics.logEvent(Analytics.Event.paid_ad, params)
        }

    }

}
