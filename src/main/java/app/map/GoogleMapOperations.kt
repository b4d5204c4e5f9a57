/*
 * Wraps a GoogleMap behind MapOperations, converting between GeoPoint and the library's LatLng in
 * both directions. The constructor sets the UI controls and a placeholder marker-click handler.
 * After that, callers register listeners, place and move markers, and move the camera. Markers
 * leave as Any and must come back unchanged, because getMarkerPosition and moveMarker cast them to
 * Marker. The map holds one listener of each kind, so each setter replaces the previous one.
 */
package app.map

import android.annotation.SuppressLint
import android.graphics.Point
import geo.GeoPoint
import app.segments.SegmentConfigStore.CountryBounds
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import sk.fennorix.dzo.data.AdFilter

class GoogleMapOperations(private val map: GoogleMap) : MapOperations {

    init {
        // Zoom buttons and gestures stay on while the toolbar, compass and my-location button are
        // hidden, so enableMyLocation shows the location dot without its button.
        map.uiSettings.apply {
            setMapToolbarEnabled(false)
            setZoomControlsEnabled(true)
            setZoomGesturesEnabled(true)
            setMyLocationButtonEnabled(false)
            setCompassEnabled(false)
        }
        // Marker clicks are consumed until setOnMarkerClickListener installs the caller's handler
        map.setOnMarkerClickListener { true }
    }

    override fun addMarker(point: GeoPoint, draggable: Boolean): Any =
        map.addMarker(
            MarkerOptions().position(LatLng(point.latitude, point.longitude)).draggable(draggable)
        )

    override fun setDragEndListener(listener: (GeoPoint) -> Unit) {
        map.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            // Only the drop position is forwarded and start and in-progress events are ignored, so
            // the listener fires once per drag.
            override fun onMarkerDragEnd(marker: Marker) {
                listener(GeoPoint(marker.position.latitude, marker.position.longitude))
            }
            override fun onMarkerDragStart(marker: Marker) {}
            override fun onMarkerDrag(marker: Marker) {}
        })
    }

    override fun setOnMapLoaded(listener: () -> Unit) {
        map.setOnMapLoadedCallback { listener() }
    }

    /**
     * Returns null while the map has no projection; fromScreenPoint does the same.
     */
    override fun toScreenPoint(point: GeoPoint): Point? =
        map.projection?.toScreenLocation(LatLng(point.latitude, point.longitude))

    override fun getMarkerPosition(marker: Any): GeoPoint =
        (marker as Marker).position.let { GeoPoint(it.latitude, it.longitude) }

    /**
     * Lint is suppressed here, so the caller must already hold a location permission or the
     * library throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    override fun enableMyLocation() {
        map.setMyLocationEnabled(true)
    }

    override fun animateCamera(point: GeoPoint) {
        map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(point.latitude, point.longitude)))
    }

    override fun animateCameraZoom(point: GeoPoint, zoom: Float) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude, point.longitude), zoom))
    }

    /**
     * The listener's result goes back to the map: true suppresses the default centering and info
     * window, and false lets them run.
     */
    override fun setOnMarkerClickListener(listener: () -> Boolean) {
        map.setOnMarkerClickListener { listener() }
    }

    override fun fromScreenPoint(point: Point): GeoPoint? =
        map.projection?.fromScreenLocation(point)?.let { GeoPoint(it.latitude, it.longitude) }

    override fun moveMarker(marker: Any, position: GeoPoint) {
        (marker as Marker).position = LatLng(position.latitude, position.longitude)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        map.setPadding(left, top, right, bottom)
    }

    override fun getCenter(): GeoPoint? =
        map.cameraPosition?.let { GeoPoint(it.target.latitude, it.target.longitude) }

    /**
     * Bounds with only padding need the map view to be laid out already, so call this after
     * layout, for example from setOnMapLoaded.
     */
    override fun moveToFilterArea(
        area: AdFilter.Area?,
        customLocationPoint: GeoPoint?,
        mapPadding: Int,
        countryBounds: CountryBounds
    ) {
        // An area takes precedence over customLocationPoint, which takes precedence over the
        // country bounds.
        if (area != null) {
            // The area is a box of half-sizes around its centre: centerLat 48.1 with radiusLat
            // 0.05 gives south 48.05 and north 48.15.
            val sw = LatLng(
                area.centerLat - area.radiusLat,
                area.centerLng - area.radiusLng
            )
            val ne = LatLng(
                area.centerLat + area.radiusLat,
                area.centerLng + area.radiusLng
            )
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds(sw, ne), mapPadding))
            // Re-centres exactly on the area centre while keeping the zoom chosen by the bounds
            // fit.
            map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(area.centerLat, area.centerLng)))
        } else if (customLocationPoint != null) {
            // A single point has no extent, so a fixed zoom of 15 is used.
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(customLocationPoint.latitude, customLocationPoint.longitude), 15F)
            )
        } else {
            // p1 is taken as the south-west corner and p2 as the north-east, and LatLngBounds
            // rejects a south latitude above the north one.
            map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds(
                        LatLng(countryBounds.p1Lat, countryBounds.p1Lng),
                        LatLng(countryBounds.p2Lat, countryBounds.p2Lng)
                    ),
                    mapPadding
                )
            )
        }
    }

    override fun moveCameraZoom(center: GeoPoint, zoom: Float) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(center.latitude, center.longitude), zoom))
    }

    override fun setOnMapClickListener(listener: (GeoPoint) -> Unit) {
        map.setOnMapClickListener { listener(GeoPoint(it.latitude, it.longitude)) }
    }

    override fun animateToBounds(sw: GeoPoint, ne: GeoPoint, padding: Int) {
        map.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                LatLngBounds(LatLng(sw.latitude, sw.longitude), LatLng(ne.latitude, ne.longitude)),
                padding
            )
        )
    }
}
