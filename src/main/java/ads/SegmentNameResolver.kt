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
class SegmentNameResolver(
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
        return segmentConfig.adIdConfigs
            .filter { it.target == network }
            .firstOrNull { it.account == AdAccount.Host }!!
    }

    /**
     * current is read on each call, so a configuration change applies on the next call.
     */
    fun key(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.appOpen
    }

    fun title(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.bannerDetailInner
    }

    fun url(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.bannerDetailImage
    }

    fun category(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.nativeHighCpm
    }

    fun label(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.infeedBannerHighCpm
    }

    fun description(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.infeedBannerLowCpm
    }

    fun imageUrl(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.interstitialDetail
    }

    fun displayText(): String {
        val hostSegment = findHostSegment(
            segmentConfigurationManager.current,
            target
        )
        return hostSegment.nativeLowCpm
    }

}
