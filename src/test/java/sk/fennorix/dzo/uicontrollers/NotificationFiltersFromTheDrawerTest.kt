/*
 * Exercises the Notification filters screen reached from the drawer. Each change is checked in the
 * local server's push API state for the app's push token in segment "de". The helpers find drawer
 * entries and list rows by their text, fill the edit-filter screen's search field and save it with
 * its FAB, and confirm or cancel the remove dialog. serverFilters reduces each stored filter to
 * its keywords joined by spaces, so uploaded can wait for the whole list and compare it in order.
 */
package sk.fennorix.dzo.uicontrollers

import android.app.AlertDialog
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.location.MainActivity
import testing.App
import testing.LocalServer

@RunWith(RobolectricTestRunner::class)
class NotificationFiltersFromTheDrawerTest {
    /**
     * Set at the start of every test; all helpers read it.
     */
    private lateinit var home: MainActivity

    private fun pushUser(): JSONObject {
        val users = JSONObject(LocalServer.get("/debug/state")).getJSONArray("pushUsers")
        // The first push user registered with the token "local-push-token"; throws if there is
        // none.
        return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("token") == "local-push-token" }
    }

    /** The keywords of each filter that the push API holds for the app's token in segment "de". */
    private fun serverFilters(): List<String> {
        // A missing "de" entry means no filters are stored, which gives an empty list.
        val filters = pushUser().getJSONObject("filters").optJSONArray("de") ?: return emptyList()
        // JSONArray.join quotes each string, so ["desk","lamp"] becomes "desk" "lamp" and, with
        // the quotes stripped, desk lamp; a filter without keywords gives "".
        return (0 until filters.length()).map { i -> filters.getJSONObject(i).getJSONArray("keywords").join(" ").replace("\"", "") }
    }

    private fun uploaded(vararg keywords: String) {
        // Waits up to 5000 ms for the server to match, then asserts, so a mismatch shows both
        // lists.
        App.settle(5000) { serverFilters() == keywords.toList() }
        assertEquals(keywords.toList(), serverFilters())
    }

    private fun drawer(text: String) {
        // Only drawer rows that are laid out are searched, matched on their text view.
        val menu = home.findViewById<RecyclerView>(R.id.menu_item_recyclerView)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text).text == text }.performClick()
        App.settle(2000)
    }

    private fun row(title: String): View {
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows are matched on any text they contain; a missing row fails with the screen's texts.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { title in App.texts(it) } ?: error("no row $title in ${App.texts(home)}")
    }

    private fun search(keywords: String) {
        home.findViewById<EditText>(R.id.search_filter_text).setText(keywords)
        App.settle(500)
        home.findViewById<View>(R.id.fab).performClick()
        // The wait ends once the navbar shows "Notification filters" again, the screen a saved
        // search returns to.
        App.settle(3000) { home.findViewById<View>(R.id.navbar)?.let { "Notification filters" in App.texts(it) } == true }
    }

    private fun remove(title: String, confirm: Boolean) {
        // Each removal goes through the dialog: positive confirms and negative cancels.
        row(title).findViewById<View>(R.id.notification_filter_remove).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(if (confirm) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        App.settle(1000)
    }

    @Test
    fun filtersAreSavedFromTheFeedAndTheListEditedSwitchedAndRemovedAndEachChangeReachesThePushApi() {
        home = App.home()
        drawer("Notification filters")
        // With no filter saved yet, the list shows the default all-new-ads entry and the add row.
        assertEquals(listOf("Notification filters", "All new ads", "Add a filter"), App.texts(home))
        // the default filter (all new ads) is uploaded as one filter without keywords
        uploaded("")

        // the feed's search, saved by its FAB, replaces the default filter
        home.onBackPressed(); App.settle(1000)
        home.findViewById<View>(R.id.search_button).performClick()
        search("bookshelf")
        uploaded("bookshelf")

        // added through the edit-filter screen
        row("Add a filter").performClick(); App.settle(2000)
        search("lamp")
        assertTrue(App.texts(home).containsAll(listOf("bookshelf", "lamp")))
        uploaded("bookshelf", "lamp")

        // switched off, then edited (saving an edited filter enables it again)
        row("lamp").findViewById<Switch>(R.id.notification_filter_switch).performClick()
        // A filter that is switched off is no longer uploaded.
        uploaded("bookshelf")
        row("lamp").performClick(); App.settle(2000)
        assertEquals("lamp", home.findViewById<EditText>(R.id.search_filter_text).text.toString())
        search("desk lamp")
        // The edited filter replaces "lamp" at the same position and is uploaded again as enabled.
        uploaded("bookshelf", "desk lamp")

        // removed only after the confirmation
        remove("desk, lamp", confirm = false)
        // The row shows the keywords separated by a comma, while serverFilters joins them with
        // spaces; cancelling leaves both filters on the server.
        uploaded("bookshelf", "desk lamp")
        remove("desk, lamp", confirm = true)
        assertFalse("desk, lamp" in App.texts(home))
        uploaded("bookshelf")

        // the cog opens the system's notification settings for the app
        val cog = home.findViewById<ViewGroup>(R.id.context_menu_layout).getChildAt(0)
        assertTrue(cog.isShown)
        cog.performClick()
        // The cog's intent is the app-notification-settings action, with the app's package as the
        // extra.
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(home.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // with an enabled filter the drawer offers "My notifications": the ads matching it
        home.onBackPressed(); App.settle(1000)
        // The drawer offers My notifications only while a filter is enabled; its list must hold
        // the bookshelf ad and not an unrelated one.
        drawer("My notifications")
        App.settle(5000) { "Wooden bookshelf" in App.texts(home) }
        val texts = App.texts(home)
        assertTrue(texts.toString(), "Wooden bookshelf" in texts && "Box of paperback novels" !in texts)
    }

    @Test
    fun theFilterListLetsGoOfItsViewWhenAFilterIsEdited() {
        home = App.home()
        drawer("Notification filters")
        val adapter = home.findViewById<RecyclerView>(R.id.recyclerView).adapter!!
        row("Add a filter").performClick(); App.settle(2000)
        // Opening the edit screen detaches the filter list, leaving its adapter with no observers.
        assertFalse(adapter.hasObservers())
    }

    @Test
    fun aFiltersAreaReachesThePushApiWithTheRadiiThatTheAppStored() {
        home = App.home()
        drawer("Notification filters")
        row("Add a filter").performClick(); App.settle(2000)
        // The area picked on the map screen is read back from the "aoi" bundle in the result
        // intent.
        val aoi = AdFilter.Area.fromBundle(App.pickArea(home).getBundleExtra("aoi")!!)
        App.settle(1000)
        search("lamp")
        App.settle(5000) { "lamp" in serverFilters() }
        // An index in serverFilters matches the same index in the raw "de" array, since both walk
        // that array in order.
        val radius = pushUser().getJSONObject("filters").getJSONArray("de").getJSONObject(serverFilters().indexOf("lamp"))
            .getJSONObject("aoi").getJSONObject("radius")
        // The stored radii must equal the ones the app stored, within 1e-9.
        assertEquals(aoi.radiusLat, radius.getDouble("lat"), 1e-9)
        assertEquals(aoi.radiusLng, radius.getDouble("lng"), 1e-9)
    }
}
