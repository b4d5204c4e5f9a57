/*
 * Builds the navigation step from the user-ads browser to the detail screen. The companion factory
 * wraps four values in a private NavDirections class. That class hands them to the navigation
 * component as a Bundle under fixed keys, together with the matching action id. Equality and
 * hashing compare the int array by its contents.
 */
package app.navigation

import android.os.Bundle

import gratis.zu.verschenken.R

import androidx.navigation.NavDirections

/**
 * The private constructor leaves the companion factory as the only entry point.
 */
class AdBrowserUserAdsDirections private constructor() {
  companion object Companion {
        fun actionToDetailFragmentWithoutUserAds(
            id: Int,
            data: IntArray,
            title: String,
            showingDistanceFromCurrentPosition: Boolean
    ): NavDirections =
          ActionAdBrowserUserAdsToDetailFragmentWithoutUserAds(
            id,
            data,
            title,
            showingDistanceFromCurrentPosition)
  }

private class ActionAdBrowserUserAdsToDetailFragmentWithoutUserAds(
    val argumentId: Int,
    val data: IntArray,
    val title: String,
    val showingDistanceFromCurrentPosition: Boolean
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
            // The bundle key is "id", not "argumentId", so the receiving screen must read "id".
            result.putInt("id", this.argumentId)
            result.putIntArray("data", this.data)
            result.putString("title", this.title)
            result.putBoolean("showingDistanceFromCurrentPosition",
          this.showingDistanceFromCurrentPosition)
      return result
    }

    override fun getActionId(): Int =
          R.id.action_adBrowserUserAds_to_detailFragmentWithoutUserAds

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ActionAdBrowserUserAdsToDetailFragmentWithoutUserAds) return false
      if (argumentId != other.argumentId) return false
      // contentEquals compares elements; != on arrays would compare references, so two equal
      // directions with separate but identical arrays would differ.
      if (!data.contentEquals(other.data)) return false
      if (title != other.title) return false
      if (showingDistanceFromCurrentPosition != other.showingDistanceFromCurrentPosition) return false

      return true
    }

    override fun hashCode(): Int {
      var result = argumentId
      // contentHashCode keeps hashing consistent with the content-based equals, so equal
      // directions give equal hashes.
      result = 31 * result + data.contentHashCode()
      result = 31 * result + title.hashCode()
      // The flag adds 1 when true and 0 when false to the running 31-based hash.
      result = 31 * result + (if (showingDistanceFromCurrentPosition) 1 else 0)
      return result
    }

    override fun toString(): String =
          "ActionAdBrowserUserAdsToDetailFragmentWithoutUserAds(id=$argumentId, data=${data.contentToString()}, title=$title, showingDistanceFromCurrentPosition=$showingDistanceFromCurrentPosition)"
  }

}
