/*
 * Contract for an ad view binder that also reports whether a native ad's assets fit its layout.
 */
package ads.feed

import ads.NativeAd.NativeAdAssets
import ads.NativeAd.NativeAdViewBinder

interface NativeAdMatcher : NativeAdViewBinder {
    enum class MatchResult {
        CanCropToCurrent, NeedToResize, CannotShow
    }

    fun match(nativeAd: NativeAdAssets): MatchResult
}
