/*
 * Offers the settings screen's single navigation action, to notification configuration, which
 * carries no arguments.
 */
package app.navigation

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import gratis.zu.verschenken.R

class SettingsDirections private constructor() {
  companion object {
    fun toNotificationConfiguration(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_notificationConfiguration)
  }
}
