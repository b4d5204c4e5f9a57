/*
 * Location tracking follows the start and stop lifecycle. onStart begins updates under a
 * per-instance key, but only when permission is already held, and onStop ends them with the same
 * key. startLocationTracking lets a subclass begin tracking once permission arrives. Permission
 * and settings results are forwarded only for their own request codes, after the usual super
 * handling.
 */
package sk.fennorix.location

import android.content.Intent
import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle
import location.LocationService

/**
 * Base of the app's activities: gives them the app component and the location service, tracks
 * the location while the activity is started (once permission is granted), and forwards the
 * location requests' permission and activity results (codes 201 and 200) to the location service.
 */
open class BaseActivity(private val allowTransparentNavigation: Boolean = true) : AppCompatActivity() {

    val component: AppComponent
        get() = application.appComponent

    /**
     * Lazy, so the component is looked up on first use rather than at construction, before the
     * activity has its application.
     */
    val locationService: LocationService by lazy { component.provideLocationService() }

    /** The key under which this activity's location updates run. */
    private val locationRequestKey = System.identityHashCode(this).toLong()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (allowTransparentNavigation) {
            // Subclasses that pass false keep the theme's navigation bar color.
            window.navigationBarColor = Color.TRANSPARENT
        }
    }

    override fun onStart() {
        super.onStart()
        if (locationService.hasLocationPermission()) {
            startLocationTracking()
        }
    }

    override fun onStop() {
        // Stops only this activity's updates, because it uses the same key as
        // startLocationTracking.
        locationService.stopLocationUpdates(locationRequestKey)
        super.onStop()
    }

    fun startLocationTracking() {
        locationService.startLocationUpdates(locationRequestKey)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 201 reaches the location service; other permission results stay with the
        // activity.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            locationService.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only code 200 reaches the location service; codes such as CameraActivity's 1 and 2 do
        // not.
        if (requestCode == LOCATION_SETTINGS_REQUEST) {
            locationService.onActivityResult(this, requestCode, resultCode, data)
        }
    }

    companion object {
        /** The location settings resolution (LocationProvider). */
        const val LOCATION_SETTINGS_REQUEST = 200

        /** The location permission request (LocationProvider). */
        const val LOCATION_PERMISSION_REQUEST = 201
    }
}
