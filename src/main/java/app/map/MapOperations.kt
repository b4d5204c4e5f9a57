/*
 * Describes map actions in library-neutral terms, using GeoPoint coordinates and screen Points so
 * that callers never touch the map SDK's types.
 */
package app.map

import android.graphics.Point
import geo.GeoPoint
import app.segments.SegmentConfigStore.CountryBounds
import sk.fennorix.dzo.data.AdFilter

interface MapOperations {
    /**
     * The returned handle is opaque; pass it back unchanged to getMarkerPosition or moveMarker of
     * the same implementation.
     */
    fun addMarker(point: GeoPoint, draggable: Boolean = false): Any
    fun setDragEndListener(listener: (GeoPoint) -> Unit)
    fun setOnMapLoaded(listener: () -> Unit)
    fun toScreenPoint(point: GeoPoint): Point?
    fun fromScreenPoint(point: Point): GeoPoint?
    fun getMarkerPosition(marker: Any): GeoPoint
    fun moveMarker(marker: Any, position: GeoPoint)
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int)
    fun getCenter(): GeoPoint?
    fun enableMyLocation()
    fun animateCamera(point: GeoPoint)
    fun animateCameraZoom(point: GeoPoint, zoom: Float)
    fun moveCameraZoom(center: GeoPoint, zoom: Float)
    /**
     * The Boolean the listener returns decides whether the marker click is consumed.
     */
    fun setOnMarkerClickListener(listener: () -> Boolean)
    fun setOnMapClickListener(listener: (GeoPoint) -> Unit)
    fun animateToBounds(sw: GeoPoint, ne: GeoPoint, padding: Int)
    fun moveToFilterArea(
        area: AdFilter.Area?,
        customLocationPoint: GeoPoint?,
        mapPadding: Int,
        countryBounds: CountryBounds
    )
}
