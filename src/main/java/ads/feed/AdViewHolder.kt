/*
 * Shows a native ad from an AdCache inside a feed row and controls the row's visibility around it.
 * bindWithFallback and onDetach look up an ad by adapter position and hand it to renderAd.
 * renderAd clears the holder, registers the ad with the promo binders, stores it as currentAd and
 * shows the row. currentAd is the shared state: while it is set, no new ad is fetched. onAttach
 * and release destroy the ad and clear it, and release also restores the loading visibility.
 */
package ads.feed

import android.view.View
import android.view.ViewGroup
import ads.AdCache
import ads.NativeAd
import gratis.zu.verschenken.R

class AdViewHolder(parent: ViewGroup, private val adCacher: AdCache, private val hideWhileLoading: Boolean) :
        NativeAdViewHolder(inflateLayout(parent, R.layout.feed_item_promotion_type3)) {
    private val parentWidth: Int = parent.width
    private var currentAd: NativeAd? = null
    private val visibilityToggle: VisibilityToggle = DefaultVisibilityToggle()

    /**
     * With hideWhileLoading, the row starts invisible but keeps its space, and the ad holder is
     * gone until an ad renders.
     */
    init {
        visibilityToggle.applyVisibility()
    }

    /**
     * Looked up with findViewById on every access rather than cached.
     */
    private val adHolder: ViewGroup
        get() = itemView.findViewById(R.id.ad_holder)

    private fun renderAd(ad: NativeAd) {
        adHolder.removeAllViews()
        // The configurator gets the text and app binders, plus a separate default binder.
        val matchers = arrayOf<NativeAdMatcher>(
                PromoType3TextViewBinder(),
                PromoType3AppViewBinder(itemView, parentWidth))
        val defaultViewBinder = PromoType3ViewBinder(itemView, parentWidth)
        val configurator = NativeAdMatchingConfigurator(matchers, defaultViewBinder)
        ad.registerView(adHolder, configurator)
        currentAd = ad
        // Lets the holder's height follow the registered ad instead of an earlier minimum.
        adHolder.minimumHeight = 0
        visibilityToggle.makeVisible()
    }

    override fun release() {
        currentAd?.destroy()
        currentAd = null
        visibilityToggle.applyVisibility()
    }

    override fun onDetach() {
        if (currentAd != null) {
            return
        }
        // currentAd is null here, so the ad always comes from the cache at adapterPosition.
        val ad: NativeAd? = currentAd ?: adCacher.getAd(adapterPosition)
        if (ad != null) {
            renderAd(ad)
        } else {
            visibilityToggle.applyVisibility()
        }
    }

    override fun onAttach() {
        adHolder.removeAllViews()
        currentAd?.destroy()
        currentAd = null
    }

    override fun bindWithFallback(position: Int, cannotShowAdCb: () -> Unit) {
        // Rebinding a holder that already shows an ad keeps it, and a null cache result changes
        // nothing.
        if (currentAd == null) {
            val ad = adCacher.getAd(position)
            if (ad != null) {
                renderAd(ad)
            }
        }
    }

    private inner class DefaultVisibilityToggle : VisibilityToggle {
        override fun applyVisibility() {
            adHolder.visibility = if (hideWhileLoading) View.GONE else View.VISIBLE
            itemView.visibility = if (hideWhileLoading) View.INVISIBLE else View.VISIBLE
        }

        override fun makeVisible() {
            adHolder.visibility = View.VISIBLE
            itemView.visibility = View.VISIBLE
        }
    }

    private interface VisibilityToggle {
        fun applyVisibility()

        fun makeVisible()
    }
}
