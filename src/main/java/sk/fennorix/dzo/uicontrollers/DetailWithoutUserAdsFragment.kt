package sk.fennorix.dzo.uicontrollers

import androidx.navigation.NavDirections

class DetailWithoutUserAdsFragment : DetailFragment() {

    /**
     * Returning null means the user's other ads are not offered from this detail screen.
     */
    override fun buildUserAdsDirections(userId: Int, userName: String): NavDirections? {
        return null
    }
}
