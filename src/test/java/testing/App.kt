/*
 * Shared helpers that drive the app as a user does. settle moves the main looper in 50 ms steps of
 * Robolectric time with short real sleeps, stopping early once a condition holds. home() stores a
 * returning user's state and starts MainActivity, waiting for the feed. texts, views and tap walk
 * the view tree, and pickArea chains a tap, the picker activity and its result. Most helpers call
 * settle themselves, so callers see the screen after the effect.
 */
package testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.segments.Segment
import gratis.zu.verschenken.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.fennorix.location.AoiPickerActivity
import sk.fennorix.location.MainActivity
import sk.fennorix.location.appComponent
import java.time.Duration

/** Drives the app as its users do: from MainActivity, against the local server (LocalServer). */
object App {
    /** Runs the main looper and its clock while background work (network, database) goes on. */
    fun settle(millis: Long = 3000, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        // until is checked before each step, so a condition that already holds returns at once;
        // reaching the time limit does not throw, and the caller asserts.
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** A returning user: country chosen, terms accepted; returns the home screen once its feed shows. */
    fun home(segment: Segment = Segment.DE): MainActivity {
        // Starts the local server before the app's first request.
        LocalServer.url
        // Through the app's own settings store: the app started before the test, and a returning
        // user's stored country is what that store holds.
        RuntimeEnvironment.getApplication().appComponent.provideAppSettings().apply {
            setSegment(segment)
            isPrivacyPolicyWarningPresented = true
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The feed counts as shown once a relative time such as "5 min ago" or "just now" appears;
        // after 8 s the activity is returned anyway.
        settle(8000) { texts(activity).any { it.endsWith("ago") || it == "just now" } }
        return activity
    }

    /** The texts that the activity's window shows, in layout order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree; groups are walked depth-first in child order.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }

    /**
     * Unlike texts, this includes hidden views, with the root first and then each subtree
     * depth-first.
     */
    fun views(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)

    /** Clicks the nearest clickable view that holds the text. */
    fun tap(root: View, text: String) {
        // first throws when no TextView has exactly this text, and hidden views match too.
        var view: View? = views(root).first { it is TextView && it.text.toString() == text }
        // Climbs to the nearest ancestor with a click listener, so a label inside a clickable row
        // clicks the row; !! fails if there is none.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        settle(300)
    }

    /** Taps the filter bar's "Distance" and accepts the area that AoiPickerActivity offers; returns its result. */
    fun pickArea(home: Activity): Intent {
        tap(home.window.decorView, "Distance")
        // The picker is started for a result; Robolectric records it but does not run it.
        val area = shadowOf(home).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(AoiPickerActivity::class.java, area.intent).setup().get()
        settle(1000)
        picker.findViewById<View>(R.id.fab_accept).performClick()
        // Hands the picker's result to home as the system would, so home's result handling runs.
        shadowOf(home).receiveResult(area.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return shadowOf(picker).resultIntent
    }
}
