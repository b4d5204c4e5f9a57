/*
 * Wires the app's objects by hand: each provide method takes its dependencies as parameters and
 * passes them on to a constructor or factory call. The caller therefore decides the build order,
 * starting with context and settings, then the database, request queue and Joomla API, and finally
 * the ad classes that depend on them.
 */
package adfilter

import ads.AdDisplayController
import ads.AdManager
import ads.ConfigApi
import ads.InterstitialAdManager
import ads.RemoteConfigRepository
import ads.AdIdProvider
import android.app.Application
import android.content.Context
import app.joomla.JoomlaApi
import app.segments.AccountNameProvider
import app.segments.AppSettings
import app.segments.SegmentConfigStore
import auth.AuthApiClient
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import sk.fennorix.location.AdUtils
import sk.fennorix.location.CountryConfigs
import sk.fennorix.dzo.database.AppDatabase

/**
 * Plain factory. Each provide method builds a new object per call, except provideAppContext and
 * provideConfigApi, so any sharing is up to the caller.
 */
class AppModule(app: Application) {
    /**
     * Set from the constructor argument in init and read only by provideAppContext.
     */
    private val app: Application

    fun provideAdIdProvider(segmentConfigurationManager: SegmentConfigStore, adFactory: AdManager.AdFactory): AdIdProvider {
        // Only the factory's adNetwork goes to AdIdProvider, not the factory itself.
        return AdIdProvider(segmentConfigurationManager, adFactory.adNetwork)
    }

    fun provideConfiguration(context: Context, configApi: ConfigApi): RemoteConfigRepository {
        return RemoteConfigRepository(context, configApi)
    }

    fun provideAdsManager(context: Context, settings: AppSettings, adIdProvider: AdIdProvider, adFactory: AdManager.AdFactory): AdManager {
        return AdManager(context, settings, adIdProvider, adFactory)
    }

    fun provideAdsRepository(context: Context, joomlaApi: JoomlaApi, settings: AppSettings, database: AppDatabase): FilterRepository {
        // The parameters arrive in a different order from the AdsRepository constructor, where the
        // database comes second.
        return AdsRepository(context, database, joomlaApi, settings)
    }

    fun provideAppContext(): Context {
        // Returns the application context, which is not tied to any activity.
        return app.applicationContext
    }

    fun provideDatabase(context: Context): AppDatabase {
        // Every call opens the database through AppDatabase.create under the same name.
        return AppDatabase.create(context, "dzo-database")
    }

    fun provideJoomlaApi(context: Context, queue: RequestQueue, settings: AppSettings, segmentConfigurationManager: SegmentConfigStore, loggedInUserProvider: AccountNameProvider): JoomlaApi {
        return JoomlaApi(context, queue, settings, segmentConfigurationManager, loggedInUserProvider)
    }

    fun provideAuthApiClient(joomlaApi: JoomlaApi): AuthApiClient {
        return AuthApiClient(joomlaApi)
    }

    fun provideLoggedInUserProvider(settings: AppSettings): AccountNameProvider {
        return AccountNameProviderImpl(settings)
    }

    fun provideSegmentConfigurationManager(settings: AppSettings): SegmentConfigStore {
        return SegmentConfigStore(settings, CountryConfigs.instance)
    }

    fun provideSettings(context: Context): AppSettings {
        return AppSettings(context)
    }

    fun provideAdsController(context: Context, adsManager: AdManager, settings: AppSettings, adsConfiguration: RemoteConfigRepository): AdDisplayController {
        // AdDisplayController takes the remote configuration before the settings, while
        // InterstitialAdManager below takes them the other way round.
        return AdDisplayController(context, adsManager, adsConfiguration, settings)
    }

    fun provideAdsLoader(context: Context, adsManager: AdManager, settings: AppSettings, adsConfiguration: RemoteConfigRepository): InterstitialAdManager {
        return InterstitialAdManager(context, adsManager, settings, adsConfiguration)
    }

    fun provideRequestQueue(context: Context): RequestQueue {
        // HurlStack gets no URL rewriter and the socket factory from the first element of the
        // returned pair. When that pair is null, HurlStack keeps its default SSL handling.
        return Volley.newRequestQueue(context,
            HurlStack(null, AdUtils.createSslSocketFactory(context)?.first))
    }

    fun provideConfigApi(joomlaApi: JoomlaApi): ConfigApi {
        // JoomlaApi also serves as the ConfigApi, so the same instance is returned and no new
        // object is built.
        return joomlaApi
    }

    init {
        // Stores the Application passed to the constructor.
        this.app = app
    }
}
