/*
 * Stores one flag per segment in a private preferences file named after the segment: whether the
 * default filter is enabled, which reads as on until it has been set.
 */
package prefs

import android.content.Context
import app.segments.Segment

/** Per-segment preferences: whether the default notification filter (all new ads) is on. */
class SegmentPrefs(context: Context, segment: Segment) {
    private val preferences = context.getSharedPreferences("SegmentPrefs_${segment.name}", Context.MODE_PRIVATE)

    fun isDefaultEnabled(): Boolean = preferences.getBoolean("default_filter_enabled", true)

    fun setDefaultEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("default_filter_enabled", enabled).apply()
    }
}
