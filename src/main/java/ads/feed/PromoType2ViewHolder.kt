/*
 * Shows a banner ad from AdManager in a feed row. The constructor flag chooses smartBanner or
 * smartBannerSecondary once, for the holder's whole life. bindWithFallback clears the previous
 * banner and load, creates a new banner view and hides the holder while loading. The view is added
 * only when the load succeeds on the main thread; any error runs the fallback and leaves the
 * holder hidden.
 */
package ads.feed

import android.view.View
import android.view.ViewGroup
import ads.AdManager
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

internal class PromoType2ViewHolder(
        parent: ViewGroup,
        adsManager: AdManager,
        mePromoResultsCard: Boolean
) : NativeAdViewHolder(inflateLayout(parent, R.layout.feed_item_promotion_type2)) {

    private var loadJob: Disposable? = null

    private val bannerAd = if (mePromoResultsCard)
            adsManager.smartBanner
        else
            adsManager.smartBannerSecondary

    private val adHolder: ViewGroup
        get() = itemView.findViewById(R.id.ad_holder)

    private fun showAd(ad: View) {
        adHolder.visibility = View.VISIBLE
        adHolder.addView(ad, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Detaching cancels a pending load but leaves a banner that is already shown in place.
     */
    override fun onDetach() {
        loadJob?.dispose()
    }

    /**
     * Nothing needs undoing on attach.
     */
    override fun onAttach() {}

    override fun release() {
        adHolder.removeAllViews()
        loadJob?.dispose()
    }

    override fun bindWithFallback(index: Int, cannotShowAdCb: () -> Unit) {
        // Removes the previous banner view and cancels its load before a new one starts, so two
        // banners cannot end up in the holder.
        release()
        val adView = bannerAd.createView(itemView.context)
        // The holder stays GONE until showAd makes it VISIBLE, so a failed load never shows an
        // empty slot.
        adHolder.visibility = View.GONE
        loadJob = bannerAd.loadAd(adView, AdManager.RequestOptions())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showAd(adView) }, CannotShowCallback(cannotShowAdCb))
    }

}
