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
            setSegment(FetchOptions.DE)
            loggedInUser = "anna@example.local"
            nightMode = "Dark"
        }
        val again = AppSettings(context)
        assertEquals(FetchOptions.DE, again.segment)
        assertEquals("anna@example.local", again.loggedInUser)
        assertEquals("Dark", again.nightMode)
    }

    @Test
    fun segmentSwitchIsObserved() {
        val settings = AppSettings(context)
        assertNull(settings.segment)
        val seen = settings.segmentObservable.test()
        settings.setSegment(FetchOptions.CH)
        settings.setSegment(FetchOptions.AT)
        seen.assertValues(FetchOptions.CH, FetchOptions.AT)
        AppSettings(context).segmentObservable.test().assertValues(FetchOptions.AT)
    }
}
