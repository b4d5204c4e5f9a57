/*
 * Maps each Segment to its SegmentConfiguration and resolves the configuration for whatever
 * segment AppSettings currently holds, either once or as a stream. The map is built a single time
 * from the SegmentSource during construction, so anything the source yields later is not seen.
 * Lookups for the current segment throw when no segment is stored or when the stored one has no
 * entry, while getConfig returns null instead. The nested data classes describe the values each
 * segment carries.
 */
package app.segments

import io.reactivex.Observable

class SegmentConfigStore(
    private val settings: AppSettings,
    segmentConfigurationLocal: SegmentSource
) {

    /**
     * toMap keeps the last pair when a segment appears more than once: the pairs (s, x) and then
     * (s, y) leave s mapped to y.
     */
    private val segmentConfigs = segmentConfigurationLocal.value.toMap()

    /**
     * Throws NullPointerException if no segment was ever stored, and IllegalStateException if the
     * stored segment has no configuration.
     */
    val current get() =
        settings.segment!!.let { segmentConfigs[it] ?: error("No segment $it is registered") }

    fun getConfig(segment: Segment) = segmentConfigs[segment]

    fun observeConfig(): Observable<SegmentConfiguration> =
        settings.segmentObservable.map { segmentConfigs[it] ?: error("No segment $it is registered") }

    interface SegmentSource {
        val value: Iterable<Pair<Segment, SegmentConfiguration>>
    }

    data class CategoryDef(val id: CategoryId, val subcategories: List<CategoryDef>? = null)

    data class IxriDexApiCredentials(val username: String, val password: String, val base: String, val notifSegment: String)

    data class CountryBounds(
        val p1Lat: Double,
        val p1Lng: Double,
        val p2Lat: Double,
        val p2Lng: Double
    )

    data class AdIdConfig(
        val target: AdNetwork,
        val account: AdAccount,
        val interstitialDetail: String,
        val bannerDetailImage: String,
        val bannerDetailInner: String,
        val nativeLowCpm: String,
        val nativeHighCpm: String,
        val appOpen: String,
        val infeedBannerLowCpm: String,
        val infeedBannerHighCpm: String
    ) {
        enum class AdNetwork {
            Google, Huawei
        }
        enum class AdAccount {
            Host, Prog
        }
    }

    data class SegmentConfiguration(
        val urlFacebook: String,
        val facebookPageId: String,
        val urlWeb: String,
        val termsOfServiceUrl: String,
        val privacyPolicyUrl: String,
        val resetPasswordUrl: String,
        val adIdConfigs: Iterable<AdIdConfig>,
        val countryBounds: CountryBounds,
        val appShareContentUrl: String,
        val appShareUrl: String,
        val availableCategoryIds: List<CategoryDef>,
        val ixriDexApiCredentials: IxriDexApiCredentials,
        val reportAdEmail: String,
        val reportErrorEmail: String,
        val reportFallbackContactUrl: String,
        val country: String,
        val countryNameStringResId: Int,
        val joomlaAuthServer: String,
        val categoryToResourceMap: Map<CategoryId, Int>,
        val categoryToIconMap: Map<CategoryId, Int>,
        val circleCountryIcon: Int?,
        val toastAfterCountryChange: String?,
        val joomlaUrl: String
    ) {
        /**
         * Throws IllegalStateException when the category is missing from the map, so every
         * category shown must have an entry in categoryToIconMap.
         */
        fun getIconResId(categoryId: CategoryId) =
            categoryToIconMap[categoryId] ?: error("no icon resource for category $categoryId")

        /**
         * Follows the same rule as getIconResId, checked against categoryToResourceMap, which is a
         * separate map that must be kept in step with the icon map.
         */
        fun getStringResId(categoryId: CategoryId) =
            categoryToResourceMap[categoryId] ?: error("no string resource for category $categoryId")
    }
}
