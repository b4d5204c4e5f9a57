/*
 * Drives the home screen's navigation drawer under Robolectric through its Settings, About and
 * Share entries, and checks what each one changes or starts: stored settings, web page screens,
 * share and mail intents, the chosen country and the night mode. Each test builds the home screen
 * with App.home. Helpers then click a drawer row by its label, pop the next started intent and
 * build the WebViewActivity it targets. The theme test narrows AppCompatDelegate's static list of
 * live delegates first. The @After method empties that list and resets the default mode, so one
 * test's theme change never recreates another test's activities.
 */
package sk.fennorix.dzo.uicontrollers

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import app.segments.AppSettings
import app.segments.Segment
import gratis.zu.verschenken.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import sk.fennorix.location.ChooseSegmentActivity
import sk.fennorix.location.MainActivity
import sk.fennorix.location.WebViewActivity
import testing.App
import testing.LocalServer
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SettingsAndAboutFromTheDrawerTest {
    /**
     * The application Robolectric creates for each test; an AppSettings built on it reads the same
     * stored settings that the activities wrote.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set at the start of each test; drawer, webPage and sharedText all read it, so they must not
     * run before App.home has returned.
     */
    private lateinit var home: MainActivity

    /** Robolectric leaves earlier tests' activities alive, and a night mode change recreates every one. */
    private fun nightModeReaches(activity: AppCompatActivity?) =
        ReflectionHelpers.getStaticField<MutableCollection<WeakReference<AppCompatDelegate>>>(AppCompatDelegate::class.java, "sActivityDelegates")
            .removeIf { it.get() !== activity?.delegate }

    /**
     * Runs after every test, so a failed theme test still leaves the next test on the system night
     * mode.
     */
    @After
    fun systemTheme() {
        // With null, every entry that still holds a delegate is removed (only cleared weak
        // references stay), so the reset below recreates no activity.
        nightModeReaches(null)
        // The default night mode is static and would otherwise carry the theme test's dark mode
        // into later tests in the same process.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Clicks the row whose text view shows exactly this text; only rows already laid out as
     * children are searched, and first throws NoSuchElementException when none matches.
     */
    private fun drawer(text: String) {
        val menu = home.findViewById<RecyclerView>(R.id.menu_item_recyclerView)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text).text == text }.performClick()
        // Lets the screen that the click opens settle before the caller reads its views.
        App.settle(2000)
    }

    /** The web page screen that the last started intent opens: its title and the URL its WebView loads. */
    private fun webPage(): Pair<String, String> {
        // nextStartedActivity pops the oldest start not yet read, so each call consumes one
        // intent; if nothing was started, the component access below fails.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        // Building the activity from that same intent runs its setup, which makes its WebView load
        // the page.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val url = shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        // The path after the local server's base URL must serve an HTML document; the URL is the
        // failure message.
        assertTrue(url, LocalServer.get(url.removePrefix(LocalServer.url)).startsWith("<!doctype html>"))
        // Returns title to URL so callers can check both in one assertEquals, for example "Privacy
        // policy" paired with the privacy path plus the mobile query parameter.
        return page.findViewById<TextView>(R.id.navbar_title).text.toString() to url
    }

    /**
     * The share is started as a chooser that wraps the real intent in EXTRA_INTENT; this unwraps
     * it and returns its EXTRA_TEXT, or null when either extra is missing.
     */
    private fun sharedText(): String? = shadowOf(home).nextStartedActivity
        .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun settingsAreKeptThePrivacyPolicyOpensTheCountrySwitchesAndTheThemeApplies() {
        home = App.home()
        drawer("Settings")
        val ads = home.findViewById<Switch>(R.id.personalized_ads_switch)
        val warning = home.findViewById<Switch>(R.id.contact_warning_switch)
        // The states are recorded before the clicks, so the assertion holds whatever the stored
        // defaults are; each click toggles one switch.
        val (adsBefore, warningBefore) = ads.isChecked to warning.isChecked
        ads.performClick(); warning.performClick()
        // kept: the settings as a restarted app reads them
        AppSettings(app).let { assertEquals(!adsBefore to !warningBefore, it.isPersonalizedAdsEnabled to it.isContactWarningEnabled) }

        home.findViewById<View>(R.id.personalised_ads_info_text).performClick()
        // The info text opens the privacy policy with the mobile query parameter appended to its
        // path.
        assertEquals("Privacy policy" to LocalServer.url + "/privacy?__mobile=1", webPage())

        // The notification filters open inside the home activity, which the navbar text confirms;
        // back returns to the settings screen.
        home.findViewById<View>(R.id.notification_settings_line).performClick(); App.settle(1000)
        assertTrue("Notification filters" in App.texts(home.findViewById<View>(R.id.navbar)))
        home.onBackPressed(); App.settle(1000)

        // the country: Austria
        home.findViewById<View>(R.id.choose_country_button).performClick()
        // The chooser is built from the intent that home started; clicking Austria stores the
        // segment and finishes the chooser.
        val chooser = Robolectric.buildActivity(ChooseSegmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        chooser.findViewById<View>(R.id.button_at).performClick()
        assertTrue(chooser.isFinishing)
        assertEquals(Segment.AT, AppSettings(app).segment)
        home.onBackPressed()
        // True once any text reads like an ad's age ("ago" or "just now"), meaning the feed for
        // the new country has loaded; settle polls it for up to eight seconds.
        val listed = { App.texts(home).any { it.endsWith("ago") || it == "just now" } }
        App.settle(8000, listed)
        assertTrue(App.texts(home).toString(), listed())
        // The drawable's resource id shows that the country button switched to the Austrian flag.
        val flag = home.findViewById<ImageView>(R.id.change_country_button).drawable
        assertEquals(R.drawable.ic_country_at, shadowOf(flag).createdFromResId)
        // The server's debug state lists push registrations; the test waits until one carries the
        // new segment's code.
        App.settle(5000) { JSONObject(LocalServer.get("/debug/state")).getJSONArray("pushUsers").toString().contains("\"at\"") }
        assertTrue(JSONObject(LocalServer.get("/debug/state")).getJSONArray("pushUsers").toString().contains("\"at\""))

        // the theme: dark, applied at once (the screen is recreated) and kept
        drawer("Settings")
        // Leaves only home's delegate in the static list, so the mode change recreates home alone.
        nightModeReaches(home)
        home.findViewById<View>(R.id.choose_night_theme).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Selects the second entry, index 1, which the assertions below expect to be Dark, then
        // confirms.
        dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        App.settle(2000)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Dark", AppSettings(app).nightMode)
        // The shadow's controller recreated the activity, so its get returns the new instance
        // while the old home is destroyed.
        val recreated = ReflectionHelpers.getField<ActivityController<MainActivity>>(shadowOf(home), "controller").get()
        assertTrue(home.isDestroyed)
        // The recreated screen reads the stored mode back and shows it.
        assertEquals("Dark", recreated.findViewById<TextView>(R.id.current_night_mode_textview).text.toString())
    }

    @Test
    fun aLinkOnAWebPageOpensWithAllItsQueryParameters() {
        home = App.home()
        drawer("Settings")
        home.findViewById<View>(R.id.personalised_ads_info_text).performClick()
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val web = page.findViewById<WebView>(R.id.webview)
        // Calls the WebView client's override hook as a link tap would, with a URL that already
        // carries two query parameters.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, LocalServer.url + "/contact?topic=ads&lang=de")
        // The link opens a new WebViewActivity; its URL must keep both parameters and append the
        // mobile one with "&", not a second "?".
        val linked = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        assertEquals(LocalServer.url + "/contact?topic=ads&lang=de&__mobile=1", shadowOf(linked.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun aboutShowsTheVersionSharesReportsRatesAndOpensTheTermsAndThePrivacyPolicyAndTheDrawerSharesTheApp() {
        home = App.home()
        // Sharing from the drawer and from About must put the same app link into the share text.
        drawer("Share the app")
        assertEquals(LocalServer.url + "/app", sharedText())

        drawer("About")
        assertTrue(App.texts(home).toString(), "Version 3.629.629 (G)" in App.texts(home))
        // The first child of the context menu layout is the share action.
        home.findViewById<ViewGroup>(R.id.context_menu_layout).getChildAt(0).performClick()
        assertEquals(LocalServer.url + "/app", sharedText())

        // a problem report: without a mail app, the contact page; with one, a mail to support
        home.findViewById<View>(R.id.action_report).performClick()
        // No activity handles mailto yet, so reporting falls back to opening the contact page;
        // dataString is its URL.
        assertEquals(LocalServer.url + "/contact", shadowOf(home).nextStartedActivity.dataString)
        // Registers a compose activity with a SENDTO filter for the mailto scheme, so the second
        // report click finds a mail app.
        shadowOf(app.packageManager).apply {
            val mail = ComponentName("local.mail", "local.mail.Compose")
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        home.findViewById<View>(R.id.action_report).performClick()
        val mail = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString, mail.dataString!!.startsWith("mailto:support@example.local"))

        // rating: the review stand-in grants the in-app flow, so no store page opens
        home.findViewById<View>(R.id.action_rate).performClick(); App.settle(500)
        // Null means the rate click started no activity at all.
        assertNull(shadowOf(home).nextStartedActivity)

        // Each entry is (menu item id to expected title) to path; item.first and item.second
        // unpack the inner pair.
        for ((item, page) in listOf(R.id.terms_and_conditions to "Terms and conditions" to "/terms", R.id.privacy_policy to "Privacy policy" to "/privacy")) {
            home.findViewById<View>(R.id.context_menu_button).performClick()
            // The context menu is a popup window, and Robolectric keeps the latest one the
            // application showed.
            val menu = shadowOf(app).latestPopupWindow
            menu.contentView.findViewById<View>(item.first).performClick()
            // Clicking an item must dismiss the popup before the page opens.
            assertFalse(menu.isShowing)
            assertEquals(item.second to LocalServer.url + page + "?__mobile=1", webPage())
        }
    }
}
