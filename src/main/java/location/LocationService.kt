/*
 * Combines on-demand and continuous location. Callers can read currentLocation or distanceTo,
 * subscribe to locationUpdates, or ask once through requestLocation with a timeout callback.
 * Continuous updates are bracketed by start and stop calls that carry a key.
 */
package location

import android.app.Activity
import android.content.Intent
import geo.GeoPoint
import io.reactivex.Observable

/**
 * The app's one source of the device location (LocationFetcher implements it). Activities forward
 * their permission and activity results here (BaseActivity does).
 */
interface LocationService {
    fun hasLocationPermission(): Boolean

    /** The last location received, or null before the first one. */
    fun currentLocation(): GeoPoint?

    fun locationUpdates(): Observable<GeoPoint>

    /**
     * Each caller passes its own key here and must pass the same key to stopLocationUpdates.
     */
    fun startLocationUpdates(requestLocationKey: Long)

    fun stopLocationUpdates(requestLocationKey: Long)

    /** Distance in km from the current location, or null while there is none. */
    fun distanceTo(point: GeoPoint): Double?

    fun requestLocation(activity: Activity, timeoutMillis: Long, successCb: (GeoPoint) -> Unit, timeoutCb: (() -> Unit)?)

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
