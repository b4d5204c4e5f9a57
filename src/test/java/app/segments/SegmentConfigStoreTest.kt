/*
 * Checks that SegmentConfigStore resolves the configuration for the current AppSettings segment
 * from CountryConfigs and streams a new configuration on each segment switch. The server URL comes
 * from the "server.url" system property. That property is shared by the whole JVM, so its value is
 * saved at construction and put back after each test.
 */
package app.segments

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.fennorix.location.CountryConfigs

@RunWith(RobolectricTestRunner::class)
class SegmentConfigStoreTest {
    private val settings = AppSettings(RuntimeEnvironment.getApplication())

    private val serverUrl = System.getProperty("server.url")

    @After
    fun restoreServerUrl() {
        System.setProperty("server.url", serverUrl)
    }

    @Test
    fun currentConfigurationFollowsTheSegmentAndTheServerSetting() {
        System.setProperty("server.url", "http://server.example.local:9000")
        val store = SegmentConfigStore(settings, CountryConfigs.instance)
        // Subscribed before any segment is stored, yet the observed values are only "at" and "de",
        // so nothing is emitted while the segment is absent.
        val observed = store.observeConfig().map { it.ixriDexApiCredentials.notifSegment }.test()
        settings.setSegment(Segment.AT)
        assertEquals("http://server.example.local:9000", store.current.joomlaUrl)
        assertEquals("at", store.current.ixriDexApiCredentials.notifSegment)
        settings.setSegment(Segment.DE)
        observed.assertValues("at", "de")
        // CountryConfigs holds CH, AT and DE in that order and no SK entry, which the next test
        // relies on.
        assertEquals(listOf(Segment.CH, Segment.AT, Segment.DE), CountryConfigs.instance.value.map { it.first })
    }

    @Test
    fun unknownSegmentHasNoConfiguration() {
        val store = SegmentConfigStore(settings, CountryConfigs.instance)
        // With no segment stored, current throws NullPointerException. With SK, which has no
        // configuration, getConfig returns null, current throws IllegalStateException and
        // observeConfig fails with the same type.
        assertThrows(NullPointerException::class.java) { store.current }
        settings.setSegment(Segment.SK)
        assertNull(store.getConfig(Segment.SK))
        assertThrows(IllegalStateException::class.java) { store.current }
        store.observeConfig().test().assertError(IllegalStateException::class.java)
    }
}
