package app.map

import android.annotation.SuppressLint
import android.graphics.Point
import geo.GeoPoint
import app.segments.SegmentConfigStore.CountryBounds
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import e5.b_2
import e5.c_2
import g5.d_2
import sk.fennorix.dzo.data.AdFilter

/**
 * Map settings are applied once in init, so every instance starts with the same configuration.
 */
class GoogleMapOperations(private val map: c_2) : MapOperations {

    init {
        map.e().apply {
            b(false)
            d(true)
            e(true)
            c(false)
            a(false)
        }
    }

    /**
     * This uses the same call as setOnMarkerClickListener, so each added marker re-installs a
     * handler that consumes clicks.
     */
    override fun addMarker(point: GeoPoint, draggable: Boolean): Any =
        map.a(
            d_2().I(LatLng(point.latitude, point.longitude)).r(draggable)
        ).also {
            // Marker clicks are consumed
            map.j { true }
        }

    override fun setDragEndListener(listener: (GeoPoint) -> Unit) {
        map.k(object : c_2.d_2 {
            // Only this callback forwards the dropped position; the other two are left empty.
            override fun a(marker: g5.c_2) {
                listener(GeoPoint(marker.a().o, marker.a().p))
            }
            override fun b(marker: g5.c_2) {}
            override fun c(marker: g5.c_2) {}
        })
    }

    override fun setOnMapLoaded(listener: () -> Unit) {
        map.h { listener() }
    }

    override fun toScreenPoint(point: GeoPoint): Point? =
        map.d()?.b(LatLng(point.latitude, point.longitude))

    /**
     * The marker must be a value returned by addMarker; any other type throws ClassCastException.
     */
    override fun getMarkerPosition(marker: Any): GeoPoint =
        (marker as g5.c_2).a().let { GeoPoint(it.o, it.p) }

    @SuppressLint("MissingPermission")
    override fun enableMyLocation() {
        map.g(true)
    }

    override fun animateCamera(point: GeoPoint) {
        map.b(b_2.a(LatLng(point.latitude, point.longitude)))
    }

    override fun animateCameraZoom(point: GeoPoint, zoom: Float) {
        map.b(b_2.c(LatLng(point.latitude, point.longitude), zoom))
    }

    override fun setOnMarkerClickListener(listener: () -> Boolean) {
        map.j { listener() }
    }

    override fun fromScreenPoint(point: Point): GeoPoint? =
        map.d()?.a(point)?.let { GeoPoint(it.o, it.p) }

    override fun moveMarker(marker: Any, position: GeoPoint) {
        (marker as g5.c_2).b(LatLng(position.latitude, position.longitude))
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        map.l(left, top, right, bottom)
    }

    override fun getCenter(): GeoPoint? =
        map.c()?.let { GeoPoint(it.o.o, it.o.p) }

    override fun moveToFilterArea(
        area: AdFilter.Area?,
        customLocationPoint: GeoPoint?,
        mapPadding: Int,
        countryBounds: CountryBounds
    ) {
        // The area wins, then the custom point at zoom 15, then the country bounds.
        if (area != null) {
            // Example: centre 48.0, 17.0 with radius 0.5, 1.0 gives southwest 47.5, 16.0 and
            // northeast 48.5, 18.0.
            val sw = LatLng(
                area.getCenterLat() - area.getRadiusLat(),
                area.getCenterLng() - area.getRadiusLng()
            )
            val ne = LatLng(
                area.getCenterLat() + area.getRadiusLat(),
                area.getCenterLng() + area.getRadiusLng()
            )
            map.f(b_2.b(LatLngBounds(sw, ne), mapPadding))
            // This is issued after the bounds update, built the way animateCamera builds it, for
            // the area centre.
            map.f(b_2.a(LatLng(area.getCenterLat(), area.getCenterLng())))
        } else if (customLocationPoint != null) {
            map.f(
                b_2.c(LatLng(customLocationPoint.latitude, customLocationPoint.longitude), 15F)
            )
        } else {
            // P1 is used as southwest and P2 as northeast; LatLngBounds rejects a southwest
            // latitude above the northeast one.
            map.f(
                b_2.b(
                    LatLngBounds(
                        LatLng(countryBounds.getP1Lat(), countryBounds.getP1Lng()),
                        LatLng(countryBounds.getP2Lat(), countryBounds.getP2Lng())
                    ),
                    mapPadding
                )
            )
        }
    }

    override fun moveCameraZoom(center: GeoPoint, zoom: Float) {
        map.f(b_2.c(LatLng(center.latitude, center.longitude), zoom))
    }

    override fun setOnCameraMoveListener(listener: (GeoPoint) -> Unit) {
        map.i { listener(GeoPoint(it.o, it.p)) }
    }

    override fun animateToBounds(sw: GeoPoint, ne: GeoPoint, padding: Int) {
        map.b(
            b_2.b(
                LatLngBounds(LatLng(sw.latitude, sw.longitude), LatLng(ne.latitude, ne.longitude)),
                padding
            )
        )
    }
}
