/*
 * Base LocationService that keeps the latest position in a BehaviorSubject and fills it from a
 * subclass-supplied source, from the platform's last known fix, or after a permission and
 * system-settings flow. requestLocation answers at once from the cached or last known point;
 * otherwise it chains a permission check, a system location request and onLocationAccessGranted,
 * then waits up to a timeout for the first point pushed to the subject. The permission and
 * settings steps are bridged by PublishSubjects, fed when the host forwards
 * onRequestPermissionsResult and when a subclass calls the settings callback. Subclasses supply
 * createSource, requestSystemUpdates and onLocationAccessGranted.
 */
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
import geo.GeoPoint
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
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
         * 1000 * 60 is 60,000 ms, one minute, recomputed by the getter on each read.
         */
        val timeoutMillis: Long get() = 1000 * 60
    }

    interface LocationSource {
        fun observeLocation(): Observable<GeoPoint>
    }

    interface LocationUpdateCallback {
        fun onSettingsResult(success: Boolean)
    }

    private val subscriptions = CompositeDisposable()
    /**
     * Keyed by the key given to startLocationUpdates; a subscription is only made when the map is
     * empty, so it holds at most one entry.
     */
    private val pendingSubscriptions = mutableMapOf<Long, Disposable>()
    /**
     * Handed to requestSystemUpdates so a subclass can report whether system location came on; the
     * answer resumes requestSystemLocation's Single.
     */
    private val systemCallback = object : LocationUpdateCallback {
        override fun onSettingsResult(success: Boolean) {
            systemResultSubject.onNext(success)
        }
    }

    /**
     * These subjects don't replay, so a result pushed before the matching toSingle is subscribed
     * never reaches it.
     */
    private val permissionResultSubject = PublishSubject.create<Boolean>()
    private val systemResultSubject = PublishSubject.create<Boolean>()
    /**
     * Replays the latest point to new subscribers; its value is what currentLocation returns, null
     * before the first point.
     */
    private val locationSubject = BehaviorSubject.create<GeoPoint>()

    abstract fun onLocationAccessGranted(activity: Activity)

    abstract fun requestSystemUpdates(activity: Activity, isInitial: Boolean, callback: LocationUpdateCallback?)
    override fun hasLocationPermission(): Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun currentLocation(): GeoPoint? = locationUpdates().value

    override fun locationUpdates(): BehaviorSubject<GeoPoint> = locationSubject

    private fun requestPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            permissionRequestCode
        )
    }

    private fun checkPermission(activity: Activity): Single<Boolean> {
        // When permission is missing the system dialog starts here, when the chain is built, and
        // the Single ends with the first result forwarded through onRequestPermissionsResult.
        return if (hasLocationPermission()) Single.just(true)
        else {
            requestPermission(activity)
            permissionResultSubject.toSingle()
        }
    }

    private fun requestSystemLocation(activity: Activity): Single<Boolean> {
        requestSystemUpdates(activity, isInitial = true, callback = systemCallback)
        return systemResultSubject.toSingle()
    }

    /**
     * Takes only the first item; if the source completes without one, Single.fromObservable
     * signals an error.
     */
    private fun <T> Observable<T>.toSingle(): Single<T> = Single.fromObservable(take(1))

    private fun ensurePermissions(activity: Activity): Single<Boolean> {
        val weakActivity = WeakReference(activity)

        // Permission, then system location, then a second permission check in case it was revoked
        // meanwhile; any false along the way yields false.
        return checkPermission(activity)
            .flatMap { permitted ->
                if (permitted) requestSystemLocation(activity)
                else Single.just(false)
            }
            .flatMap { permitted ->
                if (!permitted) Single.just(false)
                else if (!hasLocationPermission()) {
                    // If the activity has already been collected, the chain fails with an error
                    // rather than asking again.
                    weakActivity.get()?.let(::checkPermission) ?: Single.error(Throwable("activity was destroyed"))
                } else {
                    Single.just(true)
                }
            }
    }

    private fun storeLocation(locationPoint: GeoPoint) {
        // Storing means emitting on the subject, so the point becomes currentLocation and reaches
        // every locationUpdates subscriber.
        locationUpdates().onNext(locationPoint)
    }

    @SuppressLint("MissingPermission")
    fun findLastKnownLocation(): GeoPoint? {
        // Without permission this returns null before any of the permission-suppressed
        // LocationManager calls run.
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

        // Only latitude and longitude are carried into the GeoPoint.
        return location?.let { GeoPoint(it.latitude, it.longitude) }
    }

    override fun startLocationUpdates(requestLocationKey: Long) {
        if (!hasLocationPermission()) return

        // A call with a different key while a subscription is active is not recorded, so only the
        // first key's stop disposes the source.
        if (pendingSubscriptions.isEmpty()) {
            val subscription = createSource().observeLocation()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::storeLocation, {})

            pendingSubscriptions[requestLocationKey] = subscription
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == settingsRequestCode) {
            // Returning from the settings screen asks the subclass again with isInitial false and
            // no callback, so systemResultSubject is not fed from here.
            requestSystemUpdates(activity, isInitial = false, callback = null)
        }
    }

    override fun stopLocationUpdates(requestLocationKey: Long) {
        pendingSubscriptions.remove(requestLocationKey)?.dispose()
    }

    override fun distanceTo(point: GeoPoint): Double? {
        // Null while no location is known yet.
        val currentLoc = currentLocation() ?: return null
        return GeoUtils.GeoDistance.distanceBetween(
            point.latitude, point.longitude,
            currentLoc.latitude, currentLoc.longitude
        )
    }

    override fun requestLocation(activity: Activity, timeoutMillis: Long, successCb: (GeoPoint) -> Unit, timeoutCb: (() -> Unit)?) {
        // Answers in order: cached point, last known fix (which is also stored), and only then the
        // permission flow.
        currentLocation()?.also { currentLoc ->

            successCb.invoke(currentLoc)

        } ?: run {
            findLastKnownLocation()?.also { lastKnownLocation ->
                storeLocation(lastKnownLocation)
                successCb.invoke(lastKnownLocation)
                // Non-local return out of requestLocation, skipping the permission flow.
                return
            }

            val weakActivity = WeakReference(activity)

            ensurePermissions(activity)
                .flatMap { permitted ->
                    if (permitted) {
                        // The subclass hook runs only if the activity is still alive.
                        weakActivity.get()?.also(::onLocationAccessGranted)

                        currentLocation()?.also { location ->
                            return@flatMap Single.just(location)
                        }

                        val lastKnownLocation = findLastKnownLocation()
                        if (lastKnownLocation != null) {
                            storeLocation(lastKnownLocation)
                            return@flatMap Single.just(lastKnownLocation)
                        }

                        // Waits for the first point on locationSubject and fails with
                        // TimeoutException after timeoutMillis.
                        return@flatMap locationUpdates().toSingle()
                            .timeout(timeoutMillis, TimeUnit.MILLISECONDS)

                    } else Single.error(Throwable("We need access to location to proceed"))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ successCb.invoke(it) }) { error ->
                    when {
                        // Only a timeout reaches a callback; refusals and other errors end
                        // quietly.
                        error is TimeoutException -> timeoutCb?.invoke()
                    }
                }.also { subscriptions.addDisposable(it) }
        }
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Acts only on a request for exactly fine location; the result resumes the Single returned
        // by checkPermission.
        if (permissions.size == 1 && permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            permissionResultSubject.onNext(granted)
        }
    }

    /**
     * The stream that startLocationUpdates subscribes to and stores from.
     */
    abstract protected fun createSource(): LocationSource
}
