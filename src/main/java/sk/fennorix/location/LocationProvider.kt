/*
 * Supplies device locations and location-settings checks through Google Play services' fused
 * location provider, plugged into LocationFetcher. requestSystemUpdates stores an optional
 * callback and checks the device settings against one shared LocationRequest. On success, every
 * stored callback gets true. On failure, the first request tries the system resolution dialog, and
 * other failures report false. The listener list is cleared after each notification, so each
 * registration receives at most one result. FusedLocationSource turns the fused client into Rx
 * streams: observeLocation first emits the last known location when permission allows, and then
 * emits live updates.
 */
package sk.fennorix.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.Location
import android.os.Looper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Task
import geo.GeoPoint
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import java.lang.ref.WeakReference

//Location utilities
class LocationProvider(context: Context): LocationFetcher(context, BaseActivity.LOCATION_SETTINGS_REQUEST, BaseActivity.LOCATION_PERMISSION_REQUEST) {

    /**
     * The interval and the fastest interval are both timeoutMillis, so fixes arrive no more often
     * than that, and moves under 2 metres produce no update.
     */
    private val locationRequest: LocationRequest = LocationRequest.create()
        .setFastestInterval(timeoutMillis)
        .setInterval(timeoutMillis)
        .setSmallestDisplacement(2.0f)
        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

    /**
     * Weak references keep registered callbacks from being held alive by the provider; a referent
     * that has been collected is skipped when listeners are notified.
     */
    private val listeners = mutableListOf<WeakReference<LocationUpdateCallback>>()

    /**
     * A single source instance is created, and createSource returns that same instance every time.
     */
    private val locationClient: LocationSource = FusedLocationSource(context)

    override fun createSource(): LocationSource = locationClient

    /**
     * The cast throws ClassCastException if the activity is not a BaseActivity.
     */
    override fun onLocationAccessGranted(activity: Activity) {
        (activity as BaseActivity).startLocationTracking()
    }

    override fun requestSystemUpdates(activity: Activity, isInitial: Boolean, callback: LocationUpdateCallback?) {
        // A null callback still runs the settings check, but nobody is recorded to hear the
        // result.
        callback?.also {
            listeners.add(WeakReference(it))
        }
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        // Both listeners are registered with the activity, so the Task API drops them when that
        // activity stops.
        LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build()).apply {
            addOnSuccessListener(activity, LocationSuccessHandler(activity, this@LocationProvider))
            addOnFailureListener(activity) { e ->
                onResolutionResult(isInitial, activity, this@LocationProvider, e)
            }
        }
    }

    inner class FusedLocationSource(context: Context) : LocationSource {

        private val fusedClient = FusedLocationProviderClient(context)

        private fun fetchLastLocation(emitter: MaybeEmitter<GeoPoint>) {
            fusedClient.lastLocation.addOnCompleteListener { task ->
                deliverTaskResult(emitter, task)
            }
        }

        /**
         * A failed task and a missing location both complete the Maybe empty, so this path never
         * signals an error.
         */
        private fun deliverTaskResult(emitter: MaybeEmitter<GeoPoint>, task: Task<Location>) {
            if (!task.isSuccessful) {
                emitter.onComplete()
                return
            }
            val point = task.result?.let { location ->
                GeoPoint(location.latitude, location.longitude)
            }
            if (point != null) {
                emitter.onSuccess(point)
            } else {
                emitter.onComplete()
            }
        }

        /**
         * The first live fix disposes the last-known-location subscription, so a slow
         * last-location lookup cannot emit after a live fix; results with no location emit
         * nothing.
         */
        inner class LocationResultCallback(private val subscription: Disposable, private val emitter: ObservableEmitter<GeoPoint>) : LocationCallback() {

            override fun onLocationResult(result: LocationResult) {
                subscription.dispose()
                val location = result.lastLocation ?: return
                emitter.onNext(GeoPoint(location.latitude, location.longitude))
            }
        }

        private inner class LocationEmitter(private val emitter: ObservableEmitter<GeoPoint>) : (GeoPoint) -> Unit {
            override fun invoke(point: GeoPoint) {
                emitter.onNext(point)
            }
        }

        /**
         * The last-known lookup starts first and the live updates second; the cancellable then
         * removes the update callback and disposes the lookup when the Observable is disposed.
         */
        private fun startLocationUpdates(provider: LocationProvider, emitter: ObservableEmitter<GeoPoint>) {
            val lastLocation = getLocationIfPermitted()
            val emitLocation = LocationEmitter(emitter)
            val subscription = lastLocation.subscribe(emitLocation)
            val callback = LocationResultCallback(subscription, emitter)
            val request = provider.locationRequest
            // Location callbacks are delivered on the main thread.
            fusedClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
            val cancellable = Cancellable {
                fusedClient.removeLocationUpdates(callback)
                subscription.dispose()
            }
            emitter.setCancellable(cancellable)
        }

        @SuppressLint("MissingPermission")
        override fun observeLocation(): Observable<GeoPoint> {
            return Observable.create { emitter ->
                startLocationUpdates(this@LocationProvider, emitter)
            }
        }

        @SuppressLint("MissingPermission")
        fun getLocationIfPermitted(): Maybe<GeoPoint> {
            // Without permission this returns an empty Maybe, so observeLocation emits no initial
            // last-known point.
            if ( !hasLocationPermission()) {
                return Maybe.empty<GeoPoint>()
            }
            return Maybe.create { emitter ->
                fetchLastLocation(emitter)
            }
        }
    }


    private companion object {

        /**
         * Each live callback gets the result once, and then the list is emptied so later checks
         * start fresh.
         */
        private fun notifyListeners(provider: LocationProvider, success: Boolean) {
            provider.listeners.forEach {  callback->
                callback.get()?.onSettingsResult(success)
            }
            provider.listeners.clear()
        }

        /**
         * The denied, send-error and generic-error cases all report false; only their names
         * differ.
         */
        private fun notifyUiDenied(provider: LocationProvider) {
            notifyListeners(provider, false)
        }

        private fun notifyUiSendError(provider: LocationProvider) {
            notifyListeners(provider, false)
        }

        private fun notifyUiError(provider: LocationProvider) {
            notifyListeners(provider, false)
        }

        /**
         * If isInitial is false, the failure is reported as denied and no resolution is
         * shown. Request code 200 matches the one given to LocationFetcher. Starting a resolution
         * notifies no listener here.
         */
        private fun onResolutionResult(isInitial: Boolean, activity: Activity, provider: LocationProvider, e: Exception) {
            if (!isInitial) {
                activity.runOnUiThread { notifyUiDenied(provider) }
                return
            }
            // Listeners stay stored while the system dialog is open, so the next notifyListeners
            // call reaches them.
            if (e is ResolvableApiException) {
                try {
                    e.startResolutionForResult(activity, BaseActivity.LOCATION_SETTINGS_REQUEST)
                } catch (se: IntentSender.SendIntentException) {
                    // If the resolution intent cannot be sent, the listeners are told the check
                    // failed.
                    activity.runOnUiThread { notifyUiSendError(provider) }
                }
            } else {
                // A failure that has no resolution is reported as false straight away.
                activity.runOnUiThread { notifyUiError(provider) }
            }
        }
    }

    private class LocationSuccessHandler(private val activity: Activity, private val provider: LocationProvider) : (LocationSettingsResponse) -> Unit {

        override fun invoke(p1: LocationSettingsResponse) {
            onSuccess(p1)
        }

        fun onSuccess(response: LocationSettingsResponse) {
            // The listeners are notified on the UI thread with a positive result; the response
            // contents are not used.
            activity.runOnUiThread { notifyListeners(provider, true) }
        }

    }
}
