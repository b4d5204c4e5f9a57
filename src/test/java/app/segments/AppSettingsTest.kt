/*
 * Checks that AppSettings persists the segment, logged-in user and night mode so a fresh instance
 * on the same context reads them back, and that segmentObservable reports segment switches.
 */
package app.segments

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsAreKeptAcrossInstances() {
        AppSettings(context).apply {
            setSegment(Segment.DE)
            loggedInUser = "anna@example.local"
            nightMode = "Dark"
        }
        val again = AppSettings(context)
        assertEquals(Segment.DE, again.segment)
        assertEquals("anna@example.local", again.loggedInUser)
        assertEquals("Dark", again.nightMode)
    }

    @Test
    fun segmentSwitchIsObserved() {
        val settings = AppSettings(context)
        // Nothing is stored yet in this test's application, so the segment starts as null.
        assertNull(settings.segment)
        val seen = settings.segmentObservable.test()
        settings.setSegment(Segment.CH)
        settings.setSegment(Segment.AT)
        // The subscription was made while no segment was stored, and it reports only the two
        // switches. A new instance's observable immediately yields the stored AT.
        seen.assertValues(Segment.CH, Segment.AT)
        AppSettings(context).segmentObservable.test().assertValues(Segment.AT)
    }
}
