/*
 * Provides the single action from notification configuration to the filter-editing screen. It
 * carries a possibly null AdFilter, which AdBrowserEditFilterArgs.fromBundle later reads back
 * under the same key.
 */
package app.navigation

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import gratis.zu.verschenken.R
import java.io.Serializable
import sk.fennorix.dzo.data.AdFilter

class NotificationConfigurationDirections private constructor() {
  private data class ActionToAdBrowserEditFilter(
    private val filter: AdFilter?
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_notificationConfiguration_to_adBrowserEditFilter

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
        val result = Bundle()
        // Parcelable is tried before Serializable, so a class that is both goes in as Parcelable.
        // A null filter is still put, so the reader's containsKey check passes and it gets null
        // back.
        if (Parcelable::class.java.isAssignableFrom(AdFilter::class.java)) {
          result.putParcelable("filter", this.filter as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(AdFilter::class.java)) {
          result.putSerializable("filter", this.filter as Serializable?)
        } else {
          throw UnsupportedOperationException(AdFilter::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }

    override fun toString(): String =
        "ActionNotificationConfigurationToAdBrowserEditFilter(filter=$filter)"
  }

  companion object {
    fun toAdBrowserEditFilter(filter: AdFilter?): NavDirections =
        ActionToAdBrowserEditFilter(filter)
  }
}
