/*
 * Builds the app's ad slots through an AdFactory and holds them for callers. Each slot gets its
 * own AdIdSupplier object, which asks adIdProvider for a specific ID whenever get() is called, so
 * no ID is fixed at construction. The two native loaders are wrapped into NativeAdCache instances
 * via AdSourcePair. Each banner gets a separate ExpiringSet instance, and adsInitialized simply
 * re-exports the factory's Completable.
 */
package ads

import android.app.Activity
import android.content.Context
import android.view.View
import app.segments.SegmentConfigStore.AdIdConfig
import app.segments.AppSettings
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The native and banner entries are lazy and each is built once, on first access. retryingSources is
 * the exception: it reads both native loaders during construction.
 */
class AdManager(
    context: Context,
    settings: AppSettings,
    adIdProvider: AdIdProvider,
    adsManagerServices: AdFactory,
) {

    /**
     * One implementation exists per ad network; each lazy property below calls one of these create
     * methods once.
     */
    interface AdFactory {
        val adNetwork: AdIdConfig.AdNetwork
        val adsInitialized: Completable

        fun createAppOpenAd(
            settings: AppSettings,
            context: Context,
            nextAdId: AdIdSupplier
        ): AppOpenAd

        fun createNativeAdLoader(
            settings: AppSettings,
            context: Context,
            nextAdId: AdIdSupplier
        ): NativeAdSource

        fun createBannerAd(
            adSize: AdSize,
            adRefreshControl: ExpiringSet<View>,
            nextAdId: AdIdSupplier,
            settings: AppSettings,
            context: Context
        ): BannerAd

        fun createInterstitialAd(nextAdId: AdIdSupplier, settings: AppSettings): InterstitialAd
    }

    enum class AdSize {
        SMART,
        MEDIUM_RECTANGLE,
    }

    data class RequestOptions(
        val keywords: List<String>? = null
    )

    /**
     * Each implementation below forwards every get() call to one adIdProvider method, with no
     * caching in between.
     */
    interface AdIdSupplier {
        fun get(): String
    }

    interface NativeAdSource {
        val nativeAds: Single<NativeAd>
    }

    interface BannerAd {
        fun createView(context: Context): View
        fun destroyView(view: View)
        fun loadAd(view: View, options: RequestOptions): Completable
    }

    /**
     * Ads are typed Any, so callers must pass show, isLoaded and load the object that create
     * returned from the same implementation.
     */
    interface InterstitialAd {
        fun create(context: Context): Any
        fun show(ad: Any, activity: Activity)
        fun isLoaded(ad: Any): Boolean
        fun load(ad: Any)
    }

    interface AppOpenAd {
        fun create(context: Context): Any
        fun show(ad: Any, activity: Activity)
    }

    class AdSourcePair(primary: NativeAdSource?, secondary: NativeAdSource?) {
        companion object {
            /**
             * Returns null for a null fetcher. In AdManager both arguments come from
             * createNativeAdLoader, whose return type is non-null, so both caches always exist
             * there.
             */
            private fun createRetryingSource(fetcher: NativeAdSource?) =
                fetcher?.let {
                    NativeAdCache(
                        CountedFetcherWrapper(it),
                        30000L,
                        93600000L
                    )
                }
        }

        val primarySource: AdCache? = createRetryingSource(primary)
        val secondarySource: AdCache? = createRetryingSource(secondary)
    }

    /**
     * The primary native slot uses the low-CPM ID and the secondary one uses the high-CPM ID.
     */
    val primaryNativeLoader by lazy {
        adsManagerServices.createNativeAdLoader(
            settings, context,
            object : AdIdSupplier {
                override fun get(): String {
                    return adIdProvider.nativeLowCpmId()
                }
            }
        )
    }

    val secondaryNativeLoader by lazy {
        adsManagerServices.createNativeAdLoader(
            settings, context,
            object : AdIdSupplier {
                override fun get(): String {
                    return adIdProvider.nativeHighCpmId()
                }
            }
        )
    }

    /**
     * Read once during construction; with AdFactoryImpl it completes on the main thread after SDK
     * setup.
     */
    val adsInitialized: Completable = adsManagerServices.adsInitialized

    /**
     * Unlike the native pair, the main smart banner uses the high-CPM ID and the secondary uses
     * the low-CPM ID. Each banner gets its own ExpiringSet: 15000L for SMART slots and 0L for
     * medium rectangles.
     */
    val smartBanner by lazy {
        adsManagerServices.createBannerAd(
            AdSize.SMART,
            ExpiringSet(15000L),
            object : AdIdSupplier {
                override fun get(): String {
                    return adIdProvider.infeedBannerHighCpmId()
                }
            },
            settings,
            context
        )
    }
    val smartBannerSecondary by lazy {
        adsManagerServices.createBannerAd(
            AdSize.SMART,
            ExpiringSet(15000L),
            object : AdIdSupplier {
                override fun get(): String {
                    return adIdProvider.infeedBannerLowCpmId()
                }
            },
            settings,
            context
        )
    }

    /**
     * Both medium rectangle slots use the fixed MEDIUM_RECTANGLE size and differ only in the ID
     * method they call.
     */
    val mediumRectangleBanner by lazy {
        adsManagerServices.createBannerAd(
            AdSize.MEDIUM_RECTANGLE,
            ExpiringSet(0L),
            object : AdIdSupplier {
                override fun get(): String {
                    return adIdProvider.bannerDetailImageId()
                }
            },
            settings,
            context
        )
    }

    val mediumRectangleSecondary by lazy {
        adsManagerServices.createBannerAd(
            AdSize.MEDIUM_RECTANGLE,
            ExpiringSet(0L),
            object : AdIdSupplier {
                override fun get(): String {
                    return adIdProvider.bannerDetailInnerId()
                }
            },
            settings,
            context
        )
    }

    /**
     * Takes no context from AdManager; the provider's create method receives one later.
     */
    val interstitialAd by lazy {
        adsManagerServices.createInterstitialAd(
            object : AdIdSupplier {
                override fun get(): String {
                    return adIdProvider.interstitialDetailId()
                }
            },
            settings
        )
    }

    val appOpenAd by lazy {
        adsManagerServices.createAppOpenAd(
            settings, context,
            object : AdIdSupplier {
                override fun get(): String {
                    return adIdProvider.appOpenId()
                }
            }
        )
    }

    /**
     * Must stay below the two native loader properties, because lazy delegates are created in
     * declaration order and reading one before its delegate exists throws. Building AdManager
     * therefore calls createNativeAdLoader twice right away.
     */
    val retryingSources = AdSourcePair(
        primaryNativeLoader,
        secondaryNativeLoader
    )
}
