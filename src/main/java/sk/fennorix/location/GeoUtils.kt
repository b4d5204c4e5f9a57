/*
 * Holds two helpers: a text comparison that treats null as empty, and a great-circle distance on a
 * sphere of radius 6371 km.
 */
package sk.fennorix.location

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {

    /** Whether two texts differ, a missing text counting as an empty one (AdSubmitViewModel). */
    fun textDiffers(a: String?, b: String?): Boolean = (a ?: "") != (b ?: "")

    object GeoDistance {
        private const val EARTH_RADIUS_KM = 6371.0

        /** Great-circle distance in km between two points given in degrees (haversine). */
        fun distanceBetween(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            // a is the squared half-chord term. For valid coordinates it stays within 0 to 1, as
            // sqrt and asin need.
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            // Example: from latitude 0 to 1 along one meridian, dLat is 0.01745 rad and a is about
            // 7.62e-5. asin(sqrt(a)) is then about 0.008727, which gives about 111.2 km.
            return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
        }
    }
}
