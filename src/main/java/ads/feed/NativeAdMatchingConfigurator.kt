/*
 * Picks a layout for each ad. Matchers are asked in array order, and any result other than
 * CannotShow, including NeedToResize, selects that matcher.
 */
package ads.feed

import ads.NativeAd.NativeAdAssets
import ads.NativeAd.NativeAdViewBinder
import android.view.ViewGroup

/**
 * Given a set of NativeAdMatchers, selects the first match (otherwise uses
 * default) and uses the matcher for rendering
 */
class NativeAdMatchingConfigurator(private val matchers: Array<NativeAdMatcher>,
                                   private val default: NativeAdViewBinder) : NativeAdViewBinder {
    /**
     * Set by getLayoutRes and used by bindView, so getLayoutRes must run first for the same ad.
     * Calling bindView before any getLayoutRes throws because the property is still uninitialised.
     */
    private lateinit var configurator: NativeAdViewBinder

    override fun getLayoutRes(nativeAd: NativeAdAssets): Int {
        var anyMatch: NativeAdViewBinder? = null

        for (matcher in matchers) {
            val r = matcher.match(nativeAd)

            if (r == NativeAdMatcher.MatchResult.CannotShow) continue

            anyMatch = matcher
            break
        }

        this.configurator = anyMatch ?: this.default

        return configurator.getLayoutRes(nativeAd)
    }

    override fun bindView(adView: ViewGroup, fields: NativeAdAssets) {
        return configurator.bindView(adView, fields)
    }
}
