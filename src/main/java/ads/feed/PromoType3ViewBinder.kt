/*
 * Binds general native ads into a promotion layout whose media is sized to the row. Every ad
 * matches with NeedToResize. The width is the measured itemView width when positive and the
 * constructor width otherwise; construction throws if neither is positive. bindView sizes the
 * media, then sets the attribution, the title from the body, the description from a non-blank
 * call-to-action, and the advertiser line.
 */
package ads.feed

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.NativeAd
import gratis.zu.verschenken.R

internal class PromoType3ViewBinder(
        private val itemView: View,
        private val width: Int
) : NativeAdMatcher {

    init {
        // Throws at construction when both widths are zero or less, for example an unmeasured view
        // with width 0 passed as well.
        check(resolveWidth() > 0)
    }

    override fun match(nativeAd: NativeAd.NativeAdAssets) = NativeAdMatcher.MatchResult.NeedToResize

    private fun computeSizeBounds(): Pair<Int, Int> {
        val imageSizeBoundsDp = imageSizeBounds
        val imageSizeMinPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                imageSizeBoundsDp.first.toFloat(), itemView.resources.displayMetrics).toInt()
        val imageSizeMaxPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                imageSizeBoundsDp.second.toFloat(), itemView.resources.displayMetrics).toInt()
        return Pair(imageSizeMinPx, imageSizeMaxPx)
    }

    /**
     * Before layout, itemView.width is 0, so the constructor width is used until the view has been
     * measured.
     */
    private fun resolveWidth(): Int {
        return if (itemView.width > 0) itemView.width else width
    }

    private fun resizeMedia(adView: ViewGroup, na: NativeAd.NativeAdAssets) {
        val mediaView = adView.findViewById<ViewGroup>(R.id.mediaViewHolder)
        // Throws unless a width to size the media by is known.
        check(resolveWidth() > 0)
        MediaFitCalculator.bindMedia(mediaView, na, resolveWidth(), computeSizeBounds(), 1.0)
    }

    override fun getLayoutRes(nativeAd: NativeAd.NativeAdAssets) = R.layout.feed_item_promotion_type3_nativead

    override fun bindView(adView: ViewGroup, fields: NativeAd.NativeAdAssets) {
        resizeMedia(adView, fields)
        // Set the attribution.
        val attributionView = adView.findViewById<TextView>(R.id.attribution)
        val assetsLabel = itemView.context.getString(R.string.attribution_advertisement)
        attributionView.text = assetsLabel

        // Set the headline text
        adView.findViewById<TextView>(R.id.title).apply {
            // An ad without a body leaves the title empty.
            val na_body = fields.body
            text = na_body
            fields.setHeadlineView(this)
        }

        // Set the description text
        val na_cta = fields.callToAction
        // A blank or missing callToAction clears the description text and hides the view, so a
        // reused view keeps no earlier text.
        if (na_cta != null && !na_cta.isBlank()) {
            adView.findViewById<TextView>(R.id.description).text = fields.callToAction
            fields.setBodyView(adView.findViewById(R.id.description))
            adView.findViewById<View>(R.id.description).visibility = View.VISIBLE
        } else {
            adView.findViewById<TextView>(R.id.description).text = ""
            adView.findViewById<View>(R.id.description).visibility = View.GONE
        }

        // Set the subtitle
        adView.findViewById<TextView>(R.id.advertiser).apply {
            val na_advertiser = fields.advertiser
            if (na_advertiser != null) {
                visibility = View.VISIBLE
                text = na_advertiser
            } else {
                visibility = View.GONE
            }
            // setAdvertiserView is applied even when advertiser is null.
            fields.setAdvertiserView(this)
        }
    }

    companion object {
        /**
         * Minimum and maximum media size in dp, which computeSizeBounds turns into pixels.
         */
        private val imageSizeBounds = Pair(112, 300) // Dp
    }
}
