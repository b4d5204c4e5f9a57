/*
 * Runs a one-time settings migration. While migrationVersion is 0, it copies a name resolved from
 * the saved segment into loggedInUser if no user is set, then marks version 1.
 */
package sk.fennorix.location

import android.content.Context
import app.segments.AppSettings

class SettingsInitializer(
    private val context: Context,
    private val settings: AppSettings
) {
    fun initializeOnce() {
        // The version becomes 1 even when restoreSavedSearch returns early, so the restore is
        // never retried.
        if (settings.migrationVersion == 0) {
            restoreSavedSearch()
            settings.migrationVersion = 1
        }
    }

    private fun restoreSavedSearch() {
        val options = settings.segment ?: return
        val resolver = SegmentResolver(context, options)
        val name = resolver.resolveName() ?: return
        if (settings.loggedInUser == null) {
            settings.loggedInUser = name
            resolver.setCallback(null)
        }
    }

    companion object
}
