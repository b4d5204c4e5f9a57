/*
 * A start-up probe that asserts nothing: it follows the launcher intent through up to five
 * activity starts inside the app. When -Dcountry is set, it answers the country screen and the
 * terms dialog on the way. It then prints the visible texts and renders every window of the final
 * activity into one PNG. settle() runs after every launch and click, so both the looper and real
 * time move on for background work. Window roots come from WindowManagerGlobal by reflection, so
 * dialogs are drawn over the activity at their screen positions; NATIVE graphics mode makes draw()
 * paint real pixels.
 */
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its launcher does (README: build/start.sh): the launcher activity that the
 * manifest names, each activity it starts in turn, then prints the texts on the screen and saves a
 * picture of it to target/screen.png. With -Dcountry=CH|AT|DE the country choice is answered and
 * the terms are accepted, as a user on a fresh install would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails if the manifest names no launcher activity for the package.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = launch(intent)
        val country = System.getProperty("country")
        // At most five hops. return@repeat only ends the current round, so later rounds still
        // check for a dialog and a started activity and usually find none.
        repeat(5) {
            if (country != null) answerCountryAndTerms(activity, country)
            // An activity may be started through its own context or the application's, so both
            // queues are checked; nextStartedActivity removes the intent it returns.
            val next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            // Intents for other packages, such as a browser, are not followed.
            if (next == null || next.component?.packageName != app.packageName) return@repeat
            intent = next
            activity = launch(intent)
        }
        println("== Screen: ${activity.javaClass.simpleName}")
        val roots = rootViews(activity)
        roots.forEach { printTexts(it) }
        save(activity, roots)
    }

    private fun launch(intent: android.content.Intent): Activity {
        // asSubclass throws if the class named in the intent is not an Activity.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        return activity
    }

    /** Runs the main looper while the app's background work (network, database) goes on. */
    private fun settle(millis: Long = System.getProperty("settleMillis", "4000").toLong()) {
        // The limit is wall-clock time. Each round moves Robolectric's clock 50 ms and sleeps 50
        // ms so real threads can run, so 4000 ms gives at most 80 rounds.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun answerCountryAndTerms(activity: Activity, country: String) {
        val res = activity.resources
        // The id is looked up by name at run time: country CH gives button_ch.
        val button = res.getIdentifier("button_" + country.lowercase(), "id", activity.packageName)
        // Only a visible button is clicked, so a later round does nothing when the country screen
        // is gone.
        activity.findViewById<View>(button)?.takeIf { it.isShown }?.let {
            println("== Choosing country $country")
            it.performClick()
            settle()
        }
        // as? gives null when there is no dialog or the latest one is not an AlertDialog.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as? android.app.AlertDialog
        if (dialog != null && dialog.isShowing) {
            // The terms dialog is recognised by its checkbox; a dialog without one is left alone.
            val box = dialog.findViewById<android.widget.CheckBox>(res.getIdentifier("checkbox", "id", activity.packageName))
            if (box != null) {
                println("== Accepting the terms")
                box.isChecked = true
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
                settle()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun rootViews(activity: Activity): List<View> {
        // WindowManagerGlobal is hidden API, so its singleton and its mViews list of every
        // window's root view are reached by reflection.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        // Keeps the visible roots that belong to this activity: its decor view, or a window whose
        // context unwraps to it; windows of earlier activities are dropped.
        return (field.get(instance) as List<View>).filter { it.isShown && (it === activity.window.decorView || activityOf(it.context) == activity) }
    }

    /**
     * Unwraps ContextWrappers recursively until it finds an Activity, or returns null at a context
     * that is neither.
     */
    private fun activityOf(context: android.content.Context): Activity? =
        context as? Activity ?: (context as? android.content.ContextWrapper)?.baseContext?.let { activityOf(it) }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            // When the text is blank, the hint is printed instead, in parentheses.
            val text = view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "($it)" }
            // Newlines become spaces, so each view prints as one line.
            if (!text.isNullOrBlank()) println(text.replace('\n', ' '))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun save(activity: Activity, roots: List<View>) {
        val decor = activity.window.decorView
        // The picture has the decor view's size; createBitmap throws if layout left a width or
        // height of zero.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Areas that no window covers are painted white, not left transparent.
        canvas.drawColor(Color.WHITE)
        roots.forEach { root ->
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        // The path is relative to the working directory.
        File("target").mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Saved target/screen.png (${bitmap.width}x${bitmap.height})")
    }
}
