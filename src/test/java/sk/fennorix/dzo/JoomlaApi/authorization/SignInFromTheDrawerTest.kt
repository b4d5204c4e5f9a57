/*
 * Drives whole sign-in paths through MainActivity against the LocalServer backend, with
 * AuthenticatingAccountManager as the account manager shadow. The drawer's profile entry starts
 * AuthenticatorActivity for result. The test builds that activity from the captured intent, fills
 * its LOGIN or REGISTER form, and waits for asynchronous results with until. signedIn checks the
 * result code and the device's single account and its method. It then brings MainActivity back and
 * waits for My profile and the user's name in the drawer.
 */
package sk.fennorix.dzo.JoomlaApi.authorization

import android.accounts.AccountManager
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.segments.Segment
import gratis.zu.verschenken.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import sk.fennorix.dzo.uicontrollers.MyProfileFragment
import sk.fennorix.location.MainActivity
import sk.fennorix.location.appComponent
import testing.AuthenticatingAccountManager
import testing.LocalServer
import testing.currentScreen
import testing.dialogText
import testing.settle
import testing.until

/** Issue 12's paths, from the drawer's profile entry to the account on the device and the name in the drawer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AuthenticatingAccountManager::class])
class SignInFromTheDrawerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accounts = AccountManager.get(app)
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun openTheLoginScreenFromTheDrawer() {
        // The value is discarded; the property is read only for its initialisation of LocalServer
        // before MainActivity is built.
        LocalServer.url
        // Preset so MainActivity starts in the CH segment with the privacy policy warning already
        // counted as presented.
        app.appComponent.provideAppSettings().apply { setSegment(Segment.CH); isPrivacyPolicyWarningPresented = true }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        main.get().findViewById<View>(R.id.profile_view).performClick()
    }

    private fun login(): ActivityController<AuthenticatorActivity> {
        // The intent is taken from MainActivity's shadow. MainActivity is then paused and stopped,
        // as it would be behind the login screen.
        val intent = shadowOf(main.get()).nextStartedActivityForResult.intent
        main.pause().stop()
        // settle() after setup lets the login screen's start-up work finish before the test types
        // anything.
        return Robolectric.buildActivity(AuthenticatorActivity::class.java, intent).setup().also { settle() }
    }

    /** The drawer header's name (My profile has a name field of its own). */
    private fun drawerName() = main.get().findViewById<View>(R.id.profile_view).findViewById<TextView>(R.id.name).text

    /**
     * Forms are found by fragment tag, LOGIN or REGISTER. The !! fails if the preceding button
     * press did not show that form.
     */
    private fun ActivityController<AuthenticatorActivity>.type(form: String, id: Int, text: String) =
        get().supportFragmentManager.findFragmentByTag(form)!!.requireView().findViewById<EditText>(id).setText(text)

    /** Back from the login screen, the app opens My profile, and the drawer names the user. */
    private fun signedIn(login: ActivityController<AuthenticatorActivity>, name: String, method: String) {
        until("login finished") { login.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).resultCode)
        // single() fails unless exactly one account is on the device, so a leftover or duplicate
        // account breaks the check.
        val account = accounts.accounts.single()
        assertEquals(method, accounts.getUserData(account, "method"))
        // Restarting and resuming MainActivity is what lets it move on to My profile after the
        // login screen finished.
        main.restart().resume()
        until("My profile") { main.get().currentScreen() is MyProfileFragment }
        until("name in the drawer") { drawerName() == name }
    }

    @Test
    fun byPasswordAfterAWrongOne() {
        val login = login()
        // login_button switches the screen to the LOGIN form that the following type calls fill.
        login.get().findViewById<View>(R.id.login_button).performClick()
        login.type("LOGIN", R.id.username, "anna@example.local")
        login.type("LOGIN", R.id.password, "wrong")
        login.get().findViewById<View>(R.id.button_login).performClick()
        // A wrong password must raise the login error dialog, which is dismissed before retrying
        // with the right password.
        until("wrong password message") { dialogText() == app.getString(R.string.login_error_message) }
        ShadowDialog.getLatestDialog().dismiss()
        login.type("LOGIN", R.id.password, "anna-pass-1")
        login.get().findViewById<View>(R.id.button_login).performClick()
        signedIn(login, "Anna Tester", "password")
    }

    @Test
    fun byRegistrationAfterATakenEmail() {
        val login = login()
        login.get().findViewById<View>(R.id.registration_button).performClick()
        login.type("REGISTER", R.id.name, "Cleo New")
        // This address is expected to be registered on the server already, so the first attempt
        // must be refused as taken.
        login.type("REGISTER", R.id.username, "ben@example.local")
        login.type("REGISTER", R.id.phone, "+10000000009")
        login.type("REGISTER", R.id.password, "cleo-pass")
        login.get().findViewById<View>(R.id.register).performClick()
        until("email taken message") { dialogText() == app.getString(R.string.email_taken) }
        ShadowDialog.getLatestDialog().dismiss()
        // nanoTime makes the address unique, so every run registers a new user.
        login.type("REGISTER", R.id.username, "cleo${System.nanoTime()}@example.local")
        login.get().findViewById<View>(R.id.register).performClick()
        signedIn(login, "Cleo New", "password")
    }

    @Test
    fun registrationRefusesABlankNameAndAShortPassword() {
        val login = login()
        login.get().findViewById<View>(R.id.registration_button).performClick()
        // The name field is left empty, so the name-format message must come first.
        login.type("REGISTER", R.id.username, "dan${System.nanoTime()}@example.local")
        login.type("REGISTER", R.id.password, "dan-pass")
        login.get().findViewById<View>(R.id.register).performClick()
        until("name message") { dialogText() == app.getString(R.string.not_supported_name_format) }
        ShadowDialog.getLatestDialog().dismiss()
        login.type("REGISTER", R.id.name, "Dan New")
        login.type("REGISTER", R.id.password, "dan")
        login.get().findViewById<View>(R.id.register).performClick()
        // The 3-character password is refused with the message formatted for a 6-character
        // minimum.
        until("password message") { dialogText() == app.getString(R.string.not_supported_password_format, 6) }
    }

    @Test
    fun withGoogle() {
        val login = login()
        login.get().findViewById<View>(R.id.google_button).performClick()
        // The Google button starts an account chooser for result. Answering it with an empty
        // RESULT_OK intent lets the sign-in continue.
        until("Google's account chooser") { shadowOf(login.get()).peekNextStartedActivityForResult() != null }
        shadowOf(login.get()).receiveResult(shadowOf(login.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, android.content.Intent())
        signedIn(login, "Google User", "google")
    }

    @Test
    fun withFacebookThenSignOutFromMyProfile() {
        val login = login()
        login.get().findViewById<View>(R.id.facebook_button).performClick()
        signedIn(login, "Facebook User", "facebook")
        // Facebook sign-in also stores the Facebook user id as user data on the account.
        assertEquals("1000001", accounts.getUserData(accounts.accounts.single(), "facebook_user_id"))
        val navbar = main.get().currentScreen()!!.requireView().findViewById<android.view.ViewGroup>(R.id.context_menu_layout)
        // The first entry of My profile's context menu signs out, so the test waits for the
        // account to be removed and for the drawer to show the login label again.
        navbar.getChildAt(0).performClick()
        until("account removed") { accounts.accounts.isEmpty() }
        until("Login in the drawer") { drawerName() == app.getString(R.string.login) }
    }
}
