package app.ratedialog

import android.app.Activity
import android.content.Intent
import app.segments.AppSettings
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Decides when the rate dialog is shown and acts on the choice the user makes in it.
 * The dialog is shown once the app has been started often enough and enough time has
 * passed since it was last presented, unless the user has turned it off for good.
 */
class RatePrompt(
    private val activity: Activity,
    private val settings: AppSettings,
    private val rateService: ReviewRequester,
    private val minLaunches: Int,
    private val minDelaySeconds: Int,
    private val reportIntent: Intent,
) {
    /**
     * onRateNow also sets dismissed-for-good, so after that answer shouldShow always returns
     * false.
     */
    private val listener = object : RateDialogListener {
        override fun onDeclined() { settings.isRateDialogDismissedForGood = true }
        override fun onRateNow() {
            onDeclined()
            // Success and error are both ignored. The disposable is not kept, so the request is
            // never cancelled from here.
            rateService.requestReview(activity).subscribe({ doNothing() }, { })
        }
        override fun onFeedbackRequested() = activity.startActivity(reportIntent)
        override fun onDismissed() {}
        private fun doNothing() {}
    }

    private fun showDialog() {
        RateDialog(activity, WeakReference(listener)).show()
    }

    private fun shouldShow(): Boolean {
        if (settings.isRateDialogDismissedForGood) {
            return false
        }
        // With minLaunches 5, a count of 4 blocks the dialog and 5 lets it through.
        if (settings.appStartupCount < minLaunches) {
            return false
        }
        val currentTime = Date().time
        // The Long factor keeps the addition in Long: 86400 s adds 86,400,000 ms to the stored
        // millis.
        return settings.rateDialogPresentedTime + minDelaySeconds * 1000L <= currentTime
    }

    fun maybeShow() {
        if (!shouldShow()) {
            return
        }
        // Stored before showing, so the delay runs from presentation whatever the user answers.
        settings.rateDialogPresentedTime = Date().time
        showDialog()
    }
}
