/*
 * Platform-neutral view of a native ad. registerView takes a container and a binder; the binder
 * chooses a layout resource from the ad's assets and binds those assets into the container. The
 * assets expose text, icon, rating and media data, along with setters that tell the ad which child
 * view shows each asset. destroy is the disposal hook on the ad.
 */
package ads

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * NativeAdLoader exposes these through NativeAdRenderer.
 */
interface NativeAd {
    fun registerView(view: ViewGroup, binder: NativeAdViewBinder)

    fun destroy()

    interface NativeAdViewBinder {
        // Returns the layout resource to inflate for the given assets.
        fun getLayoutRes(assets: NativeAdAssets): Int

        fun bindView(container: ViewGroup, assets: NativeAdAssets)
    }

    interface NativeAdAssets {
        /**
         * Every text and numeric asset is nullable, so an ad may omit any of them, and binders
         * must handle null.
         */
        val headline: String?

        val body: String?

        val store: String?

        val price: String?

        val icon: Drawable?

        val advertiser: String?

        val callToAction: String?

        val starRating: Double?

        val mediaAspectRatio: Float?

        fun setMediaView(mediaSurface: ViewGroup, scaleType: ImageView.ScaleType)

        fun setStarRatingView(view: View)

        fun setAdvertiserView(view: View)

        fun setStoreView(view: View)

        fun setHeadlineView(view: View)

        fun setIconView(view: View)

        fun hasVideo() : Boolean

        fun hasOverlay() : Boolean

        fun setPriceView(view: View)

        fun setCallToActionView(view: View)

        fun setBodyView(btn: View)
    }
}
