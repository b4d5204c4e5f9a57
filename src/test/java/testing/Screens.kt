/*
 * Top-level helpers for waiting on screens. settle pumps the main looper for a span of real time.
 * until repeats 50 ms settles for up to 15 s and fails with the message of the dialog on screen.
 * currentScreen reads the fragment shown by the navigation host.
 */
package testing

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper for a while, as the app's network and database answers come in. */
fun settle(millis: Long = 300) {
    val end = System.currentTimeMillis() + millis
    // idle() does not move the looper's clock, so delayed tasks wait for something else to advance
    // it.
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
}

/** Settles until done() holds, for at most 15 s. */
fun until(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done() && System.currentTimeMillis() < end) settle(50)
    // done() is checked once more, so a condition met in the last round still passes.
    check(done()) { "not seen: $what (dialog: ${dialogText()})" }
}

/** The message of the dialog on screen, if any. */
fun dialogText(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** The navigation graph's current screen in the activity. */
fun FragmentActivity.currentScreen(): Fragment? =
    supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.firstOrNull()
