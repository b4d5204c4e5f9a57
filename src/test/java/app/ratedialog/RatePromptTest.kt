/*
 * Drives RatePrompt with a ReviewRequester that counts calls and a mailto report intent. The
 * prompt should show only once the launch count and the delay since its last showing are reached
 * and it has not been dismissed for good. Each answer test marks the prompt due, shows it, and
 * clicks through the intro page and then one follow-up page of the dialog's ViewPager2. It then
 * expects the dialog to be closed. The main looper is idled after every step so that posted UI
 * work runs.
 */
package app.ratedialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.segments.AppSettings
import gratis.zu.verschenken.R
import io.reactivex.Completable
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
import org.robolectric.shadows.ShadowDialog
import sk.fennorix.location.appComponent
import testing.App
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RatePromptTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val settings = AppSettings(activity)
    private var reviews = 0
    private val reviewRequester = object : ReviewRequester {
        override fun requestReview(activity: Activity): Completable {
            reviews++
            return Completable.complete()
        }
    }
    private val reportIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.local"))
    /**
     * 7 and 3600 are the launch threshold and the minimum gap in seconds; promptDue sets values
     * just past both.
     */
    private val prompt = RatePrompt(activity, settings, reviewRequester, 7, 3600, reportIntent)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun promptDue() {
        settings.appStartupCount = 7
        // 3_600_000 ms is the 3600-second gap, and the extra 1000 ms puts the last showing clearly
        // outside the window.
        settings.rateDialogPresentedTime = System.currentTimeMillis() - 3_600_000L - 1000
    }

    /** Clicks a button on the page the pager shows. */
    private fun click(id: Int) {
        val pager = ShadowDialog.getLatestDialog().findViewById<ViewPager2>(R.id.pager)
        val recycler = pager.getChildAt(0) as RecyclerView
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, so the visible page is
        // the view holder at the pager's current item. The !! fails if that page has not been laid
        // out.
        recycler.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.findViewById<View>(id).performClick()
        idle()
    }

    private fun showAndAnswer(vararg ids: Int) {
        promptDue()
        prompt.maybeShow()
        idle()
        ids.forEach { click(it) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun showsAfterEnoughLaunchesAndDelayAndStoresTheTime() {
        settings.appStartupCount = 6
        prompt.maybeShow()
        assertNull(ShadowDialog.getLatestDialog())

        settings.appStartupCount = 7
        // 3_000_000 ms is 50 minutes, inside the 60-minute gap, so nothing shows and the stored
        // time stays untouched. Moving it a further 600_000 ms back makes the gap at least 60
        // minutes, which the third call accepts.
        val recent = System.currentTimeMillis() - 3_000_000L
        settings.rateDialogPresentedTime = recent
        prompt.maybeShow()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(recent, settings.rateDialogPresentedTime)

        settings.rateDialogPresentedTime = recent - 600_000L
        prompt.maybeShow()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Showing the dialog replaces the stored presentation time with the current time.
        assertTrue(System.currentTimeMillis() - settings.rateDialogPresentedTime < 60_000L)
    }

    @Test
    fun mainActivityShowsItOnTheSeventhLaunchAndActsOnTheAnswer() {
        // Uses the application's own AppSettings from its component, because those are the
        // settings MainActivity reads, not the test's instance.
        val appSettings = RuntimeEnvironment.getApplication().appComponent.provideAppSettings()
        // Starting from 5, the test expects no dialog after the first App.home and a dialog after
        // the second.
        appSettings.appStartupCount = 5
        App.home()
        assertNull(ShadowDialog.getLatestDialog())
        App.home()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // the dialog holds its listener weakly; MainActivity keeps the prompt that owns it
        System.gc()
        click(R.id.intro_yes); click(R.id.no_thanks)
        assertTrue(appSettings.isRateDialogDismissedForGood)
    }

    @Test
    fun neverShownAgainOnceDismissedForGood() {
        promptDue()
        settings.isRateDialogDismissedForGood = true
        prompt.maybeShow()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun rateNowRequestsTheReviewAndStopsAsking() {
        // Rate now triggers exactly one review request and also stops further prompting.
        showAndAnswer(R.id.intro_yes, R.id.rate_now)
        assertEquals(1, reviews)
        assertTrue(settings.isRateDialogDismissedForGood)
    }

    @Test
    fun noThanksStopsAsking() {
        showAndAnswer(R.id.intro_yes, R.id.no_thanks)
        assertEquals(0, reviews)
        assertTrue(settings.isRateDialogDismissedForGood)
    }

    @Test
    fun laterStoresNothing() {
        // Later leaves the dismissal flag false, so the prompt can return once it is due again.
        showAndAnswer(R.id.intro_yes, R.id.later)
        assertFalse(settings.isRateDialogDismissedForGood)
    }

    @Test
    fun dislikeSendsFeedbackThroughTheReportIntent() {
        showAndAnswer(R.id.intro_no, R.id.send_feedback)
        // Feedback starts exactly the intent passed to the constructor and does not stop future
        // prompting.
        assertEquals(reportIntent, shadowOf(activity).nextStartedActivity)
        assertFalse(settings.isRateDialogDismissedForGood)
    }

    @Test
    fun dislikeNoThanksStopsAsking() {
        showAndAnswer(R.id.intro_no, R.id.no_thanks)
        assertTrue(settings.isRateDialogDismissedForGood)
        // No activity is started on this path, so nextStartedActivity is null.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
