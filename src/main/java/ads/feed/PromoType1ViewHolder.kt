/*
 * Loads a cached native ad for one feed position and lays its assets out in a promotion row.
 * bindWithFallback cancels any earlier load and asks AdCache for the ad at the index, failing
 * after five seconds. The result is delivered on the main thread: success registers adHolder with
 * a NativeAdBinder, while any error, including the timeout, runs the caller's fallback through
 * CannotShowCallback. release clears the holder's child views and cancels the pending load.
 * NativeAdBinder lays the ad out in one of two ways, depending on whether the ad has a headline.
 */
package ads.feed

import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ads.AdCache
import ads.NativeAd
import androidx.core.content.ContextCompat
import gratis.zu.verschenken.R
import textlayout.ReservedTextLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

internal class PromoType1ViewHolder(
        parent: ViewGroup,
        private val adCacher: AdCache
) : NativeAdViewHolder(inflateLayout(parent, R.layout.feed_item_promotion_type1)) {

    /**
     * The one in-flight ad load. It is disposed before every new bind and on release, so a result
     * for an earlier index cannot bind into this row or run its fallback.
     */
    private var loadJob: Disposable? = null

    /**
     * Looked up with findViewById on every access rather than stored.
     */
    private val adHolder: ViewGroup
        get() = itemView.findViewById(R.id.ad_listview)

    private fun bindNativeAd(ad: NativeAd) {
        ad.registerView(adHolder, NativeAdBinder(itemView))
    }

    override fun release() {
        adHolder.removeAllViews()
        loadJob?.dispose()
    }

    /**
     * Disposing first means only the latest request for this holder can reach bindNativeAd or the
     * fallback.
     */
    override fun bindWithFallback(index: Int, cannotShowAdCb: () -> Unit) {
        loadJob?.dispose()
        loadJob = adCacher.load(index, false)
                .timeout(5, TimeUnit.SECONDS) // Fail after 5 seconds limit
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bindNativeAd(it!!) }, CannotShowCallback(cannotShowAdCb))
    }

    /**
     * Fills the inflated native ad layout and registers each filled view with the ad assets. The
     * title always shows fields.body and is registered through setHeadlineView. The rest of the
     * layout depends on whether the ad has a headline.
     */
    class NativeAdBinder(private val itemView: View) : NativeAd.NativeAdViewBinder {
        override fun bindView(adView: ViewGroup, fields: NativeAd.NativeAdAssets) {
            adView.findViewById<TextView>(R.id.title).apply {
                text = fields.body
                fields.setHeadlineView(this)
            }
            // With no headline, the row shows the advertiser, a description, the icon view and the
            // media. With a headline, it shows the icon or else the media, the call-to-action text
            // below, the star rating and the button.
            val hasHeadline = fields.headline != null
            adView.findViewById<TextView>(R.id.reserved).apply {
                val attribution = itemView.context.getString(R.string.attribution_advertisement)
                text = attribution
            }
            adView.findViewById<TextView>(R.id.advertiser).apply {
                // When the ad has a headline or no advertiser, this view keeps the visibility the
                // layout gave it.
                if (fields.advertiser != null && !hasHeadline) {
                    visibility = View.VISIBLE
                    text = fields.advertiser
                    fields.setAdvertiserView(this)
                }
            }
            if (!hasHeadline) {
                adView.findViewById<View>(R.id.description).visibility = View.VISIBLE
                // A missing callToAction gives an empty description rather than skipping it.
                val descriptionText = fields.callToAction ?: ""
                // Lays the description text out around the reserved attribution label, spaced by
                // the text_in_ad_margin dimension.
                ReservedTextLayout.fitAroundReserved(
                        adView.findViewById(R.id.description),
                        adView.findViewById(R.id.reserved),
                        descriptionText, R.dimen.text_in_ad_margin)
                fields.setBodyView(adView.findViewById(R.id.description))
                adView.findViewById<View>(R.id.iconView).visibility = View.VISIBLE
                adView.findViewById<ViewGroup>(R.id.mediaViewHolder).apply {
                    visibility = View.VISIBLE
                    fields.setMediaView(this, ImageView.ScaleType.CENTER_INSIDE)
                }
            } else {
                // The apply block returns the non-null ImageView, so the media branch after ?:
                // runs only when the ad has no icon.
                fields.icon?.let {
                    adView.findViewById<ImageView>(R.id.iconView).apply {
                        visibility = View.VISIBLE
                        fields.setIconView(this)
                        setImageDrawable(it)
                    }
                } ?: adView.findViewById<ViewGroup>(R.id.mediaViewHolder).apply {
                    visibility = View.VISIBLE
                    fields.setMediaView(this, ImageView.ScaleType.CENTER_INSIDE)
                }
                // With a headline, callToAction is used twice: here as body text and below as the
                // button label.
                fields.callToAction?.let {
                    adView.findViewById<TextView>(R.id.descriptionUnder).apply {
                        text = it
                        visibility = View.VISIBLE
                        fields.setBodyView(this)
                    }
                }
                fields.starRating?.let { rawRating ->
                    val starColor = ContextCompat.getColor(itemView.context, R.color.star_active)
                    val stars = adView.findViewById<ViewGroup>(R.id.starRating)
                    adView.findViewById<View>(R.id.starRatingHolder).apply {
                        visibility = View.VISIBLE
                        fields.setStarRatingView(this)
                    }
                    // Star i is tinted only when i+1 <= rawRating. For example, a rawRating of 3.5
                    // tints the first three stars and 4.0 the first four.
                    for (i in 0 until stars.childCount) {
                        if (i+1 <= rawRating) {
                            // Each child of the starRating group must be an ImageView, or this
                            // cast throws.
                            val star = stars.getChildAt(i) as ImageView
                            star.setColorFilter(starColor, PorterDuff.Mode.SRC_IN)
                        }
                    }
                    // Each star is 15 dp, so density 2.625 gives 39.375 px per star.
                    val starDimension = itemView.resources.displayMetrics.density * 15
                    // The cutter covers the fractional part of the rating after the whole stars
                    val cutterSize = ((rawRating - Math.floor(rawRating)) * starDimension).toInt()
                    // The cutter is placed just after the whole stars. For a rating of 3.5 at
                    // density 2.625, it is 19 px wide, with a left margin of 118 px.
                    adView.findViewById<View>(R.id.starFractionCutter).apply {
                        layoutParams = FrameLayout.LayoutParams(
                                cutterSize, ViewGroup.LayoutParams.MATCH_PARENT
                        ).apply {
                            setMargins((starDimension * Math.floor(rawRating)).toInt(), 0, 0, 0)
                        }
                    }
                }
                // The button appears only for non-blank text and shows at most 15 characters. A
                // 20-character label shows its first 15.
                fields.callToAction?.let {
                    if (!it.isBlank()) {
                        adView.findViewById<Button>(R.id.go_button).apply {
                            fields.setCallToActionView(this)
                            text = it.substring(0, Math.min(it.length, 15))
                            visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        /**
         * Returns the same layout for every ad, whatever its assets.
         */
        override fun getLayoutRes(nativeAd: NativeAd.NativeAdAssets): Int {
            return R.layout.feed_item_promotion_type1_nativead
        }

    }

}
