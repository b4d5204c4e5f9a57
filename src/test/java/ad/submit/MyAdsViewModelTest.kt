/*
 * Checks that the own-ads list puts archived ads after live ones and otherwise sorts newest first.
 * The test logs in against the local server and stores the returned token in AccountManager. It
 * then assigns the view model's collaborators as properties and flips one seeded ad to archived
 * through the server's debug endpoint. After that it refreshes the model and drains the main
 * looper before reading adsLiveData. The archive flag is reset in a finally block, so the shared
 * seed returns to its starting state whether the assertion passes or not.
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
import app.text.UserAgentHolder
import auth.AuthApiClient
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.fennorix.location.CountryConfigs
import testing.LocalServer
import testing.await

@RunWith(RobolectricTestRunner::class)
class MyAdsViewModelTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Posts a form to the debug endpoint for one ad. Reading responseCode is what makes the POST
     * go out, and the status is returned, though the test ignores it.
     */
    private fun archive(adId: Int, archived: Int) =
        (URL("${LocalServer.url}/debug/ads/$adId").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.write("archived=$archived".toByteArray()); responseCode
        }

    @Test
    fun ownAdsListTheArchivedLastAndOtherwiseTheNewestFirst() {
        LocalServer.url
        UserAgentHolder.userAgent = "test"
        val settings = AppSettings(context).apply { setSegment(Segment.CH) }
        val configs = SegmentConfigStore(settings, CountryConfigs.instance)
        val names = AccountNameProviderImpl(settings)
        val api = JoomlaApi(context, Volley.newRequestQueue(context, HurlStack()), settings, configs, names)
        // await blocks until the login request finishes and yields the token.
        val token = AuthApiClient(api).login("anna@example.local", "anna-pass-1", "Full access").await()
        val account = Account("anna@example.local", AccountUtils.accountType(configs.current.joomlaAuthServer))
        // The account gets no password, only a token stored under the same token type that login
        // was given.
        AccountManager.get(context).run { addAccountExplicitly(account, null, null); setAuthToken(account, "Full access", token) }
        names.setAccountName(account.name)
        // The collaborators are set after construction, so all four must be assigned before
        // refresh is called.
        val model = MyAdsViewModel(SavedStateHandle()).apply {
            joomlaApi = api; loggedInUserProvider = names; this.context = this@MyAdsViewModelTest.context; segmentConfigurationManager = configs
        }

        archive(2, 1) // the seed's ad 2 (a day old) is newer than ad 1 (three days old)
        try {
            model.refresh(true).await()
            // Runs pending main-thread work so that whatever refresh delivers is in adsLiveData
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            // Only ids up to 2 are kept, so other ads on the server don't matter. By date alone ad
            // 2 would come first, so expecting [1, 2] shows that the archived ad sorts last.
            assertEquals(listOf(1, 2), model.adsLiveData.value!!.map { it.adId }.filter { it <= 2 })
        } finally {
            // Unarchives the ad even after a failure, so other tests against the same server see
            // the original seed.
            archive(2, 0)
        }
    }
}
