/*
 * Shows a map centred on a target point taken from the intent's latitude and longitude extras,
 * with a marker, a distance label and buttons to close, zoom to include the user, and start
 * navigation. onCreate wires the buttons, subscribes to location updates and calls initMap.
 * initMap asks the map provider for a map asynchronously and separately polls until the layout is
 * ready. The point is applied only once both a map instance exists and the root view is visible.
 * The subscription and poller are collected in disposables and released in onDestroy.
 */
package sk.fennorix.location

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo.GeoPoint
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.map.MapOperations
import sk.fennorix.dzo.data.MapLayoutProvider
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

class MapViewActivity: BaseActivity() {
    private val disposables = CompositeDisposable()
    private var map: MapOperations? = null
    private var location: GeoPoint? = null
    lateinit var mobileServicesConfiguration: MapLayoutProvider

    private val lastLocation: GeoPoint?
        get() = locationService.currentLocation()

    private fun initMap() {
        // Inflating with a parent attaches the map layout to root and returns root itself, so the
        // poll below watches the root view.
        val mapContainer = layoutInflater.inflate(mobileServicesConfiguration.mapLayout, findViewById(R.id.root))
        val mapFragment = fragmentManager.findFragmentById(R.id.map) ?: supportFragmentManager.findFragmentById(R.id.map) as Any
        val reference = WeakReference(this)
        // The callback holds the activity only weakly and does nothing if the activity has already
        // been collected.
        application.appComponent.provideMapProvider().getMap(
            mapFragment,
            cb = {
                val activity = reference.get() ?: return@getMap
                activity.map = it

                if (activity.findViewById<View>(R.id.root).visibility == View.VISIBLE) {
                    // If the layout poller has not yet made root visible, applying is left to the
                    // poller's completion instead.
                    activity.applyIntentLocation()
                }
            })

        // shows the map once its layout is ready and then applies the location from the intent
        val mapWaiter = AdUtils.pollUntilReady(mapContainer, 25, 5000, { findViewById<View>(R.id.root).visibility = View.VISIBLE; if (map != null) { applyIntentLocation() } })
        disposables.addDisposable(mapWaiter)
    }

    /**
     * Does nothing until applyIntentLocation has set `location`. Corners are per-axis
     * min and max, e.g. target (48.1, 17.1) and user (48.3, 16.9) give sw (48.1, 16.9) and ne
     * (48.3, 17.1).
     */
    private fun zoomToBounds() {
        lastLocation?.let { location ->
            val sw = (this@MapViewActivity.location ?: return).run {
                GeoPoint(min(latitude, location.latitude), min(longitude, location.longitude))
            }
            val ne = this@MapViewActivity.location!!.run {
                GeoPoint(max(latitude, location.latitude), max(longitude, location.longitude))
            }
            map?.animateToBounds(sw, ne, 200)
        }
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onEyeClick(view: View) {
        requestLocation()
    }

    /**
     * Does nothing until a target point exists or when no navigation app is installed.
     */
    private fun onNavClick(view: View) {
        val targetLocation = location ?: return
        if (AdUtils.NavigationIntents.hasNavigationApp(baseContext)) {
            AdUtils.NavigationIntents.navigateTo(this, targetLocation)
        }
    }

    /**
     * Without a known fix it requests one and zooms once it arrives, ignoring failure; with a fix
     * it zooms immediately.
     */
    private fun requestLocation() {
        if (lastLocation == null) {
            val reference = WeakReference(this)
            locationService.requestLocation(this, 5000, successCb = { reference.get()?.zoomToBounds() }, {})
        } else {
            zoomToBounds()
        }
    }

    /**
     * Requires map to be set. Missing extras default to 0.0, placing the marker at (0, 0).
     */
    private fun applyIntentLocation() {
        val latitude = intent.getDoubleExtra("latitude", 0.0)
        val longitude = intent.getDoubleExtra("longitude", 0.0)

        location = GeoPoint(latitude, longitude)

        map!!.moveCameraZoom(location!!, 13.0f)

        // 72dp converted to pixels for the current density, e.g. 144 px at density 2.0. It is used
        // as top and bottom map padding.
        val layoutOffset = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72.0f, resources.displayMetrics)).toInt()
        map!!.setPadding(0, layoutOffset, 0, layoutOffset)
        map!!.addMarker(location!!)
        // The my-location layer is shown only when permission is already granted; otherwise
        // location updates enable it later.
        if (locationService.hasLocationPermission()) {
            map!!.enableMyLocation()
        }
    }

    override fun finish() {
        super.finish()

        // Replaces the default close animation with a slide to the bottom.
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.slide_to_bottom_with_scale_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        application.appComponent.injectMapView(this)

        setContentView(R.layout.activity_map_view)

        findViewById<FloatingActionButton>(R.id.fab_close).setOnClickListener { view -> onCloseClick(view) }
        findViewById<FloatingActionButton>(R.id.fab_eye).setOnClickListener { view -> onEyeClick(view) }
        findViewById<TextView>(R.id.address).text = intent.getStringExtra("address")
        findViewById<View>(R.id.nav_button).setOnClickListener { view -> onNavClick(view) }

        // Each update enables the my-location layer and refreshes the distance label. Below 1.0 it
        // shows "<1km", otherwise it rounds to no decimals, e.g. 12.4 gives "12km".
        val locationSub = locationService.locationUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe { l ->
            map?.enableMyLocation()
            location?.let { location ->
                val distance = locationService.distanceTo(location)
                if (distance != null) {
                    findViewById<TextView>(R.id.distance).text = if (distance < 1.0) "<1km" else String.format("%1.0fkm", distance)
                }
            }

            // The label is revealed even when no target or distance is known yet.
            findViewById<TextView>(R.id.distance).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.distance_icon).visibility = View.VISIBLE
        }

        disposables.addDisposable(locationSub)

        initMap()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
