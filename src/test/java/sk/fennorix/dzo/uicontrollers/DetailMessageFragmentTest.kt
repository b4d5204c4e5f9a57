/*
 * Drives the DE segment's detail screen end to end against the local server. A signed-in account
 * is put into AccountManager, a feed ad is opened, and the message form reached through the mail
 * button's dialog is checked, left and reopened, then sent. The local helpers look views up again
 * through screen(home) on every call, because each navigation replaces the fragment. After the
 * send, the server's debug state and the drawer's Contacted ads list confirm that the message
 * arrived and the ad is marked.
 */
package sk.fennorix.dzo.uicontrollers

import accounts.AccountUtils
import adfilter.AccountNameProviderImpl
import android.accounts.Account
import android.accounts.AccountManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import gratis.zu.verschenken.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import sk.fennorix.dzo.uicontrollers.DetailScreens.openDetail
import sk.fennorix.dzo.uicontrollers.DetailScreens.screen
import sk.fennorix.dzo.uicontrollers.DetailScreens.tapForDialog
import sk.fennorix.dzo.uicontrollers.DetailScreens.texts
import sk.fennorix.location.CountryConfigs
import testing.App
import testing.LocalServer

/** Messaging an advertiser from the detail screen, and the drawer's Contacted list. */
@RunWith(RobolectricTestRunner::class)
class DetailMessageFragmentTest {
    @Test
    fun theMessageIsPrefilledCheckedKeptAsDraftSentAndTheAdListedAsContacted() {
        val app = RuntimeEnvironment.getApplication()
        val settings = AppSettings(app).apply { setSegment(Segment.DE) }
        // The account type comes from the current segment's auth server, so the segment must
        // already be DE, as the line above sets it.
        val account = Account("ben@example.local", AccountUtils.accountType(SegmentConfigStore(settings, CountryConfigs.instance).current.joomlaAuthServer))
        // The token comes from a real login to the local server and is stored under the "Full
        // access" token type; the account itself holds no password.
        AccountManager.get(app).run { addAccountExplicitly(account, null, null); setAuthToken(account, "Full access", DetailScreens.login("ben@example.local", "ben-pass-2")) }
        AccountNameProviderImpl(settings).setAccountName("ben@example.local")
        val home = App.home()
        openDetail(home, "Child's bicycle", "16 inch wheels, blue, with stabilisers.")

        // These helpers resolve the current screen again on each call, so they keep working after
        // the form is closed and reopened.
        fun field(id: Int) = screen(home).requireView().findViewById<EditText>(id)
        fun fields() = listOf(R.id.name, R.id.email, R.id.message).map { field(it).text.toString() }
        fun openForm() {
            tapForDialog(screen(home).requireView().findViewById(R.id.fab_mail)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            // Waits up to 5000 ms until the form is the current screen and its email field is
            // filled, which marks the prefill as done.
            App.settle(5000) { screen(home) is DetailMessageFragment && field(R.id.email).text.isNotEmpty() }
        }
        fun send() = screen(home).requireView().findViewById<View>(R.id.fab)

        openForm()
        // The name and email come prefilled for the signed-in account, while the message starts
        // empty.
        assertEquals(listOf("Ben Sample", "ben@example.local", ""), fields())
        field(R.id.email).setText("ben@")
        // An email such as "ben@" is refused before any send, with a dialog showing a title, a
        // message and a button.
        assertEquals(listOf("Error", "Please enter a valid email address.", "OK"), texts(tapForDialog(send())))
        field(R.id.email).setText("ben@example.local")
        // Once the email is valid, an empty message is the next thing refused; index 1 is the
        // dialog's message text.
        assertEquals("Please enter a message.", texts(tapForDialog(send()))[1])

        field(R.id.name).setText("Ben S.")
        field(R.id.message).setText("Could I pick the bicycle up on Saturday?")
        // Leaves with back instead of sending; the reopened form below must show the edited name
        // and the message again as a draft.
        home.onBackPressed()
        App.settle(3000) { screen(home) is DetailFragment }
        openForm()
        assertEquals(listOf("Ben S.", "ben@example.local", "Could I pick the bicycle up on Saturday?"), fields())

        send().performClick()
        // A successful send returns to the detail screen within 8000 ms.
        App.settle(8000) { screen(home) is DetailFragment }
        assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast())
        val state = LocalServer.get("/debug/state")
        // The whole state is the assertion's message, so a failure shows what the server stored;
        // adId 2 and toUserId 1 are what the server must have recorded for this ad and its
        // advertiser.
        assertTrue(state, "\"adId\":2,\"toUserId\":1,\"name\":\"Ben S.\",\"email\":\"ben@example.local\",\"message\":\"Could I pick the bicycle up on Saturday?\"" in state)

        screen(home).requireView().findViewById<View>(R.id.back_button).performClick()
        App.settle(3000) { screen(home) is AdBrowserFragment }
        home.findViewById<View>(R.id.menu_button).performClick()
        App.settle(1000)
        // The drawer list is passed as inView, so tapRow searches that list instead of the feed.
        DetailScreens.tapRow(home, "Contacted ads", home.findViewById(R.id.menu_item_recyclerView))
        App.settle(5000) { "Contacted ads" in App.texts(home) && "Child's bicycle" in App.texts(home) }
        // Only the contacted ad is listed: another feed ad, "Box of paperback novels", must not
        // appear.
        assertTrue(App.texts(home).toString(), "Child's bicycle" in App.texts(home) && "Box of paperback novels" !in App.texts(home))
    }
}
