/*
 * Provides view helpers for the detail and message tests, all working on a MainActivity under
 * Robolectric. views walks a view tree, and tapRow, texts and the screen lookups build on it.
 * screen finds the current fragment inside the navigation host. tapForDialog and openDetail tap,
 * then wait with App.settle until the expected dialog or screen appears. post and login talk to
 * the local server over plain HTTP, so a test can get a real auth token for an account.
 */
package sk.fennorix.dzo.uicontrollers

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import gratis.zu.verschenken.R
import org.robolectric.shadows.ShadowDialog
import sk.fennorix.location.MainActivity
import testing.App
import testing.LocalServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** What the detail and message tests do on the app's screens: tap rows, read pages and dialogs. */
object DetailScreens {
    /**
     * Pre-order walk, built lazily: the root comes first, then each child's subtree in child
     * order.
     */
    fun views(root: View): Sequence<View> =
        sequenceOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** Taps the list row showing the text (in the feed, unless in) and scrolls the list down until it shows. */
    fun tapRow(home: MainActivity, text: String, inView: View = home.window.decorView) {
        // Because && binds tighter than ||, a list qualifies when it is shown and is neither the
        // pager nor the drawer menu, or when it is the inView passed in; passing the menu list
        // itself therefore selects it.
        val list = views(inView).filterIsInstance<RecyclerView>().first { it.isShown && it.id != R.id.pager && it.id != R.id.menu_item_recyclerView || it === inView }
        // Scrolls at most 10 times by 300 pixels, settling 100 ms after each; if the text never
        // shows, the first call below throws.
        repeat(10) { if (views(list).none { it is TextView && it.text.toString() == text }) { list.scrollBy(0, 300); App.settle(100) } }
        var row = views(list).first { it is TextView && it.text.toString() == text }
        // Climbs from the matching TextView up to the list's direct child, the row, so the click
        // reaches the row's own listener.
        while (row.parent !== list) row = row.parent as View
        row.performClick()
    }

    /**
     * The current screen is the primary navigation fragment of the nav host's child manager; if
     * either lookup finds nothing, it throws.
     */
    fun screen(home: MainActivity): Fragment =
        home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /** The detail pager's current page. */
    fun page(home: MainActivity): View = screen(home).requireView().findViewById<ViewPager2>(R.id.pager).let {
        (it.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(it.currentItem)!!.itemView
    }

    /** Opens the detail of the feed row with this title, returning once its description shows. */
    fun openDetail(home: MainActivity, title: String, description: String) {
        tapRow(home, title)
        App.settle(8000) { screen(home) is DetailFragment && description in App.texts(home) }
    }

    /** Taps the view, then waits for a new dialog and returns it. */
    fun tapForDialog(view: View): AlertDialog {
        // The dialog shown before the tap is remembered, so only a different dialog that is
        // showing ends the wait.
        val before = ShadowDialog.getLatestDialog()
        view.performClick()
        App.settle(5000) { ShadowDialog.getLatestDialog().let { it != before && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun texts(dialog: Dialog) = App.texts(dialog.window!!.decorView)

    /** A form POST to the local server, as another user of it would make. */
    fun post(path: String, form: Map<String, String>, token: String? = null): String {
        val c = URL(LocalServer.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Builds a form-encoded body: values are URL-encoded as UTF-8, and keys are written as
        // given.
        c.outputStream.use { out -> out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
        return c.inputStream.readBytes().decodeToString()
    }

    fun login(email: String, password: String): String =
        Regex("\"auth\":\"(\\w+)\"").find(post("/api/users/login", mapOf("username" to email, "password" to password)))!!.groupValues[1]
}
