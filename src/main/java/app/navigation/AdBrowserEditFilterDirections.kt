/*
 * Offers one argument-free action that leaves the filter-editing screen through its pop action id.
 */
package app.navigation

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import gratis.zu.verschenken.R

class AdBrowserEditFilterDirections private constructor() {
  companion object {
    fun toPop(): NavDirections = ActionOnlyNavDirections(R.id.action_adBrowserEditFilter_pop)
  }
}
