/*
 * Offers one shared instance through which the application hands itself to Places.initialize.
 */
package sk.fennorix.location

import android.app.Application
import com.google.android.libraries.places.api.Places

/**
 * Starts the Places client that the address picker's autocomplete uses.
 */
class PlacesInitializer private constructor() {
    /**
     * Places needs this call before any of its clients is created, so it belongs at application
     * start.
     */
    fun initPlaces(app: Application) {
        Places.initialize(app, "local-places-key")
    }

    companion object {
        val instance = PlacesInitializer()
    }
}
