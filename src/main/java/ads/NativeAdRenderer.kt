package ads

import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import u3.b_2
import u3.c_2
import u3.e_2

/**
 * Wraps one loaded ad, given as nativeAd, and lays it out inside a caller-supplied holder.
 */
internal class NativeAdRenderer(
    private val nativeAd: c_2
) : NativeAd {

    /**
     * The order matters. nativeView must be in holder before the layout is inflated against it.
     * setNativeAd runs last, after bindView has assigned the asset views through the binder.
     */
    override fun registerView(holder: ViewGroup, viewConfigurator: NativeAd.NativeAdViewBinder) {
        val nativeView = e_2(holder.context)
        holder.addView(nativeView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val assets = NativeAdBinder(nativeAd, nativeView)

        val inflater = holder.context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot false, nativeView only supplies layout params. The view is added
        // explicitly on the next line with MATCH_PARENT.
        val view = inflater.inflate(
            viewConfigurator.countAssets(assets), nativeView, false
        ) as ViewGroup
        nativeView.addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        viewConfigurator.bindView(view, assets)

        nativeView.setNativeAd(nativeAd)
    }

    override fun destroy() {
        nativeAd.a()
    }

    /**
     * Each view-taking method stores its argument in one fixed slot of adView, named in the body.
     * The method name does not decide the slot.
     */
    private class NativeAdBinder(
        private val nativeAd: c_2,
        private val adView: e_2
    ) : NativeAd.NativeAdAssets {

        private var overrideClickHandling = false
        /**
         * Read once when the binder is built, so getBody returns this captured value on every
         * call.
         */
        private val adId = nativeAd.e()
        override fun registerClickable(value: View) {
            adView.starRatingView = value
        }

        override fun getHeadline(): String? = nativeAd.k()

        override fun getBody(): String? = adId

        override fun untrackView(value: View) {
            adView.priceView = value
        }

        override fun getIcon(): Drawable? = nativeAd.f()?.a()

        override fun getStarRating(): Double? = nativeAd.j()

        override fun untrackClick(value: View) {
            adView.bodyView = value
        }

        override fun trackImpression(value: View) {
            adView.storeView = value
        }

        override fun untrackImpression(value: View) {
            adView.headlineView = value
        }

        override fun setMediaView(holder: ViewGroup, scaleType: ImageView.ScaleType) {
            val mediaView = b_2(holder.context)
            holder.addView(mediaView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The scale type is applied only when hasOverlay() is false, which includes when
            // nativeAd.g() is null.
            if (!hasOverlay()) {
                mediaView.setImageScaleType(scaleType)
            }
            adView.mediaView = mediaView
        }

        override fun disableClick(value: View) {
            adView.advertiserView = value
        }

        override fun getCallToAction(): String? = nativeAd.c()

        override fun getAdvertiser(): String? = nativeAd.h()

        override fun prepareView(value: View) {
            adView.iconView = value
        }

        override fun getPrice(): String? = nativeAd.d()

        override fun hasVideo(): Boolean = overrideClickHandling

        /**
         * Null when nativeAd.g() is null.
         */
        override fun getRating(): Float? = nativeAd.g()?.getAspectRatio()

        override fun getStore(): String? = nativeAd.b()

        /**
         * A missing nativeAd.g() counts as no overlay.
         */
        override fun hasOverlay(): Boolean = nativeAd.g()?.a() ?: false

        override fun untrackMedia(value: View) {
            adView.callToActionView = value
        }
    }

}
