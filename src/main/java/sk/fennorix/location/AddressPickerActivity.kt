/*
 * Lets the user pick a location on a map, either through a place-search field or with a marker
 * they can tap, drag or move, and returns the address text and coordinates as the activity result.
 * The chosen position and address live on the view model, so they outlast recreation and feed the
 * map once it is ready. The map arrives asynchronously and its layout is revealed by a poll;
 * configureMap runs only after both have happened, and marker calls made before then only update
 * the stored position. Picking from search finishes at once unless a starting location was passed
 * in.
 */
package sk.fennorix.location

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import geo.GeoPoint
import gratis.zu.verschenken.R
import io.reactivex.disposables.CompositeDisposable
import app.map.MapOperations
import sk.fennorix.dzo.data.MapLayoutProvider
import ad.submit.MapSearchViewModel
import java.lang.ref.WeakReference
import javax.inject.Inject

class AddressPickerActivity : BaseActivity() {
    private val viewModel: MapSearchViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }
    private var map: MapOperations? = null
    /**
     * Handle returned by the map for the single marker; it stays null until a map exists and a
     * position is set, and its presence is what makes Accept return a result.
     */
    private var marker: Any? = null

    @Inject
    lateinit var mobileServicesConfiguration: MapLayoutProvider

    @Inject
    lateinit var autocompleteHandler: AutocompleteHandler

    private lateinit var autoCompleteFragment: Fragment

    private fun getCountryBounds() = getAppComponent(application)
        .provideSegmentConfigStore()
        .current
        .countryBounds

    private val disposables = CompositeDisposable()

    /**
     * Reads the starting coordinates, using NaN as the missing-value default; both must be
     * present, so latitude 48.1 with no longitude gives null.
     */
    private fun getLocationExtra(): GeoPoint? {
        val latitude = intent.getDoubleExtra("latitude", Double.NaN)
        val longitude = intent.getDoubleExtra("longitude", Double.NaN)
        if (!latitude.isNaN() && !longitude.isNaN()) {
            return GeoPoint(latitude, longitude)
        } else {
            return null
        }
    }

    private fun getCurrentLocation() = this.locationService.currentLocation()

    /**
     * Same sequence as the known-location branch of onMyLocationClicked: store the point, place or
     * move the marker, refresh the address, then zoom.
     */
    private fun onLocationReceived(location: GeoPoint) {
        viewModel.savedMarkerPosition = location
        setupMarker()
        updateAddressText()
        zoomToMarker()
    }

    /**
     * Reverse-geocodes the marker's actual position, falls back to a generic label when no name
     * comes back, and writes the result to both the view model and the search field; does nothing
     * before a marker exists.
     */
    private fun updateAddressText() {
        if (marker != null) {
            val latlng = map!!.getMarkerPosition(marker!!)
            var addr = AdUtils.reverseGeocode(this, latlng)?.name
            if (addr.isNullOrEmpty()) {
                addr = getString(R.string.aoi_chosen_location)
            }
            viewModel.addressLine = addr
            autocompleteHandler.setQuery(autoCompleteFragment, addr)
        }
    }

    /**
     * Relies on addressLine and savedMarkerPosition both being set; the coordinates go back as
     * separate doubles under the same keys getLocationExtra reads.
     */
    private fun returnResult() {
        val resultIntent = Intent()
        resultIntent.putExtra("addressLine", viewModel.addressLine!!)
        resultIntent.putExtra("latitude", viewModel.savedMarkerPosition!!.latitude)
        resultIntent.putExtra("longitude", viewModel.savedMarkerPosition!!.longitude)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun setupMap() {
        val content = layoutInflater.inflate(
            mobileServicesConfiguration.mapLayout,
            findViewById<ViewGroup>(R.id.map_layout)
        )

        // The callbacks below hold the activity only weakly, so a map or poll callback that
        // arrives after the activity is gone is skipped instead of keeping it alive.
        val selfWeak = WeakReference(this)
        // the map may be hosted by a platform or by a support fragment
        val mapFragment = fragmentManager.findFragmentById(R.id.map)
            ?: supportFragmentManager.findFragmentById(R.id.map) as Any

        getAppComponent(application)
            .provideMapProvider()
            .getMap(mapFragment) { map: MapOperations ->
                val self = selfWeak.get()
                // configureMap needs both the map and a visible layout; whichever of this callback
                // and the poll callback finishes second makes the call.
                if (self != null) {
                    self.map = map
                    val visible =
                        self.findViewById<View>(R.id.map_layout).visibility == View.VISIBLE
                    if (visible) {
                        self.configureMap()
                    }
                }

            }


        // Tracked in disposables so onDestroy stops the polling.
        addDisposable(
            disposables,
            AdUtils.pollUntilReady(content, 25L, 5000L) {
                val self = selfWeak.get()
                if (self != null) {
                    self.findViewById<View>(R.id.map_layout).visibility = View.VISIBLE
                    if (self.map != null) {
                        self.configureMap()
                    }
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getAppComponent(application).injectAddressPicker(this)
        setContentView(R.layout.activity_address_picker)
        layoutInflater.inflate(
            mobileServicesConfiguration.placeSearchLayout,
            findViewById<ViewGroup>(R.id.autocomplete_fragment_card_view)
        )
        // Values already on the view model, such as after recreation, take precedence over the
        // intent extras.
        if (viewModel.addressLine == null) {
            viewModel.addressLine = intent.getStringExtra("addressLine")
        }
        if (viewModel.savedMarkerPosition == null) {
            viewModel.savedMarkerPosition = getLocationExtra()
        }

        autoCompleteFragment = supportFragmentManager.findFragmentById(R.id.place_search_text_widget)!!

        val country =
            getAppComponent(application).provideSegmentConfigStore().current.country
        autocompleteHandler.setup(
            country,
            getString(R.string.delivery_address)
        ) { address, latlng ->
            applyPlace(
                address,
                latlng
            )
        }
        autocompleteHandler.attachFragment(autoCompleteFragment)

        val addressLine = viewModel.addressLine
        if (addressLine != null) {
            autocompleteHandler.setQuery(autoCompleteFragment, addressLine)
        }
        findViewById<View>(R.id.accept_button).setOnClickListener(this::onAcceptClicked)
        findViewById<View>(R.id.fab_my_location).setOnClickListener(this::onMyLocationClicked)
        setupMap()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun onAcceptClicked(view: View) {
        if (marker != null) {
            returnResult()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Uses a cached location when there is one; otherwise asks for a fresh one with a 5000 ms
     * argument, and the second callback is empty, so that outcome is ignored.
     */
    private fun onMyLocationClicked(view: View) {
        val clocation = getCurrentLocation()
        if (clocation != null) {
            viewModel.savedMarkerPosition = clocation
            setupMarker()
            updateAddressText()
            zoomToMarker()
        } else {
            locationService.requestLocation(this, 5000L, { location: GeoPoint ->
                onLocationReceived(location)
            }, {})
        }
    }

    override fun onResume() {
        super.onResume()
        val addressLine = viewModel.addressLine

        // Re-applies the stored address to the search field each time the screen resumes, skipping
        // null or empty text.
        if (!addressLine.isNullOrEmpty()) {
            autocompleteHandler.setQuery(autoCompleteFragment, addressLine)
        }
    }

    override fun onStart() {
        super.onStart()

        // launch the autocomplete only once, not on every start
        if (viewModel.savedMarkerPosition == null && viewModel.autocompleteAlreadyRun != true) {
            // Set before launching; the != true check also treats a null flag as not yet run.
            viewModel.autocompleteAlreadyRun = true
            autocompleteHandler.launchAutocomplete(this)
        }

    }

    /**
     * Converts 72dp to pixels for top and bottom padding, for example 144 px at a display density
     * of 2.0, then wires the marker, drag and tap handlers, frames the area and restores any saved
     * marker.
     */
    private fun configureMap() {
        val map = map!!
        val offset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 72f, resources.displayMetrics
        ).toInt()
        map.setPadding(0, offset, 0, offset)
        // Returning true marks the click as handled after zooming.
        map.setOnMarkerClickListener {
            zoomToMarker()
            true
        }
        // The marker already sits at the drop point, so only the stored position and address
        // change.
        map.setDragEndListener { latlng ->
            viewModel.savedMarkerPosition = latlng
            updateAddressText()
        }
        // A tap on the map moves the marker to the tapped point.
        map.setOnMapClickListener { latlng ->
            viewModel.savedMarkerPosition = latlng
            setupMarker()
            updateAddressText()
        }
        if (locationService.hasLocationPermission()) {
            map.enableMyLocation()
        }
        val countryBounds = getCountryBounds()

        map.moveToFilterArea(null, getCurrentLocation(), 0, countryBounds)

        // A position stored from the intent, from search or from a recreated activity is drawn
        // now, because setupMarker skipped it while the map was null.
        if (viewModel.savedMarkerPosition != null) {
            setupMarker()
            zoomToMarker()
        }

        // Only fills in the address when none was given; with no marker this does nothing.
        if (viewModel.addressLine == null) {
            updateAddressText()
        }
    }

    private fun applyPlace(
        address: String,
        latlng: GeoPoint
    ) {
        viewModel.addressLine = address
        viewModel.savedMarkerPosition = latlng
        setupMarker()

        val locationExtra = getLocationExtra()
        // With no starting location the pick is final and the activity returns at once; otherwise
        // the camera moves there so the user can adjust and press Accept.
        if (locationExtra == null) {
            returnResult()
        } else {
            map?.animateCameraZoom(latlng, 15f)
        }
    }

    /**
     * Throws without a stored position; a missing map makes this a silent no-op, and an existing
     * marker is moved rather than duplicated.
     */
    private fun setupMarker() {
        val latlng = viewModel.savedMarkerPosition
            ?: throw IllegalStateException("calling setupMarker without savedMarkerPosition")
        val map = this.map
        if (map != null) {
            if (marker == null) {
                marker = createMarker(latlng)

            } else {
                map.moveMarker(marker!!, latlng)
            }
        }
    }

    private fun createMarker(latLng: GeoPoint): Any {
        return map!!.addMarker(latLng, true)
    }

    /**
     * Zooms to level 15 on the marker's own position rather than the stored one.
     */
    private fun zoomToMarker() {
        val map = map
        if (map != null && marker != null) {
            val latlng = map.getMarkerPosition(marker!!)
            map.animateCameraZoom(latlng, 15f)
        }
    }

    /**
     * Every result is forwarded, with its request code, to the autocomplete handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        autocompleteHandler.onActivityResult(requestCode, resultCode, data)
    }
}
