/*
 * Maps the ad network given at construction to its ad unit ids by searching the configuration's
 * adIdConfigs on every call. Nothing is cached, and a configuration without a matching entry makes
 * every getter throw.
 */
package ads

import app.segments.SegmentConfigStore
import app.segments.SegmentConfigStore.AdIdConfig
import app.segments.SegmentConfigStore.AdIdConfig.AdAccount
import app.segments.SegmentConfigStore.AdIdConfig.AdNetwork
import app.segments.SegmentConfigStore.SegmentConfiguration

/**
 * Every getter returns one field of the Host entry for target in the current segment
 * configuration.
 */
class AdIdProvider(
    private val segmentConfigurationManager: SegmentConfigStore,
    private val target: AdNetwork
)  {
    /**
     * Throws NullPointerException when no entry matches both the network and the Host account.
     */
    private fun findHostSegment(
        segmentConfig: SegmentConfiguration,
        network: AdNetwork
    ) : AdIdConfig {
        // filter keeps this network's entries in list order and firstOrNull takes the first with
        // the Host account, so with two Host entries for the same network the earlier one in
        // adIdConfigs is used and the later is never read.
        return segmentConfig.adIdConfigs
            .filter { it.target == network }
            .firstOrNull { it.account == AdAccount.Host }!!
    }

    /**
     * current is read on each call, so a configuration change applies on the next call.
     */
    fun appOpenId(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.appOpen
    }

    /**
     * Uses the same lookup as appOpenId, so it throws in the same case and sees a configuration
     * change on its next call.
     */
    fun bannerDetailInnerId(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.bannerDetailInner
    }

    fun bannerDetailImageId(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.bannerDetailImage
    }

    fun nativeHighCpmId(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.nativeHighCpm
    }

    /**
     * The high and low in-feed banner ids are two fields of the same entry.
     */
    fun infeedBannerHighCpmId(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.infeedBannerHighCpm
    }

    fun infeedBannerLowCpmId(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.infeedBannerLowCpm
    }

    fun interstitialDetailId(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.interstitialDetail
    }

    /**
     * nativeLowCpmId and nativeHighCpmId likewise read different fields of one entry.
     */
    fun nativeLowCpmId(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.nativeLowCpm
    }

}
