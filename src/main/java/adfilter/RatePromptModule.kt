/*
 * Builds the rate prompt for an activity from the app settings, the review requester and a report
 * intent. The intent sends a support mail or, when no app can send it, opens the segment's
 * fallback contact page.
 */
package adfilter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.ratedialog.RatePrompt
import app.segments.SegmentConfigStore
import sk.fennorix.location.AdUtils
import sk.fennorix.location.buildSupportMailUri
import sk.fennorix.location.getAppComponent

class RatePromptModule(
    val activity: Activity,
    private val segmentConfigurationManager: SegmentConfigStore,
) {
    /**
     * Uses the activity passed in, not the one given to the constructor.
     */
    fun createRatePrompt(activity: Activity): RatePrompt {
        // Read once, so the mail URI and the fallback URL come from the same configuration.
        val segmentConfig = segmentConfigurationManager.current

        val mailUri = Uri.parse(buildSupportMailUri(segmentConfig))

        val mailIntent = Intent(Intent.ACTION_SENDTO, mailUri)
        // NEW_TASK lets the intent start outside the caller's task stack.
        mailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // When no installed app can handle ACTION_SENDTO for this URI, view the segment's fallback
        // contact URL instead.
        val contactIntent = if (mailIntent.resolveActivity(activity.packageManager) == null)
            AdUtils.instance.createViewIntent(activity, segmentConfig.reportFallbackContactUrl)
        else mailIntent

        // minDelaySeconds of 3600 is one hour.
        return RatePrompt(
            activity,
            activity.application.getAppComponent().provideAppSettings(),
            activity.application.getAppComponent().provideReviewRequester(),
            minLaunches = 7,
            minDelaySeconds = 3600,
            reportIntent = contactIntent
        )
    }
}
