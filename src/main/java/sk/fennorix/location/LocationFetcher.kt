package sk.fennorix.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import location.LocationPoint
import location.LocationService
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

abstract class LocationFetcher(
    private val context: Context,
    private val settingsRequestCode: Int,
    private val permissionRequestCode: Int
) : LocationService {

    companion object {
        /**
         * 1000 * 60 = 60,000 ms, one minute.
         */
        fun getTimeoutMillis(): Long = 1000 * 60
    }

    interface LocationSource {
        fun observeLocation(): j9.o_2<LocationPoint>
    }

    interface LocationUpdateCallback {
        fun onSettingsResult(success: Boolean)
    }

    private val subscriptions = k9.a_2()
    private val pendingSubscriptions = mutableMapOf<Long, k9.c_2>()
    /**
     * Relays the settings outcome into systemResultSubject, which requestSystemLocation returns as
     * its result.
     */
    private val systemCallback = object : LocationUpdateCallback {
        override fun onSettingsResult(success: Boolean) {
            systemResultSubject.e(success)
        }
    }

    private val permissionResultSubject = ga.c_2.N<Boolean>()
    private val systemResultSubject = ga.c_2.N<Boolean>()
    private val locationSubject = ga.a_2.N<LocationPoint>()

    abstract fun onLocationAccessGranted(activity: Activity)

    abstract fun requestSystemUpdates(activity: Activity, isInitial: Boolean, callback: LocationUpdateCallback?)
    override fun hasLocationPermission(): Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun currentLocation(): LocationPoint? = locationUpdates().P()

    override fun locationUpdates(): ga.a_2<LocationPoint> = locationSubject

    private fun requestPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            permissionRequestCode
        )
    }

    private fun checkPermission(activity: Activity): j9.u_2<Boolean> {
        return if (hasLocationPermission()) j9.u_2.w(true)
        else {
            requestPermission(activity)
            permissionResultSubject.toSingle()
        }
    }

    private fun requestSystemLocation(activity: Activity): j9.u_2<Boolean> {
        requestSystemUpdates(activity, isInitial = true, callback = systemCallback)
        return systemResultSubject.toSingle()
    }

    private fun <T> j9.o_2<T>.toSingle(): j9.u_2<T> = j9.u_2.u(K(1))

    /**
     * Asks for permission first, then for the system location settings. A false at either step
     * ends the chain with false.
     */
    private fun ensurePermissions(activity: Activity): j9.u_2<Boolean> {
        val weakActivity = WeakReference(activity)

        return checkPermission(activity)
            .r { permitted ->
                if (permitted) requestSystemLocation(activity)
                else j9.u_2.w(false)
            }
            .r { permitted ->
                if (!permitted) j9.u_2.w(false)
                else if (!hasLocationPermission()) {
                    // The permission is checked again after the settings step. If it is still
                    // missing and the activity is gone, the chain ends in an error instead of
                    // prompting.
                    weakActivity.get()?.let(::checkPermission) ?: j9.u_2.o(Throwable("activity was destroyed"))
                } else {
                    j9.u_2.w(true)
                }
            }
    }

    private fun storeLocation(locationPoint: LocationPoint) {
        locationUpdates().e(locationPoint)
    }

    @SuppressLint("MissingPermission")
    fun findLastKnownLocation(): LocationPoint? {
        // Returns null without the permission, so the getLastKnownLocation calls below run only
        // once it is granted.
        if (!hasLocationPermission()) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var gpsLocation: Location? = null
        var networkLocation: Location? = null

        val isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // GPS is preferred, the network provider is only asked when GPS has nothing
        if (isGpsEnabled) gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (gpsLocation == null && isNetworkEnabled) networkLocation =
                manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        val location = gpsLocation ?: networkLocation

        return location?.let { LocationPoint(it.latitude, it.longitude) }
    }

    override fun startLocationUpdates(requestLocationKey: Long) {
        if (!hasLocationPermission()) return

        // Only one source is observed at a time. A key passed while another is pending is not
        // stored, so stopping with that key does nothing.
        if (pendingSubscriptions.isEmpty()) {
            val subscription = createSource().observeLocation()
                .z(i9.b_2.c())
                .G(::storeLocation, {})

            pendingSubscriptions[requestLocationKey] = subscription
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == settingsRequestCode) {
            // Only results for settingsRequestCode are handled. It asks again with isInitial false
            // and no callback, so systemResultSubject is not fed from here.
            requestSystemUpdates(activity, isInitial = false, callback = null)
        }
    }

    override fun stopLocationUpdates(requestLocationKey: Long) {
        // An unknown key is ignored.
        pendingSubscriptions.remove(requestLocationKey)?.g()
    }

    override fun distanceTo(point: LocationPoint): Double? {
        // Null until a location has been stored.
        val currentLoc = currentLocation() ?: return null
        return GeoUtils.GeoDistance.distanceBetween(
            point.latitude, point.longitude,
            currentLoc.latitude, currentLoc.longitude
        )
    }

    override fun requestLocation(activity: Activity, timeoutMillis: Long, successCb: (LocationPoint) -> Unit, timeoutCb: (() -> Unit)?) {
        // The order is the stored location, then the last known fix, and only then the permission
        // flow.
        val intialLoc = currentLocation()
        intialLoc?.also { currentLoc ->

            successCb.invoke(currentLoc)

        } ?: run {
            findLastKnownLocation()?.also { lastKnownLocation ->
                storeLocation(lastKnownLocation)
                successCb.invoke(lastKnownLocation)
                // Returns from requestLocation itself, so the permission flow below is skipped.
                return
            }

            val weakActivity = WeakReference(activity)

            ensurePermissions(activity)
                .r { permitted ->
                    if (permitted) {
                        // Called only if the activity still exists.
                        weakActivity.get()?.also(::onLocationAccessGranted)

                        currentLocation()?.also { location ->
                            return@r j9.u_2.w(location)
                        }

                        val lastKnownLocation = findLastKnownLocation()
                        if (lastKnownLocation != null) {
                            storeLocation(lastKnownLocation)
                            return@r j9.u_2.w(lastKnownLocation)
                        }

                        // With no fix yet, this waits for locationSubject to emit, for at most
                        // timeoutMillis.
                        return@r locationUpdates().toSingle()
                            .K(timeoutMillis, TimeUnit.MILLISECONDS)

                    } else j9.u_2.o(Throwable("We need access to location to proceed"))
                }
                .y(i9.b_2.c())
                .H({ successCb.invoke(it) }) { error ->
                    when {
                        // Only a timeout reaches the caller, through timeoutCb. Other errors,
                        // including a denied permission, are dropped.
                        error is TimeoutException -> timeoutCb?.invoke()
                    }
                }.also { subscriptions.addDisposable(it) }
        }
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only a result for exactly this one permission is handled. In that case grantResults[0]
        // is read.
        if (permissions.size == 1 && permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            permissionResultSubject.e(granted)
        }
    }

    abstract protected fun createSource(): LocationSource
}
