/*
 * Robolectric tests for AdSubmitViewModel. One checks when a new ad counts as changed. The others
 * fill the form for a signed-in CH user and submit it over a fake network that records every
 * request URL and fails each request with NoConnectionError. The tests then judge what was sent
 * from the recorded paths and count failures through the error callback.
 */
package ad.submit

import accounts.AccountUtils
import adfilter.AccountNameProviderImpl
import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import app.joomla.JoomlaApi
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import com.android.volley.Network
import com.android.volley.NoConnectionError
import com.android.volley.RequestQueue
import com.android.volley.toolbox.NoCache
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.fennorix.location.CountryConfigs

@RunWith(RobolectricTestRunner::class)
class AdSubmitViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The model gets the application context before any test step. The submit tests also set its
     * API client in fillTheForm.
     */
    private val model = AdSubmitViewModel(SavedStateHandle()).apply { this.context = this@AdSubmitViewModelTest.context }

    @Test
    fun aNewAdCountsAsChangedOnceAMainFieldIsFilled() {
        // A name and a phone alone leave the ad unchanged; setting the category is what flips
        // hasUnsavedChanges.
        model.setAdUserName("Anna")
        model.setAdPhone("123")
        assertFalse(model.hasUnsavedChanges())
        model.setSelectedCategory(16)
        assertTrue(model.hasUnsavedChanges())
    }

    /**
     * Written from the queue's network thread and read from the test thread, so a thread-safe list
     * is needed.
     */
    private val urls = CopyOnWriteArrayList<String>()
    /**
     * Raised by submit's error callback; submitAndWait waits for it to grow.
     */
    private var errors = 0

    /** A signed-in user's new ad, with no server to answer; the phone is left unset. */
    private fun fillTheForm(address: String?) {
        // Choosing CH makes configs.current the CH configuration, whose auth server names the
        // account type below.
        val settings = AppSettings(context).apply { setSegment(Segment.CH) }
        val configs = SegmentConfigStore(settings, CountryConfigs.instance)
        val names = AccountNameProviderImpl(settings).apply { setAccountName("anna@example.local") }
        val account = Account("anna@example.local", AccountUtils.accountType(configs.current.joomlaAuthServer))
        // Adding the account together with a token lets the API client find a signed-in user
        // without a login step.
        AccountManager.get(context).run { addAccountExplicitly(account, null, null); setAuthToken(account, "Full access", "t") }
        // Each request's URL is recorded and then the request fails, so no response ever arrives
        // and every submit ends in the error callback. start launches the queue's threads.
        val queue = RequestQueue(NoCache(), Network { urls.add(it.url); throw NoConnectionError() }).apply { start() }
        model.joomlaApi = JoomlaApi(context, queue, settings, configs, names)
        model.setAdTitle("Desk lamp")
        model.setAdDescription("Works well")
        model.setSelectedCategory(16)
        // Coordinates inside the CH bounds from CountryConfigs; the address line is the value
        // under test.
        model.setLocation(GeoPoint(47.37, 8.54), address, "Zurich", "ZH")
        model.setAdEmail("anna@example.local")
    }

    private fun submitAndWait() {
        val before = errors
        // submit must accept the form. Its success callback fails the test, because with no server
        // only the error callback can run.
        assertTrue(model.submit({ error("no server here") }, { errors++ }))
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper so that posted callbacks run, and stops once errors has grown or
        // after 10 s.
        while (errors == before && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    @Test
    fun withoutAContactNameNoAdIsSent() {
        fillTheForm("1 Test Street")
        model.setAdPhone("")
        submitAndWait()
        // No request reached the ad endpoint, so the missing name stopped the ad before it was
        // sent.
        assertTrue(urls.none { URL(it).path == "/api/ads/ad" })

        model.setAdUserName("Anna")
        submitAndWait()
        assertTrue(urls.any { URL(it).path == "/api/ads/ad" })
        // Two errors in all show that both submits ended in the error callback: the first without
        // sending the ad, the second after the ad request failed.
        assertEquals(2, errors)
    }

    @Test
    fun anAdWithoutAPhoneNumberIsSent() {
        fillTheForm("1 Test Street")
        model.setAdUserName("Anna")
        submitAndWait()
        assertTrue(urls.any { URL(it).path == "/api/ads/ad" })
    }

    @Test
    fun anAdWithoutAnAddressLineIsSent() {
        // A null address line still lets the ad request go out.
        fillTheForm(null)
        model.setAdUserName("Anna")
        model.setAdPhone("123")
        submitAndWait()
        assertTrue(urls.any { URL(it).path == "/api/ads/ad" })
    }
}
