/*
 * Maps a native ad's assets onto the fixed views of one promotion layout. getLayoutRes names the
 * layout to inflate, bindView fills it, and match tells the caller whether this binder can show a
 * given ad. bindView hides each view whose asset is missing and registers a view with the ad
 * through its set...View call only when it received content, so the ad is told only about views
 * that carry its data. The call-to-action button is the one exception: it is registered on every
 * call.
 */
package ads.feed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ads.NativeAd
import gratis.zu.verschenken.R
import sk.fennorix.dzo.nativelistwithads.StarRatingView
import sk.fennorix.dzo.uihelpers.FabButtonWithIcon

/**
 * Binds the assets of a native ad to the text variant of the promotion type 3 ad layout.
 */
class PromoType3TextViewBinder : NativeAdMatcher {
    /**
     * Always the text layout, whatever assets the ad carries.
     */
    override fun getLayoutRes(nativeAd: NativeAd.NativeAdAssets): Int {
        return R.layout.feed_item_promotion_type3_nativead_text
    }

    /**
     * Every optional view except the title is hidden when its asset is null or blank. When
     * fields.body is null, the title keeps whatever text it already had.
     */
    override fun bindView(adView: ViewGroup, fields: NativeAd.NativeAdAssets) {
        // The title slot takes fields.body and is registered as the ad's headline view; nothing
        // here ever changes its visibility.
        val titleText = adView.findViewById<TextView>(R.id.title)
        val bodyText = fields.body
        if (bodyText != null) {
            titleText.text = bodyText
            fields.setHeadlineView(titleText)
        }


        // The description slot takes fields.callToAction and is registered as the ad's body view.
        // Blank covers whitespace-only text, so "  " hides the slot just as null does.
        val descriptionText = adView.findViewById<TextView>(R.id.description)
        val description = fields.callToAction
        if (description.isNullOrBlank()) {
            descriptionText.visibility = View.GONE
        } else {
            descriptionText.visibility = View.VISIBLE
            descriptionText.text = fields.callToAction
            fields.setBodyView(descriptionText)
        }

        val ratingView = adView.findViewById<StarRatingView>(R.id.star_rating_view)
        val priceView = adView.findViewById<TextView>(R.id.price_view)
        val storeView = adView.findViewById<TextView>(R.id.store_view)
        val advertiserView = adView.findViewById<TextView>(R.id.advertiser)
        val priceHolder = adView.findViewById<View>(R.id.advertiser_and_price_holder)

        // storeView shows fields.headline. The price and advertiser views below likewise take
        // fields.advertiser and fields.store.
        if (fields.headline.isNullOrBlank()) {
            storeView.visibility = View.GONE
        } else {
            storeView.text = fields.headline
            storeView.visibility = View.VISIBLE
            fields.setStoreView(storeView)
        }

        // For example, an advertiser of "Shop" shows priceView with that text, while an advertiser
        // of " " hides it.
        if (fields.advertiser.isNullOrBlank()) {
            priceView.visibility = View.GONE
        } else {
            priceView.text = fields.advertiser
            fields.setPriceView(priceView)
            priceView.visibility = View.VISIBLE
        }

        if (fields.store.isNullOrBlank()) {
            advertiserView.visibility = View.GONE
        } else {
            advertiserView.text = fields.store
            advertiserView.visibility = View.VISIBLE
            fields.setAdvertiserView(advertiserView)
        }

        // These are the same checks that hide advertiserView and priceView, so the holder
        // collapses only when both of its children are gone.
        if (fields.store.isNullOrBlank()) {
            // Trace: a null store with an advertiser set leaves advertiserView gone and priceView
            // shown, so the holder stays visible around the one child.
            if (fields.advertiser.isNullOrBlank()) {
                // Don't display them at all if none of them is present
                priceHolder.visibility = View.GONE
            } else {
                // But show the holder if advertiser is present
                priceHolder.visibility = View.VISIBLE
            }

        } else {
            // Show always if store is present
            priceHolder.visibility = View.VISIBLE
        }

        // Ratings under 3.0 are hidden like a missing one. For example, 2.9 hides the stars and
        // 3.0 shows them.
        if (fields.starRating == null || !(fields.starRating!! >= 3.0)) {
            ratingView.visibility = View.GONE
        } else {
            // The property is not smart-cast, so it is copied to a local before use.
            val starRating = fields.starRating
            if (starRating != null) {
                ratingView.setRating(starRating.toDouble())
                ratingView.visibility = View.VISIBLE
                fields.setStarRatingView(ratingView)
            }
        }

        // The attribution label is set from a string resource on every call, whatever the ad
        // carries.
        val attributionTextView = adView.findViewById<TextView>(R.id.attribution)
        attributionTextView.text = adView.context.getString(R.string.attribution_advertisement)

        val imageView = adView.findViewById<ImageView>(R.id.icon_view)
        // The icon view is shown, and registered as the ad's icon view, only when the ad supplies
        // a drawable.
        if (fields.icon != null) {
            imageView.setImageDrawable(fields.icon)
            fields.setIconView(imageView)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }


        // When fields.price is null the button keeps its existing text, but the ad is always given
        // the view.
        val ctaView = adView.findViewById<FabButtonWithIcon>(R.id.cta_button)
        // The button label comes from fields.price, so an ad whose price is "2,99" shows that text
        // on the button.
        val ctaText = fields.price
        if (ctaText != null) {
            ctaView.setText(ctaText)
        }
        fields.setCallToActionView(ctaView)
    }

    /**
     * Only mediaAspectRatio decides the result: null or 0.0 gives NeedToResize and 1.5 gives
     * CannotShow. This binder never returns any other result.
     */
    override fun match(nativeAd: NativeAd.NativeAdAssets): NativeAdMatcher.MatchResult {
        return when {
            // Only a null or non-positive rating yields NeedToResize. Any positive rating yields
            // CannotShow.
            nativeAd.mediaAspectRatio == null || nativeAd.mediaAspectRatio!! <= 0 -> NativeAdMatcher.MatchResult.NeedToResize
            else -> NativeAdMatcher.MatchResult.CannotShow
        }
    }
}
