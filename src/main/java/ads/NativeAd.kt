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
        // Returns an Int computed from the given assets.
        fun countAssets(assets: NativeAdAssets): Int

        fun bindView(container: ViewGroup, assets: NativeAdAssets)
    }

    interface NativeAdAssets {
        val headline: String?

        val body: String?

        val store: String?

        val price: String?

        val icon: Drawable?

        val advertiser: String?

        val callToAction: String?

        val starRating: Double?

        val rating: Float?

        fun setMediaView(mediaSurface: ViewGroup, scaleType: ImageView.ScaleType)

        fun registerClickable(view: View)

        fun disableClick(view: View)

        fun trackImpression(view: View)

        fun untrackImpression(view: View)

        fun prepareView(view: View)

        fun hasVideo() : Boolean

        fun hasOverlay() : Boolean

        fun untrackView(view: View)

        fun untrackMedia(view: View)

        fun untrackClick(btn: View)
    }
}
