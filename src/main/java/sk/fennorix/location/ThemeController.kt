/*
 * Chooses the app's light/dark theme. A stored setting string maps to a ThemeMode and then to an
 * AppCompat night mode. The dialog lists Light and Dark, and Auto only on API 29+. A list index
 * therefore maps to a mode by position: 0 Light, 1 Dark, 2 Auto. Saving writes the mode name to
 * settings, reapplies the theme, then runs the caller's callback.
 */
package sk.fennorix.location

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import app.segments.AppSettings
import gratis.zu.verschenken.R

class ThemeController(
    private val context: Context,
    private val settings: AppSettings
) {
    /**
     * Constant names are stored through toString and read back with valueOf, so renaming one makes
     * stored values throw IllegalArgumentException.
     */
    enum class ThemeMode { Light, Dark, Auto }

    fun applyTheme() {
        val mode = readThemeMode()
        // Sets the process-wide default night mode; AppCompat applies it to activities.
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                ThemeMode.Light -> AppCompatDelegate.MODE_NIGHT_NO
                ThemeMode.Dark -> AppCompatDelegate.MODE_NIGHT_YES
                ThemeMode.Auto -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    fun currentThemeLabel(): String = themeLabel(readThemeMode())

    fun showThemeDialog(saveCb: () -> Unit) {
        // The preselected item comes from the current AppCompat mode, not from settings. A
        // follow-system or unset mode maps to 2 only on API 29+, because only there does the Auto
        // item exist; otherwise it maps to 0.
        var selected = when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> 0 // Light
            AppCompatDelegate.MODE_NIGHT_YES -> 1 // Dark
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 2 else 0
            }
        }
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.choose_theme))
            .setSingleChoiceItems(availableThemeLabels().toTypedArray(), selected) { _, i ->
                onThemeSelected({ selected = it }, i)
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onSaveClicked(selected, saveCb)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun readThemeMode(): ThemeMode {
        // A stored setting wins. If it is null, the mode is inferred from the current AppCompat
        // default, with the same API 29 rule as the dialog.
        return settings.nightMode?.let { ThemeMode.valueOf(it) }
            ?: when (AppCompatDelegate.getDefaultNightMode()) {
                AppCompatDelegate.MODE_NIGHT_NO -> ThemeMode.Light
                AppCompatDelegate.MODE_NIGHT_YES -> ThemeMode.Dark
                else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ThemeMode.Auto else ThemeMode.Light
            }
    }

    private fun availableThemeLabels(): List<String> {
        val items = mutableListOf(
            themeLabel(ThemeMode.Light),
            themeLabel(ThemeMode.Dark)
        )
        // Indices 0 and 1 are fixed; index 2 exists only on API 29+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            items.add(themeLabel(ThemeMode.Auto))
        }
        return items
    }

    private fun themeLabel(mode: ThemeMode): String {
        return when (mode) {
            ThemeMode.Light -> context.getString(R.string.theme_light)
            ThemeMode.Dark -> context.getString(R.string.theme_dark)
            ThemeMode.Auto -> context.getString(R.string.theme_system)
        }
    }

    /**
     * Indices 0 to 2 pass through unchanged, and any other index becomes -1. onSaveClicked treats
     * -1 as Auto.
     */
    private fun onThemeSelected(setter: (Int) -> Unit, which: Int) {
        setter(
            when (which) {
                0 -> 0
                1 -> 1
                2 -> 2
                else -> -1
            }
        )
    }

    private fun onSaveClicked(selected: Int, saveCb: () -> Unit) {
        // The else branch covers both 2 and -1. For example, tapping Dark gives 1, which maps to
        // Dark here.
        val mode = when (selected) {
            0 -> ThemeMode.Light
            1 -> ThemeMode.Dark
            else -> ThemeMode.Auto
        }
        // Saved before applyTheme so that readThemeMode sees the new value; saveCb runs last.
        settings.nightMode = mode.toString()
        applyTheme()
        saveCb()
    }
}
