/*
 * Implements Analytics by writing one info line to the log for each event. The context is accepted
 * but not kept.
 */
package analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/** Writes each event with its parameters to the log under the tag "Analytics". */
class AnalyticsImpl(@Suppress("UNUSED_PARAMETER") context: Context) : Analytics {

    override fun logEvent(event: Analytics.Event, params: Bundle?) {
        // Keys are sorted so the output is stable. show_detail with id=5 and a=1 logs "show_detail
        // {a=1, id=5}", an empty bundle logs "show_detail {}", and null params log the name alone.
        val text = params?.keySet()?.sorted()?.joinToString(", ", " {", "}") { "$it=${params.get(it)}" } ?: ""
        Log.i("Analytics", event.name + text)
    }
}
