package sk.fennorix.dzo.uicontrollers

import androidx.navigation.NavDirections

class DetailWithoutUserAdsFragment : DetailFragment() {

    /**
     * Returning null means no report direction is offered from this detail screen.
     */
    override fun buildReportIntent(requestId: Int, userName: String): NavDirections? {
        return null
    }
}
