/*
 * Binds app-style native ads into a promotion layout whose media is sized to a fixed width. match
 * turns away ads without a non-blank headline and asks for resizing for all others. bindView first
 * sizes the media through MediaFitCalculator. It then fills the title, either the rating or the
 * price and store, the attribution, the icon and the call-to-action button, registering each
 * filled view with the ad assets. The media bounds are 112 to 300 dp, converted to pixels with the
 * display density.
 */
package ads.feed

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ads.NativeAd
import gratis.zu.verschenken.R
import sk.fennorix.dzo.nativelistwithads.StarRatingView
import sk.fennorix.dzo.uihelpers.FabButtonWithIcon

internal class PromoType3AppViewBinder(
        private val itemView: View,
        private val width: Int
) : NativeAdMatcher {

    /**
     * Ads with a null or blank headline give CannotShow; every other ad gives NeedToResize.
     */
    override fun match(nativeAd: NativeAd.NativeAdAssets): NativeAdMatcher.MatchResult {
        return if(nativeAd.headline==null || nativeAd.headline!!.isBlank()) {
            NativeAdMatcher.MatchResult.CannotShow
        } else {
            NativeAdMatcher.MatchResult.NeedToResize
        }
    }

    /**
     * Converts the dp bounds to whole pixels, truncating. At density 2.0, the bounds 112 and 300
     * dp become 224 and 600 px.
     */
    private fun computeSizeBounds(): Pair<Int, Int> {
        val imageSizeBoundsDp = imageSizeBounds
        val imageSizeMinPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                imageSizeBoundsDp.first.toFloat(), itemView.resources.displayMetrics).toInt()
        val imageSizeMaxPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                imageSizeBoundsDp.second.toFloat(), itemView.resources.displayMetrics).toInt()
        return Pair(imageSizeMinPx, imageSizeMaxPx)
    }

    private fun resizeMedia(adView: ViewGroup, na: NativeAd.NativeAdAssets) {
        val mediaView = adView.findViewById<ViewGroup>(R.id.mediaViewHolder)
        // Throws unless width, the value used for sizing, is positive.
        check(width > 0)
        // Sizes the media by the width passed to the constructor, never by the measured itemView
        // width.
        MediaFitCalculator.bindMedia(mediaView, na, width, computeSizeBounds(), 1.0)
    }

    override fun getLayoutRes(nativeAd: NativeAd.NativeAdAssets) = R.layout.feed_item_promotion_type3_nativead_app

    override fun bindView(adView: ViewGroup, fields: NativeAd.NativeAdAssets) {
        resizeMedia(adView, fields)
        // Set the headline text
        adView.findViewById<TextView>(R.id.title).apply {
            // A null body leaves the title's existing text and does not register it as the
            // headline view.
            val na_body = fields.body
            if(na_body != null) {
                text = na_body
                fields.setHeadlineView(this)
            }
        }

        val ratingView = adView.findViewById<StarRatingView>(R.id.star_rating_view)
        val priceView = adView.findViewById<TextView>(R.id.price_view)
        val storeView = adView.findViewById<TextView>(R.id.store_view)

        val na_rating = fields.starRating
        // A rating below 3, or no rating, hides the stars and shows the price and store instead,
        // each only if non-blank. For example, 2.9 shows price and store, while 3.0 shows the
        // stars.
        if (null == na_rating || na_rating < 3) {
            ratingView.visibility = View.GONE
            if (fields.price == null || fields.price!!.isBlank()) {
                priceView.visibility = View.GONE
            } else {
                priceView.apply {
                    text = fields.price
                    fields.setPriceView(this)
                    visibility = View.VISIBLE
                }
            }
            if (fields.headline == null || fields.headline!!.isBlank()) {
                storeView.visibility = View.GONE
            } else {
                storeView.apply {
                    // The store view shows the ad's headline text.
                    text = fields.headline
                    visibility = View.VISIBLE
                    fields.setStoreView(this)
                }
            }
        } else {
            priceView.visibility = View.GONE
            storeView.visibility = View.GONE
            ratingView.setRating(na_rating)
            ratingView.visibility = View.VISIBLE
            fields.setStarRatingView(ratingView)
        }

        val assetsLabel = itemView.context.getString(R.string.attribution_advertisement)
        adView.findViewById<TextView>(R.id.attribution).text = assetsLabel

        val iconView = adView.findViewById<ImageView>(R.id.icon_view)
        // The icon view is shown and registered only when the ad has an icon; otherwise it is
        // hidden.
        if (null != fields.icon) {
            iconView.apply {
                setImageDrawable(fields.icon)
                fields.setIconView(this)
                visibility = View.VISIBLE
            }
        } else {
            iconView.visibility = View.GONE
        }

        val mediaButton: FabButtonWithIcon = adView.findViewById(R.id.cta_button)
        val na_cta = fields.callToAction
        // A null callToAction leaves the button's existing text; setCallToActionView is applied either
        // way.
        if (na_cta != null) {
            mediaButton.setText(na_cta)
        }
        fields.setCallToActionView(mediaButton)
    }

    companion object {
        /**
         * Minimum and maximum media size in dp, passed to MediaFitCalculator after
         * computeSizeBounds converts them.
         */
        private val imageSizeBounds = Pair(112, 300) // Dp
    }
}
