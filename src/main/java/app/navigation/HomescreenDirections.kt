/*
 * Gathers the navigation actions that leave the home screen: to an ad's detail page, to the
 * profile with an optional message, and to the about, notification configuration and settings
 * screens, which need no arguments. The detail action writes exactly the four keys that
 * DetailFragmentArgs.fromBundle requires, so the two must change together.
 */
package app.navigation

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import gratis.zu.verschenken.R

class HomescreenDirections private constructor() {
  private data class ActionToDetailFragment(
    private val `data`: IntArray,
    private val title: String,
    private val showingDistanceFromCurrentPosition: Boolean,
    private val id: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_homescreen_to_detailFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putIntArray("data", this.`data`)
        result.putString("title", this.title)
        result.putBoolean("showingDistanceFromCurrentPosition",
            this.showingDistanceFromCurrentPosition)
        result.putInt("id", this.id)
        return result
      }

    override fun toString(): String =
        "ActionHomescreenToDetailFragment(data=${`data`.contentToString()}, title=$title, " +
            "showingDistanceFromCurrentPosition=$showingDistanceFromCurrentPosition, id=$id)"
  }

  private data class ActionToMyProfile(
    private val messageForUser: String?
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_homescreen_to_myProfile

    override fun getArguments(): Bundle {
        val result = Bundle()
        // A null message is still stored, so the key is always present in the Bundle.
        result.putString("messageForUser", this.messageForUser)
        return result
      }

    override fun toString(): String = "ActionHomescreenToMyProfile(messageForUser=$messageForUser)"
  }

  companion object {
    fun toDetailFragment(
      `data`: IntArray,
      title: String,
      showingDistanceFromCurrentPosition: Boolean,
      id: Int
    ): NavDirections = ActionToDetailFragment(data, title, showingDistanceFromCurrentPosition,
        id)

    fun toMyProfile(messageForUser: String?): NavDirections =
        ActionToMyProfile(messageForUser)

    /**
     * ActionOnlyNavDirections carries only the action id and an empty argument Bundle.
     */
    fun toAbout(): NavDirections = ActionOnlyNavDirections(R.id.action_homescreen_to_about)

    fun toNotificationConfiguration(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homescreen_to_notificationConfiguration)

    fun toSettings(): NavDirections = ActionOnlyNavDirections(R.id.action_homescreen_to_settings)
  }
}
