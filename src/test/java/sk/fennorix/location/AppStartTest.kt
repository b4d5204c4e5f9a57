/*
 * Follows a fresh install under Robolectric. The first MainActivity starts ChooseSegmentActivity
 * and finishes, and choosing Germany there stores the segment. A second MainActivity then shows
 * the terms dialog. Accepting it with the checkbox ticked stores that the privacy warning was
 * presented, after which the test waits for the local server's feed to list a known ad.
 */
package sk.fennorix.location

import android.app.AlertDialog
import android.widget.CheckBox
import app.segments.AppSettings
import gratis.zu.verschenken.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.App
import testing.LocalServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun freshInstallChoosesTheCountryAcceptsTheTermsAndListsTheNewestAds() {
        // A bare read of LocalServer.url, kept only for its getter's side effects, before the
        // first activity starts.
        LocalServer.url
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val choice = shadowOf(first).nextStartedActivity
        assertEquals(ChooseSegmentActivity::class.java.name, choice.component!!.className)
        assertTrue(first.isFinishing)

        val chooser = Robolectric.buildActivity(ChooseSegmentActivity::class.java, choice).setup().get()
        chooser.findViewById<android.view.View>(R.id.button_de).performClick()
        assertEquals(app.segments.Segment.DE, AppSettings(RuntimeEnvironment.getApplication()).segment)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The terms dialog is the latest one that the new home screen showed.
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(terms.isShowing)
        terms.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppSettings(RuntimeEnvironment.getApplication()).isPrivacyPolicyWarningPresented)

        // Waits up to eight seconds for a known title from the local server's feed to appear; the
        // texts are printed if it does not.
        App.settle(8000) { "Box of paperback novels" in App.texts(home) }
        val texts = App.texts(home)
        assertTrue(texts.toString(), "Box of paperback novels" in texts)
    }
}
