/*
 * Stores one long per segment in a private preferences file, keyed by the segment's enum name,
 * such as "CH".
 */
package sync

import android.content.Context
import app.segments.Segment

/**
 * Keeps, per segment, the modification date that the last feed sync returned, so the next sync asks
 * only for what changed since. 0 until a sync has been saved.
 */
class ModificationDateStore(context: Context, private val segment: Segment) {

    private val preferences = context.getSharedPreferences("modification_dates", Context.MODE_PRIVATE)

    fun load(): Long = preferences.getLong(segment.name, 0L)

    fun save(modificationDate: Long) {
        // apply writes to disk asynchronously, but a load right after sees the new value in memory
        // at once.
        preferences.edit().putLong(segment.name, modificationDate).apply()
    }
}
