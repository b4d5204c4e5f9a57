/*
 * Adapts a Google native ad to the app's NativeAd interface. registerView wraps the holder's
 * content in a NativeAdView and builds a NativeAdBinder. It then lets the caller's
 * NativeAdViewBinder choose and fill a layout through that binder, and only after that attaches
 * the ad to the view. destroy releases the Google ad.
 */
package ads

import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeAd as GmsNativeAd

internal class NativeAdRenderer(
    private val nativeAd: GmsNativeAd
) : NativeAd {

    override fun registerView(holder: ViewGroup, viewConfigurator: NativeAd.NativeAdViewBinder) {
        val nativeView = NativeAdView(holder.context)
        holder.addView(nativeView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The binder is built first because getLayoutRes receives it and can choose a layout from
        // the ad's assets.
        val assets = NativeAdBinder(nativeAd, nativeView)

        val inflater = holder.context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // nativeView is passed only to supply layout params; the layout root must be a ViewGroup
        // or the cast throws.
        val view = inflater.inflate(
            viewConfigurator.getLayoutRes(assets), nativeView, false
        ) as ViewGroup
        nativeView.addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        viewConfigurator.bindView(view, assets)

        // Set last so the asset views assigned by bindView are already in place when the SDK
        // registers the ad.
        nativeView.setNativeAd(nativeAd)
    }

    override fun destroy() {
        nativeAd.destroy()
    }

    /**
     * Each view-taking method stores its argument in the slot of adView that it is named after.
     */
    private class NativeAdBinder(
        private val nativeAd: GmsNativeAd,
        private val adView: NativeAdView
    ) : NativeAd.NativeAdAssets {

        private var overrideClickHandling = false
        /**
         * The body is read once here, while the other text and image assets are read from nativeAd
         * on every access.
         */
        private val capturedBody = nativeAd.body
        override fun setStarRatingView(value: View) {
            adView.starRatingView = value
        }

        override val headline: String? get() = nativeAd.headline

        override val body: String? get() = capturedBody

        override fun setPriceView(value: View) {
            adView.priceView = value
        }

        /**
         * Null when the ad has no icon or its icon has no drawable.
         */
        override val icon: Drawable? get() = nativeAd.icon?.drawable

        override val starRating: Double? get() = nativeAd.starRating

        override fun setBodyView(value: View) {
            adView.bodyView = value
        }

        override fun setStoreView(value: View) {
            adView.storeView = value
        }

        override fun setHeadlineView(value: View) {
            adView.headlineView = value
        }

        /**
         * Creates a new MediaView on every call and adds it to holder; after repeated calls,
         * adView keeps only the last one.
         */
        override fun setMediaView(holder: ViewGroup, scaleType: ImageView.ScaleType) {
            val mediaView = MediaView(holder.context)
            holder.addView(mediaView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The scale type is applied only when hasOverlay() is false, which includes when
            // nativeAd.mediaContent is null.
            if (!hasOverlay()) {
                mediaView.setImageScaleType(scaleType)
            }
            adView.mediaView = mediaView
        }

        override fun setAdvertiserView(value: View) {
            adView.advertiserView = value
        }

        override val callToAction: String? get() = nativeAd.callToAction

        override val advertiser: String? get() = nativeAd.advertiser

        override fun setIconView(value: View) {
            adView.iconView = value
        }

        override val price: String? get() = nativeAd.price

        /**
         * Reports overrideClickHandling, which starts false, rather than anything read from
         * nativeAd.
         */
        override fun hasVideo(): Boolean = overrideClickHandling

        /**
         * Null when nativeAd.mediaContent is null.
         */
        override val mediaAspectRatio: Float? get() = nativeAd.mediaContent?.getAspectRatio()

        override val store: String? get() = nativeAd.store

        /**
         * A missing nativeAd.mediaContent counts as no overlay.
         */
        override fun hasOverlay(): Boolean = nativeAd.mediaContent?.hasVideoContent() ?: false

        override fun setCallToActionView(value: View) {
            adView.callToActionView = value
        }
    }

}
