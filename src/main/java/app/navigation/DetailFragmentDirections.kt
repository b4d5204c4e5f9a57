/*
 * Builds the two navigation actions that leave the detail screen: one to the ads of a given user,
 * and one to the message screen for an ad. Callers get only NavDirections from the companion
 * factories. Each time getArguments is called, the private data classes pack their fields into a
 * fresh Bundle under fixed keys, and they compare by value.
 */
package app.navigation

import android.os.Bundle
import androidx.navigation.NavDirections
import gratis.zu.verschenken.R

class DetailFragmentDirections private constructor() {
  private data class ActionToAdBrowserUserAds(
    private val userId: Int,
    private val userNameToFilter: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_detailFragment_to_adBrowserUserAds

    override fun getArguments(): Bundle {
        val result = Bundle()
        // These keys are the contract with the destination screen, so renaming one only here
        // breaks the hand-off.
        result.putInt("userId", this.userId)
        result.putString("userNameToFilter", this.userNameToFilter)
        return result
      }

    override fun toString(): String =
        "ActionDetailFragmentToAdBrowserUserAds(userId=$userId, userNameToFilter=$userNameToFilter)"
  }

  private data class ActionToDetailMessageFragment(
    private val id: Int,
    private val adTitle: String,
    private val adDescription: String,
    private val adCity: String,
    private val adLat: Float,
    private val adLng: Float,
    private val adDateAdded: Long,
    private val adImageThumbnail: String?,
    private val submitterName: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_detailFragment_to_DetailMessageFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putInt("id", this.id)
        result.putString("adTitle", this.adTitle)
        result.putString("adDescription", this.adDescription)
        result.putString("adCity", this.adCity)
        // Lat and lng are stored as Float and the date as Long. The reading side must use the
        // matching getters, because getFloat on a key that holds a Long returns the default
        // instead.
        result.putFloat("adLat", this.adLat)
        result.putFloat("adLng", this.adLng)
        result.putLong("adDateAdded", this.adDateAdded)
        // The thumbnail is the only nullable field. A null is still stored under its key, so the
        // key is present either way.
        result.putString("adImageThumbnail", this.adImageThumbnail)
        result.putString("submitterName", this.submitterName)
        return result
      }

    override fun toString(): String =
        "ActionDetailFragmentToDetailMessageFragment(id=$id, adTitle=$adTitle, " +
            "adDescription=$adDescription, adCity=$adCity, adLat=$adLat, adLng=$adLng, " +
            "adDateAdded=$adDateAdded, adImageThumbnail=$adImageThumbnail, " +
            "submitterName=$submitterName)"
  }

  companion object {
    fun toAdBrowserUserAds(userId: Int, userNameToFilter: String): NavDirections =
        ActionToAdBrowserUserAds(userId, userNameToFilter)

    fun toDetailMessageFragment(
      id: Int,
      adTitle: String,
      adDescription: String,
      adCity: String,
      adLat: Float,
      adLng: Float,
      adDateAdded: Long,
      adImageThumbnail: String?,
      submitterName: String
    ): NavDirections = ActionToDetailMessageFragment(id, adTitle, adDescription, adCity, adLat,
        adLng, adDateAdded, adImageThumbnail, submitterName)
  }
}
