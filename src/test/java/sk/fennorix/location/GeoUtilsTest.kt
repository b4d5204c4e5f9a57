/*
 * Checks the distance helpers against known values: two cities about 55 km apart, identical points
 * giving zero, and the length of one degree of latitude and of longitude near 47.
 */
package sk.fennorix.location

import org.junit.Assert.assertEquals
import org.junit.Test

class GeoUtilsTest {
    @Test
    fun distanceBetweenTwoPointsInKm() {
        // Vienna to Bratislava, about 55 km.
        assertEquals(55.1, GeoUtils.GeoDistance.distanceBetween(48.2082, 16.3738, 48.1486, 17.1077), 0.5)
        assertEquals(0.0, AdUtils.calcDistanceKm(47.0, 8.0, 47.0, 8.0), 1e-9)
        // One degree of latitude is about 111 km; one of longitude shrinks with the latitude.
        assertEquals(111.2, AdUtils.calcLatDistance(47.0, 8.0), 0.1)
        // 75.8 is 111.2 times cos 47° (about 0.682).
        assertEquals(75.8, AdUtils.calcLonDistance(8.0, 47.0), 0.2)
    }
}
