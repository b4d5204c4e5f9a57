/*
 * Turns a past epoch-millisecond timestamp into localized relative text by converting the gap to
 * whole seconds and choosing the largest unit that applies.
 */
package feed

import android.content.Context
import gratis.zu.verschenken.R
import java.util.Date

/**
 * Formats timestamps into human friendly relative text.
 */
class RelativeTimeFormatter(
    private val context: Context
) {
    fun formatTimeAgo(time: Long): String {
        val seconds = secondsSince(time)
        val minutes = seconds.elapsedMinutes()
        val hours = seconds.elapsedHours()
        val days = seconds.elapsedDays()
        // Larger units are checked first, so 90000 seconds gives days=1 and the singular day text
        // even though hours is 25.
        return when {
            days > 1 -> context.getString(R.string.time_added_days_ago, days)
            days == 1L -> context.getString(R.string.time_added_day_ago)
            hours > 1 -> context.getString(R.string.time_added_hours_ago, hours)
            hours == 1L -> context.getString(R.string.time_added_hour_ago)
            minutes > 1 -> context.getString(R.string.time_added_minutes_ago, minutes)
            else -> context.getString(R.string.time_added_now)
        }
    }

    private fun secondsSince(time: Long): Long {
        val diff = Date().time - time
        // Future times clamp to 0, and since minutes must exceed 1, anything under 120 seconds
        // shows the now text.
        return if (diff >= 0) diff / 1000 else 0
    }

    private fun Long.elapsedMinutes(): Long = this / 60

    private fun Long.elapsedHours(): Long = this / 60 / 60

    private fun Long.elapsedDays(): Long = this / 60 / 60 / 24
}
