/*
 * Walks the signed-in user's My profile screen in the CH segment through MainActivity, against the
 * local server's real API. signIn registers and logs in a fresh user, stores the account and token
 * in AccountManager and submits two ads. Each test then opens My profile from the drawer and waits
 * with until for screens and data. Checks read the server's /debug/state through user and ad, and
 * closeScreens deletes the user's ads afterwards. The password change is followed until it lands
 * on the AccountManager account, including when the form is left before the server answers.
 */
package sk.fennorix.dzo.uicontrollers

import accounts.AccountUtils
import adfilter.ImageResizer
import android.accounts.Account
import android.accounts.AccountManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.segments.Segment
import auth.AuthApiClient
import gratis.zu.verschenken.R
import network.models.AdSubmissionInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import sk.fennorix.location.MainActivity
import sk.fennorix.location.appComponent
import testing.AuthenticatingAccountManager
import testing.LocalServer
import testing.await
import testing.currentScreen
import testing.settle
import testing.until

/** Issue 13 from the drawer: the profile and its changes, editing and deleting one's own ads. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AuthenticatingAccountManager::class])
class MyProfileFromTheDrawerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Finds the one server-side user with this email; single throws if none or several match,
     * which the unique email per test avoids.
     */
    private fun user(email: String) = JSONObject(LocalServer.get("/debug/state")).getJSONArray("users")
        .let { users -> (0 until users.length()).map { users.getJSONObject(it) }.single { it.getString("email") == email } }

    /**
     * Returns null once the ad is gone from the server, which the delete checks rely on.
     */
    private fun ad(id: Int) = JSONObject(LocalServer.get("/debug/state")).getJSONArray("ads")
        .let { ads -> (0 until ads.length()).map { ads.getJSONObject(it) }.singleOrNull { it.getInt("id") == id } }

    private val component = app.appComponent
    private val accounts = AccountManager.get(app)

    /** The app makes one ImageResizer per process; each test here starts an app of its own. */
    @Before
    fun oneResizerPerApp() = ImageResizer::class.java.getDeclaredField("initialized").run { isAccessible = true; setBoolean(null, false) }

    /** Dora, signed in with her password and two ads in CH; returns her account. */
    private fun signIn(email: String): Account {
        // Read for its side effect alone; the value is unused.
        LocalServer.url
        // The segment must be set here, before the segment config store is read below for the
        // account type.
        component.provideAppSettings().apply { setSegment(Segment.CH); isPrivacyPolicyWarningPresented = true }
        val api = component.provideNetworkClient()
        val auth = AuthApiClient(api)
        // Registers on the server first, so the login below succeeds with the same password.
        auth.register("Dora Giver", email, "dora-pass", "+41000000001").await()
        val account = Account(email, AccountUtils.accountType(component.provideSegmentConfigStore().current.joomlaAuthServer))
        // The account keeps the password and a "method" of "password"; the password change is
        // later checked through getPassword on this account.
        accounts.addAccountExplicitly(account, "dora-pass", null)
        accounts.setUserData(account, "method", "password")
        // The token from a real login is stored under the "Full access" type.
        accounts.setAuthToken(account, "Full access", auth.login(email, "dora-pass", "Full access").await())
        component.provideAccountNameProvider().setAccountName(email)
        // Two ads are submitted, so the profile's list can be waited on until it holds exactly two
        // rows.
        for (title in listOf("Garden chair", "Flower pot")) {
            api.submitNewAd(AdSubmissionInfo(title, "Pick up in the garden", null, null, null, null, 47.37f, 8.54f,
                "1 Test Street", 2, "Zurich", "ZH", "Dora Giver", email, "+41000000001", false)).await()
        }
        return account
    }

    /**
     * Set by myProfile so closeScreens can tear the activity down; tests that build their own
     * activity leave it unset.
     */
    private var screens: ActivityController<MainActivity>? = null

    /** The screens a test opened close with it and Dora's ads leave the server's feed, so nothing of a test reaches the next. */
    @After
    fun closeScreens() {
        // Takes the activity through pause, stop and destroy, when one was opened.
        screens?.pause()?.stop()?.destroy()
        // Deletes every ad the signed-in user still has, waiting for each delete in turn, so the
        // shared server starts the next test without them.
        component.provideNetworkClient().run { getUserAds().await().forEach { deleteAd(it.adId).await() } }
    }

    /** The drawer's profile view opens My profile; returns the activity once the profile and ads show. */
    private fun myProfile(email: String): MainActivity {
        // The controller goes into screens before setup, so the activity is closed after the test
        // even when a later step fails.
        val main = Robolectric.buildActivity(MainActivity::class.java).also { screens = it }.setup().get()
        main.findViewById<View>(R.id.profile_view).performClick()
        until("My profile") { main.currentScreen() is MyProfileFragment }
        val screen = main.currentScreen()!!.requireView()
        // Waits until the email shows and the list has laid out both ads as children.
        until("profile and ads") { screen.findViewById<TextView>(R.id.email).text == email && screen.findViewById<RecyclerView>(R.id.recyclerView).childCount == 2 }
        return main
    }

    @Test
    fun changeTheProfileThePasswordAndOwnAds() {
        // A unique email per run keeps user(email) matching a single user on the shared server.
        val email = "dora${System.nanoTime()}@example.local"
        val account = signIn(email)
        val auth = AuthApiClient(component.provideNetworkClient())
        // Built here without being stored in screens, so closeScreens does not destroy this
        // activity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.profile_view).performClick()
        until("My profile") { main.currentScreen() is MyProfileFragment }
        var screen = main.currentScreen()!!.requireView()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits on the adapter's item count, which does not need the rows to be laid out.
        until("profile and ads") { screen.findViewById<TextView>(R.id.email).text == email && list.adapter?.itemCount == 2 }
        assertEquals("+41000000001", screen.findViewById<TextView>(R.id.phone).text.toString())

        screen.findViewById<View>(R.id.fab).performClick()
        // The FAB starts AddAnAdActivity for a result; only the started intent is checked.
        assertEquals("sk.fennorix.location.AddAnAdActivity", shadowOf(main).nextStartedActivityForResult.intent.component!!.className)

        // Profile: an empty name is refused; name and phone are saved; then the password
        screen.findViewById<View>(R.id.user_info_layout).performClick()
        until("profile form") { main.currentScreen() is ModifyProfileFragment }
        screen = main.currentScreen()!!.requireView()
        until("profile form filled") { screen.findViewById<EditText>(R.id.name).text.toString() == "Dora Giver" }
        screen.findViewById<EditText>(R.id.name).setText("")
        screen.findViewById<View>(R.id.fab).performClick()
        settle(1000)
        // An empty name keeps the form open after a second of settling.
        assertTrue(main.currentScreen() is ModifyProfileFragment)
        screen.findViewById<EditText>(R.id.name).setText("Dora Renamed")
        screen.findViewById<EditText>(R.id.phone).setText("+41000000002")
        screen.findViewById<View>(R.id.fab).performClick()
        // The save is checked on the server, together with the new phone number.
        until("profile saved") { user(email).getString("name") == "Dora Renamed" }
        assertEquals("+41000000002", user(email).getString("phone"))

        until("back on My profile") { main.currentScreen() is MyProfileFragment }
        main.currentScreen()!!.requireView().findViewById<View>(R.id.user_info_layout).performClick()
        until("profile form") { main.currentScreen() is ModifyProfileFragment }
        screen = main.currentScreen()!!.requireView()
        until("profile form filled") { screen.findViewById<EditText>(R.id.email).text.toString() == email }
        screen.findViewById<View>(R.id.password_button).performClick()
        // The password dialog is the latest one shown; its positive button submits the new
        // password.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.password)!!.setText("dora-pass-2")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the new password is written onto the AccountManager account.
        until("password on the account") { accounts.getPassword(account) == "dora-pass-2" }
        // A login with the new password must also succeed on the server.
        auth.login(email, "dora-pass-2", "Full access").await()
        main.onBackPressed()

        // Own ads: an empty title is refused; title and reserved are saved
        until("back on My profile") { main.currentScreen() is MyProfileFragment }
        screen = main.currentScreen()!!.requireView()
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerView)
        until("ads") { rows.adapter?.itemCount == 2 && rows.childCount == 2 }
        // Row order is not assumed: both adapter ids are looked up on the server to find which one
        // is the chair.
        val ids = (0..1).map { rows.adapter!!.getItemId(it).toInt() }
        val chair = ids.indexOfFirst { ad(it)!!.getString("title") == "Garden chair" }
        // With two rows, 1 - chair is the other index: a chair at 0 puts the pot at 1, and a chair
        // at 1 puts it at 0.
        val (chairId, potId) = ids[chair] to ids[1 - chair]
        rows.getChildAt(chair).findViewById<View>(R.id.foreground).performClick()
        until("ad form") { main.currentScreen() is MyAdsEdit }
        screen = main.currentScreen()!!.requireView()
        val title = screen.findViewById<EditText>(R.id.ad_title)
        until("ad form filled") { title.text.toString() == "Garden chair" }
        // A title of only a space is refused; a second later the server still has the old title.
        title.setText(" ")
        screen.findViewById<View>(R.id.fab).performClick()
        settle(1000)
        assertEquals("Garden chair", ad(chairId)!!.getString("title"))
        title.setText("Blue garden chair")
        // Reserved is switched on in the same save as the new title.
        screen.findViewById<Switch>(R.id.reserved_switch).isChecked = true
        screen.findViewById<View>(R.id.fab).performClick()
        until("ad saved") { ad(chairId)!!.getString("title") == "Blue garden chair" }
        assertTrue(ad(chairId)!!.getBoolean("reserved"))

        // Deleting asks first
        until("back on My profile") { main.currentScreen() is MyProfileFragment }
        val again = main.currentScreen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        until("ads") { again.childCount == 2 }
        // Picks the pot's row by its adapter id, since the list order after the edit is not
        // assumed.
        again.getChildAt((0..1).single { again.adapter!!.getItemId(it).toInt() == potId }).findViewById<View>(R.id.foreground).performClick()
        until("ad form") { main.currentScreen() is MyAdsEdit }
        main.currentScreen()!!.requireView().findViewById<View>(R.id.context_menu_button).performClick()
        // The context menu button opens a confirmation instead of deleting at once; the ad is
        // still on the server while the dialog shows.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ad(potId) != null)
        // In this dialog, the negative button is the one that goes on to delete.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        until("ad deleted") { ad(potId) == null }
        until("back on My profile") { main.currentScreen() is MyProfileFragment }

        // The feed has both changes after its next sync
        val feed = component.provideFilterRepository()
        // After a fresh sync of the CH feed, the renamed chair must be there and the lookup of the
        // deleted pot must fail.
        feed.fetchFromNetwork(Segment.CH).await()
        assertEquals("Blue garden chair", feed.findAd(Segment.CH, chairId).await().title)
        assertTrue(runCatching { feed.findAd(Segment.CH, potId).await() }.isFailure)
    }

    @Test
    fun theAdFormShowsTheAdsContactEmail() {
        val email = "dora${System.nanoTime()}@example.local"
        signIn(email)
        val main = myProfile(email)
        main.currentScreen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
            .findViewById<View>(R.id.foreground).performClick()
        // the form, filled from the list's copy of the ad before the server answers
        repeat(1000) { if ((main.currentScreen() as? MyAdsEdit)?.view == null) shadowOf(Looper.getMainLooper()).runOneTask() }
        // Main-looper tasks run one at a time, at most 1000 of them, only until the form's view
        // exists, so the email read next comes before later tasks run.
        val form = main.currentScreen()!!.requireView()
        assertEquals(email, form.findViewById<EditText>(R.id.ad_user_email).text.toString())
    }

    @Test
    fun thePasswordChangedWhileLeavingTheFormReachesTheAccount() {
        val email = "dora${System.nanoTime()}@example.local"
        val account = signIn(email)
        val main = myProfile(email)
        main.currentScreen()!!.requireView().findViewById<View>(R.id.user_info_layout).performClick()
        // Waits on the form's email rather than on its type alone, so the password button belongs
        // to a form that is already filled.
        until("profile form filled") { (main.currentScreen() as? ModifyProfileFragment)?.view?.findViewById<EditText>(R.id.email)?.text?.toString() == email }
        main.currentScreen()!!.requireView().findViewById<View>(R.id.password_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.password)!!.setText("dora-pass-3")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.onBackPressed()   // before the server answers
        // The new password must still reach the account, although the form was left first.
        until("password on the account") { accounts.getPassword(account) == "dora-pass-3" }
    }

    @Test
    fun theAdListLetsGoOfMyProfilesViewWhenTheProfileFormOpens() {
        val email = "dora${System.nanoTime()}@example.local"
        signIn(email)
        val main = myProfile(email)
        // The adapter is kept so that it can be checked afterwards for any RecyclerView still
        // observing it.
        val adapter = main.currentScreen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!
        main.currentScreen()!!.requireView().findViewById<View>(R.id.user_info_layout).performClick()
        until("profile form") { main.currentScreen() is ModifyProfileFragment }
        // Once the profile form replaces My profile, the list's adapter has no observers left.
        assertFalse(adapter.hasObservers())
    }
}
