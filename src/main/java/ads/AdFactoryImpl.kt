package ads

import android.content.Context
import android.os.Bundle
import android.view.View
import analytics.Analytics
import app.segments.AdIdConfig
import app.segments.AppSettings
import com.google.android.gms.ads.MobileAds
import f3.e_2
import f3.f_2
import f3.j_2
import ga.b_2
import location.LocationService

internal class AdFactoryImpl(
    context: Context,
    private val locationService: LocationService,
    private val analytics: Analytics
) : AdManager.AdFactory {

    override fun createInterstitialAd(
        settings: AppSettings,
        context: Context,
        nextAdId: AdManager.AdIdSupplier
    ): AdManager.InterstitialAd {
        return InterstitialAdManager2 (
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
            paidEvents,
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
        // Only SMART depends on the screen. MEDIUM_RECTANGLE uses the fixed e_2.m.
        val adSize : e_2 = when (adSize) {
            AdManager.AdSize.SMART -> {
                // Converts pixels to dp and truncates. For example, 1080 px at density 2.625 gives
                // 411, so e_2.c receives 399 and 400.
                val dp = context.resources.displayMetrics.let {
                    (it.widthPixels / it.density).toInt()
                }
                e_2.c(dp-12, 400)
            }
            AdManager.AdSize.MEDIUM_RECTANGLE -> e_2.m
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

    override fun createAppOpenAd(
        nextAdId: AdManager.AdIdSupplier,
        settings: AppSettings
    ): AdManager.AppOpenAd {
        return InterstitialAdProvider(
            nextAdId,
            settings,
            locationService,
            paidEventListener
        )
    }

    /**
     * Has no initializer and is assigned in init from the same subject that initializeAds later
     * receives.
     */
    override val paidEvents: j9.b_2

    override val adNetwork: AdIdConfig.Ads.AdNetwork = AdIdConfig.Ads.AdNetwork.Google

    /**
     * Declared before init so it already exists when init runs. All banner, native and app-open
     * providers share this listener.
     */
    private val paidEventListener = j_2 { value ->
        onPaidEvent(value)
    }

    /**
     * Runs after the property initializers above it. paidEvents is set here before the deferred
     * initializeAds call is handed off.
     */
    init {
        val subject = b_2.L()
        paidEvents = subject.s(i9.b_2.c())
        fa.a_2.b().c { initializeAds(context, subject) }
    }

    companion object {
        /**
         * A getter, so every read returns a fresh empty list.
         */
        val keywords: List<String> get() = emptyList()

        /**
         * subject.c() is called only after every MobileAds call above has returned.
         */
        private fun initializeAds(context: Context, subject: b_2) {
            MobileAds.a(context)
            val adRequest = com.google.android.gms.ads.f_2.a_2()
                .b("PG")
                .c(keywords)
                .a()
            MobileAds.d(adRequest)

            MobileAds.b(true)
            MobileAds.c(0f)

            subject.c()
        }

        /**
         * Declared as an AdFactoryImpl extension so the companion function can reach the
         * instance's analytics.
         */
        private fun AdFactoryImpl.onPaidEvent(impressionData: f_2) {
            val params = Bundle()
            params.putLong("paid_ad_value_micros", impressionData.c())
            params.putString("paid_ad_value_currency", impressionData.a())
            params.putInt("paid_ad_value_precision_admob", impressionData.b())
            analytics.logEvent(Analytics.Event.paid_ad, params)
        }

    }

}
