/*
 * Builds the app's services on Google Mobile Services: each create method returns a new instance
 * of a concrete class behind the interface the caller needs, with nothing cached. The map layout
 * provider is the exception, since it is built once in init and handed out by its getter.
 * Construction also initialises Places and logs how long that call took.
 */
package adfilter

import analytics.Analytics
import analytics.AnalyticsImpl
import ads.AdFactoryImpl
import ads.AdManager
import android.app.Application
import android.content.Context
import android.util.Log
import app.auth.GoogleSignInProvider
import app.map.MapFragmentProvider
import app.map.MapProvider
import app.ratedialog.PlayReviewService
import app.ratedialog.ReviewRequester
import location.LocationService
import signin.SignInProvider
import ixridex.BroadcastTokenProvider
import ixridex.FirebaseTokenSource
import ixridex.TokenProvider
import sk.fennorix.dzo.data.MapLayoutProvider
import sk.fennorix.location.AutocompleteHandler
import sk.fennorix.location.LocationProvider
import sk.fennorix.location.PlacesAutocompleteManager
import sk.fennorix.location.PlacesInitializer
import sk.fennorix.dzo.push_cloud_api.PushIdProvider
import java.util.Date

/**
 * Holds the application only to pass it to initPlaces during construction.
 */
class ServicesModule(private val app : Application) {
    // Provides the GMS implementations of the app's services.
    private val mapLayoutProvider : MapLayoutProvider

    init {
        mapLayoutProvider = MapLayoutProvider(MapLayoutProvider.MapType.GMS)
        // The difference of two Date timestamps gives the elapsed milliseconds of initPlaces
        // alone.
        val start = Date().time
        PlacesInitializer.instance.initPlaces(app)
        val elapsed = Date().time - start
        Log.i("MobileServices", " elapsed ${elapsed}ms.")
    }

    fun getMapLayoutProvider(): MapLayoutProvider {
        return mapLayoutProvider
    }

    fun createAdFactory(context: Context, locationService : LocationService, analytics: Analytics) : AdManager.AdFactory {
        return AdFactoryImpl(context, locationService, analytics)
    }

    fun createAnalytics(context: Context) : Analytics {
        return AnalyticsImpl(context)
    }

    fun createSignInProvider(context: Context) : SignInProvider {
        return GoogleSignInProvider(context)
    }

    fun createLocationService(context: Context) : LocationService {
        return LocationProvider(context)
    }

    fun createAutocompleteHandler() : AutocompleteHandler {
        return PlacesAutocompleteManager()
    }

    fun createReviewRequester(): ReviewRequester {
        return PlayReviewService()
    }

    fun createTokenProvider(context: Context): TokenProvider {
        // The "gms" string is passed as given, to select this flavour in the token provider.
        return BroadcastTokenProvider(context, "gms")
    }

    fun createMapProvider(): MapProvider {
        return MapFragmentProvider()
    }

    fun createPushIdProvider(tokenSource: FirebaseTokenSource): PushIdProvider {
        // The token source is itself a PushIdProvider, so it is returned unchanged and no new
        // instance is made.
        return tokenSource
    }

}
