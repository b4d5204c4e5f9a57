/*
 * Lets the user pick a circular area on a map: a fixed circle view sits over the map, the user
 * pans the map under it, and accepting turns the circle into a center plus latitude and longitude
 * half-extents. onCreate reads the circle's pixel radius, wires the buttons and calls initOverlay.
 * initOverlay inflates the map layout and waits for two events: the map arriving asynchronously
 * and the container becoming ready. Whichever of the two finishes second runs initializeMap. The
 * distance label and the result bundle both convert between screen and map points through
 * mapController, so they need the map set and circleRadius read first.
 */
package sk.fennorix.location

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import geo.GeoPoint
import app.map.MapOperations
import app.segments.SegmentConfigStore
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.dzo.data.MapLayoutProvider
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

class AoiPickerActivity : BaseActivity() {
    companion object {}

    /**
     * Both are set by injectAoiPicker in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var segmentConfigurationManager: SegmentConfigStore
    lateinit var mobileServicesConfiguration: MapLayoutProvider

    /**
     * Null until the map provider's callback delivers the map; every reader returns early on null
     * except initializeMap, which asserts it with !!.
     */
    private var mapController: MapOperations? = null
    /**
     * Half the circle view's layout width in pixels, read in onCreate; the screen offsets and the
     * map padding are all derived from it.
     */
    private var circleRadius: Int = 0
    private lateinit var distanceTextView: TextView
    /**
     * Set while a location request is pending and cleared when the map finishes loading, after
     * which the request's success callback no longer moves the camera.
     */
    private var waitingForMap = false

    private val disposables = CompositeDisposable()

    /**
     * The circle's radius in kilometres, measured from the center to an edge point, or null if the
     * map cannot convert the points.
     */
    private fun computeDistance(center: GeoPoint): Double? {
        val circumference = findCircleEdgePoint(center) ?: return null
        return AdUtils.calcDistanceKm(center.latitude, center.longitude,
                circumference.latitude, circumference.longitude)
    }

    /**
     * Builds the RESULT_OK extras: an "aoi" bundle and a "name" from reverse geocoding the center,
     * which may be null. If the map, its center or the center's screen point is missing, it
     * returns an empty Bundle, and the caller still reports RESULT_OK with no "aoi" key.
     */
    private fun buildResultBundle(): Bundle {
        val map = mapController ?: return Bundle()
        val center = map.getCenter() ?: return Bundle()
        val screenCenter = map.toScreenPoint(center) ?: return Bundle()

        val leftPoint = Point(screenCenter.x, screenCenter.y)
        leftPoint.offset(-circleRadius, 0)
        val lowerPoint = Point(screenCenter.x, screenCenter.y)
        lowerPoint.offset(0, circleRadius)

        // lowerPoint lies circleRadius px below the center, so its latitude gap is the vertical
        // half-extent. leftPoint lies circleRadius px to the left, so its longitude gap is the
        // horizontal half-extent. Either !! throws if the point cannot be mapped back.
        val latDist = abs(map.fromScreenPoint(lowerPoint)!!.latitude - center.latitude)
        val lngDist = abs(map.fromScreenPoint(leftPoint)!!.longitude - center.longitude)
        // For example, suppose 300 px below the center is 0.02 degrees lower in latitude and 300
        // px to the left is 0.03 degrees lower in longitude; the area is then the center ± 0.02 in
        // latitude and ± 0.03 in longitude.
        val aoi = AdFilter.Area(center.latitude, center.longitude, latDist, lngDist)
        val loc = AdUtils.reverseGeocode(this, center)
        val name: String? = loc?.name
        return Bundle().apply {
            putBundle("aoi", aoi.toBundle())
            putString("name", name)
        }
    }

    private fun readAoiFromIntent(): AdFilter.Area? {
        return intent.getBundleExtra("aoi")?.let { AdFilter.Area.fromBundle(it) }
    }

    /**
     * A 1080 x 1920 window with circleRadius 300 gives (1080 - 600) / 2 = 240 px. The result goes
     * negative when the circle is wider than the shorter window side.
     */
    private fun computeMapPadding(): Int {
        return (min(window.decorView.width, window.decorView.height) - circleRadius * 2) / 2
    }

    private fun getCurrentLocation(): GeoPoint? {
        return locationService.currentLocation()
    }

    // Point on the circle's edge, reached diagonally towards the lower left of the center
    private fun findCircleEdgePoint(center: GeoPoint): GeoPoint? {
        // d = r / sqrt(2), so an offset of d left and d down lies at distance r along the
        // diagonal. With r = 100, d ≈ 70.71 truncates to 70, giving a point about 98.99 px away,
        // just inside the edge.
        val d = sqrt(circleRadius.toDouble() * circleRadius / 2.0)
        val w = d.toInt()
        val screen = mapController?.toScreenPoint(center) ?: return null
        val edgePoint = Point(screen.x, screen.y)
        edgePoint.offset(-w, w)
        return mapController?.fromScreenPoint(edgePoint)
    }

    private fun initOverlay() {
        val container = findViewById<ViewGroup>(R.id.root)
        val containerView = layoutInflater.inflate(mobileServicesConfiguration.mapLayout, container)

        // The map callback holds only a weak reference, so a destroyed activity can be collected,
        // and a map that arrives late is then ignored.
        val weakSelf = WeakReference(this)

        val frag: Any = fragmentManager.findFragmentById(R.id.map)
                ?: supportFragmentManager.findFragmentById(R.id.map) as Any

        application.appComponent.provideMapProvider().getMap(frag) { map ->
            weakSelf.get()?.apply {
                mapController = map
                // Initializes only if the container is already visible; otherwise the readiness
                // poll below does it after making the root visible.
                if (findViewById<View>(R.id.root).visibility == View.VISIBLE) {
                    initializeMap()
                }
            }
        }

        // On readiness it shows the root and initializes the map if the map has already arrived,
        // so with the check above both arrival orders are covered. It is registered in
        // disposables, so onDestroy cancels it.
        addDisposable(disposables, AdUtils.pollUntilReady(containerView, 25, 5000) {
            findViewById<View>(R.id.root).visibility = View.VISIBLE
            mapController?.apply { initializeMap() }
        })
    }

    private fun moveMapToCurrentLocation() {
        val loc = getCurrentLocation() ?: return
        mapController?.animateCamera(loc)
    }

    private fun centerOnLocation() {
        // Without a fix, it requests one with a 5000 timeout. On success the camera moves only
        // while waitingForMap is still set, and a timeout does nothing.
        if (getCurrentLocation() == null) {
            waitingForMap = true
            locationService.requestLocation(this, 5000,
                    successCb = {
                        if (waitingForMap) {
                            moveMapToCurrentLocation()
                        }
                    },
                    timeoutCb = {})
        } else {
            moveMapToCurrentLocation()
        }
    }

    private fun initializeMap() {
        val loc = getCurrentLocation()
        val aoi = readAoiFromIntent()
        val map = mapController!!
        val mapPadding = computeMapPadding()
        val countryNavigationBound = segmentConfigurationManager.current.countryBounds

        map.moveToFilterArea(aoi, loc, mapPadding, countryNavigationBound)

        aoi?.let { applyAoiFilter(it) }

        // Converts 72 dp of top and bottom map padding to pixels for this display's density.
        val topPadding: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72.0f, resources.displayMetrics)
                .toInt()
        map.setPadding(0, topPadding, 0, topPadding)

        if (locationService.hasLocationPermission()) {
            map.enableMyLocation()
        }

        // Once the map has loaded, a pending location request stops moving the camera and the
        // distance label is filled in.
        map.setOnMapLoaded {
            waitingForMap = false
            updateDistanceText()
        }
    }

    private fun applyAoiFilter(aoi: AdFilter.Area) {}

    private fun updateDistanceText() {
        mapController?.getCenter()?.let { c ->
            computeDistance(c)?.let {
                // Distances under 1 km show as "<1km"; others are rounded to whole kilometres, so
                // 12.6 shows as "13km". If computeDistance returns null, the label is left as it
                // was.
                val distanceText = if (it < 1) {
                    "<1km"
                } else {
                    "%1.0fkm".format(it)
                }
                distanceTextView.text = distanceText
                distanceTextView.visibility = View.VISIBLE
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.slide_to_bottom_with_scale_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aoi_picker)

        (application.appComponent).injectAoiPicker(this)

        val circle = findViewById<View>(R.id.circle)
        // The radius comes from the layout params rather than a measured size, so it is available
        // before layout.
        circleRadius = circle.layoutParams.width / 2

        val fabClose = findViewById<FloatingActionButton>(R.id.fab_close)
        fabClose.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<FloatingActionButton>(R.id.fab_accept).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().apply { putExtras(buildResultBundle()) })
            finish()
        }
        findViewById<FloatingActionButton>(R.id.fab_my_location).setOnClickListener { centerOnLocation() }
        distanceTextView = findViewById(R.id.distance)

        // Each location update, delivered on the main thread, re-enables the my-location layer
        // once the map exists.
        addDisposable(disposables, locationService.locationUpdates()
                .observeOn(AndroidSchedulers.mainThread()).subscribe { loc -> mapController?.enableMyLocation() })
        initOverlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the location subscription and the readiness poll.
        disposables.dispose()
    }
}
