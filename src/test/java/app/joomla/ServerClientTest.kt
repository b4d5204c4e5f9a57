/*
 * Runs the app's server clients end to end against the local server over a real Volley HurlStack
 * queue. One test registers a user and posts an ad with an uploaded photo. It then syncs the feed
 * and messages the ad's owner, checking each step through the debug state. Another test installs a
 * shadow AccountManager that hands out a configurable renewed token, to check that a rejected
 * token is dropped and the call retried once. A last test checks that only enabled notification
 * filters reach the push server.
 */
package app.joomla

import accounts.AccountUtils
import adfilter.AccountNameProviderImpl
import android.accounts.Account
import android.accounts.AccountManager
import app.network.JsonRequest
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import app.text.UserAgentHolder
import auth.AuthApiClient
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import ixridex.BroadcastTokenProvider
import ixridex.FirebaseTokenSource
import ixridex.IxriDexApi
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import network.models.AdSubmissionInfo
import network.models.ContactMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccountManager
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.location.CountryConfigs
import testing.LocalServer
import testing.await

/** The app's server client against stubs/server: JoomlaApi, AuthApiClient and IxriDexApi. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ServerClientTest.RenewingAccountManager::class])
class ServerClientTest {
    /** Stands in for the app's authenticator: once a token is dropped, the next one is `renewed`. */
    @Implements(AccountManager::class)
    class RenewingAccountManager : ShadowAccountManager() {
        /**
         * Falls back to renewed only when the stored token is missing, and counts each fallback.
         */
        @Implementation
        override fun blockingGetAuthToken(account: Account, type: String, notify: Boolean): String? =
            super.blockingGetAuthToken(account, type, notify) ?: renewed.also { renewals++ }

        /**
         * These fields live in the companion, so they outlast each test. Tests set both before
         * relying on them.
         */
        companion object { var renewed: String? = null; var renewals = 0 }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val queue = Volley.newRequestQueue(context, HurlStack())
    private lateinit var settings: AppSettings
    private lateinit var configs: SegmentConfigStore
    private lateinit var names: AccountNameProviderImpl
    private lateinit var api: JoomlaApi
    private lateinit var auth: AuthApiClient

    @Before
    fun setUp() {
        LocalServer.url
        UserAgentHolder.userAgent = "test"
        settings = AppSettings(context).apply { setSegment(Segment.CH) }
        configs = SegmentConfigStore(settings, CountryConfigs.instance)
        names = AccountNameProviderImpl(settings)
        api = JoomlaApi(context, queue, settings, configs, names)
        auth = AuthApiClient(api)
    }

    private fun signIn(email: String, token: String) {
        // The account type comes from the current segment's auth server. The token is stored under
        // "Full access", and the account is made the logged-in user.
        val account = Account(email, AccountUtils.accountType(configs.current.joomlaAuthServer))
        AccountManager.get(context).run { addAccountExplicitly(account, null, null); setAuthToken(account, "Full access", token) }
        names.setAccountName(email)
    }

    @Test
    fun registerPostAnAdWithAPhotoSyncTheFeedAndMessageTheAdvertiser() {
        val email = "new.user@example.local"
        assertTrue(auth.isEmailAvailable(email).await())
        val id = auth.register("New User", email, "new-pass-1", null).await()
        signIn(email, auth.login(email, "new-pass-1", "Full access").await())
        // getUserInfo with -1 returns the logged-in user, whose id matches the one registration
        // returned.
        assertEquals("$id", api.getUserInfo(-1).await().id)

        val photo = File(context.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        val uploaded = api.uploadImages("Desk lamp", arrayOf(photo.path)).await()
        api.submitNewAd(AdSubmissionInfo("Desk lamp", "Works well", uploaded.toTypedArray(), null, null, null,
            47.37f, 8.54f, "1 Test Street", 1, "Zurich", "ZH", "New User", email, null, null)).await()
        val ad = api.getUserAds().await().single()
        val image = URL(api.getImageUrl(ad.images.single().path)).openConnection() as HttpURLConnection
        assertEquals(200, image.responseCode)

        // With no known ids and a date of 0, the sync returns the whole segment, the new ad
        // included.
        val diff = api.requestSegmentAds(emptyList(), 0, Segment.CH).await()
        assertTrue(diff.updated.any { it.adId == ad.adId && it.title == "Desk lamp" })
        api.sendMessage(ContactMessage(ad.adId, "Ben Sample", "ben@example.local", "Still there?")).await()
        // The server's debug state must record the message against the new ad and its owner's id.
        assertTrue(LocalServer.get("/debug/state").contains("\"adId\":${ad.adId},\"toUserId\":$id"))
    }

    @Test
    fun rejectedTokenIsDroppedAndTheCallRetriedOnce() {
        RenewingAccountManager.renewed = auth.login("anna@example.local", "anna-pass-1", "Full access").await()
        RenewingAccountManager.renewals = 0
        signIn("anna@example.local", "stale")
        // The stale token is rejected and dropped. The renewed valid token then lets the single
        // retry succeed.
        assertEquals("anna@example.local", api.getUserInfo(-1).await().email)

        RenewingAccountManager.renewed = "also-stale"
        signIn("anna@example.local", "stale")
        // This time the renewal is rejected too. There is no second retry, and the
        // NotAuthorizedError arrives as the cause.
        val error = runCatching { api.getUserInfo(-1).await() }.exceptionOrNull()
        assertTrue(error?.cause is JsonRequest.NotAuthorizedError)
        // One renewal per call over the two calls.
        assertEquals(2, RenewingAccountManager.renewals)
    }

    @Test
    fun notificationFiltersReachThePushServer() {
        val push = IxriDexApi(configs, queue, FirebaseTokenSource(BroadcastTokenProvider(context, "gms")), settings)
        push.updateFilters(listOf(
            AdFilter(null, listOf("lamp"), AdFilter.Area(47.37, 8.54, 0.1, 0.2), listOf(1), true, Segment.CH, 1),
            AdFilter(null, listOf("sofa"), null, listOf(2), false, Segment.CH, 2))).await()
        val state = LocalServer.get("/debug/state")
        // The enabled lamp filter is stored, and the disabled sofa filter never reaches the
        // server.
        assertTrue(state.contains("\"keywords\":[\"lamp\"]") && !state.contains("sofa"))
    }
}
