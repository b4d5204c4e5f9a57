/*
 * Provides the two navigation steps out of the profile screen. One carries an ad id and a user id
 * in a Bundle through a private NavDirections class. The other carries only an action id.
 */
package app.navigation

import android.os.Bundle

import gratis.zu.verschenken.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class MyProfileDirections private constructor() {
  companion object Companion {
        /**
         * The Int parameter id is stored as argumentId and written back under the key "id".
         */
        fun actionToMyAdsEdit(id: Int, userId: Int): NavDirections = ActionMyProfileToMyAdsEdit(id,
          userId)

        /**
         * ActionOnlyNavDirections supplies the action id with no arguments.
         */
        fun actionToModifyProfile(): NavDirections =
          ActionOnlyNavDirections(R.id.action_myProfile_to_modifyProfile)
  }

private class ActionMyProfileToMyAdsEdit(
    val argumentId: Int,
    val userId: Int
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
            result.putInt("id", this.argumentId)
            result.putInt("userId", this.userId)
      return result
    }

    override fun getActionId(): Int = R.id.action_myProfile_to_myAdsEdit

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ActionMyProfileToMyAdsEdit) return false
      if (argumentId != other.argumentId) return false
      if (userId != other.userId) return false

      return true
    }

    override fun hashCode(): Int {
      // For example, argumentId 2 and userId 5 give 31*2+5 = 67.
      var result = argumentId
      result = 31 * result + userId
      return result
    }

    override fun toString(): String =
          "ActionMyProfileToMyAdsEdit(id=$argumentId, userId=$userId)"
  }

}
