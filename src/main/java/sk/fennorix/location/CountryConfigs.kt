/*
 * Builds the per-country settings for the three segments, pairing each Segment with a
 * SegmentConfiguration. Each configuration takes its web addresses, ad ids, push credentials and
 * bounding box from one base address and a two-letter country code. The companion holds the parts
 * every country shares: one category tree, the string and icon maps keyed by category id, and the
 * builders adIds and configuration, which put the country code into each name. Readers go through
 * instance.value, which builds the list again on every read.
 */
package sk.fennorix.location

import app.segments.CategoryId
import app.segments.Segment
import app.segments.SegmentConfigStore.AdIdConfig
import app.segments.SegmentConfigStore.CategoryDef
import app.segments.SegmentConfigStore.CountryBounds
import app.segments.SegmentConfigStore.IxriDexApiCredentials
import app.segments.SegmentConfigStore.SegmentConfiguration
import app.segments.SegmentConfigStore.SegmentSource
import gratis.zu.verschenken.R

/**
 * The country configurations the app offers (ChooseSegmentActivity: CH, AT, DE). Every server
 * address comes from one setting, the system property "server.url" (the local server in
 * stubs/server by default); the push API sits under it, one path segment per country.
 */
class CountryConfigs : SegmentSource {

    /**
     * This is a getter, not a stored list. Every read looks up the property again and builds three
     * new configurations. A changed server.url is therefore seen on the next read, and callers
     * such as SegmentResolver pay for the rebuild each time.
     */
    override val value: Iterable<Pair<Segment, SegmentConfiguration>>
        get() {
            val base = System.getProperty("server.url", "http://localhost:8765")
            // Bounds go in as the south-west corner and then the north-east one. For CH that is
            // latitudes 45.82 to 47.81 and longitudes 5.96 to 10.49, and CountryBounds receives
            // them in that order.
            return listOf(
                Segment.CH to configuration(base, "ch", R.string.switzerland, R.drawable.ic_country_ch, 45.82, 5.96, 47.81, 10.49),
                Segment.AT to configuration(base, "at", R.string.austria, R.drawable.ic_country_at, 46.37, 9.53, 49.02, 17.16),
                Segment.DE to configuration(base, "de", R.string.germany, R.drawable.ic_country_de, 47.27, 5.87, 55.06, 15.04)
            )
        }

    companion object {
        /**
         * One shared object that keeps no state, so every reader gets the same result for the same
         * property value.
         */
        val instance = CountryConfigs()

        /** Main categories with their subcategories; a subcategory shows its main category's icon. */
        private val categories = listOf(
            CategoryDef(1, listOf(CategoryDef(2), CategoryDef(3), CategoryDef(4))),
            CategoryDef(5, listOf(CategoryDef(6), CategoryDef(7), CategoryDef(8))),
            CategoryDef(9, listOf(CategoryDef(10), CategoryDef(11), CategoryDef(12))),
            CategoryDef(13, listOf(CategoryDef(14), CategoryDef(15))),
            CategoryDef(16)
        )

        /**
         * A name string for every id in the category tree, main categories and subcategories
         * alike, 1 through 16.
         */
        private val categoryStrings: Map<CategoryId, Int> = mapOf(
            1 to R.string.cat_home_garden, 2 to R.string.cat_furniture, 3 to R.string.cat_household,
            4 to R.string.cat_garden, 5 to R.string.cat_children, 6 to R.string.cat_toys,
            7 to R.string.cat_children_clothing, 8 to R.string.cat_prams, 9 to R.string.cat_leisure,
            10 to R.string.cat_bicycles, 11 to R.string.cat_sports, 12 to R.string.cat_books_media,
            13 to R.string.cat_electronics, 14 to R.string.cat_computers_phones,
            15 to R.string.cat_appliances, 16 to R.string.cat_other
        )

        /**
         * Only the five main categories name an icon here. The let step then adds each subcategory
         * with its parent's icon, so 2, 3 and 4 map to ic_cat_home, while 16 has no subcategories
         * and adds nothing through orEmpty. getValue throws when the companion is initialised if a
         * main category with subcategories has no icon in this map.
         */
        private val categoryIcons: Map<CategoryId, Int> = mapOf(
            1 to R.drawable.ic_cat_home, 5 to R.drawable.ic_cat_children, 9 to R.drawable.ic_cat_leisure,
            13 to R.drawable.ic_cat_electronics, 16 to R.drawable.ic_cat_other
        ).let { main -> main + categories.flatMap { c -> c.subcategories.orEmpty().map { it.id to main.getValue(c.id) } } }

        /**
         * Every ad unit id is a fixed prefix plus the lowercase code, so adIds("at") gives ids
         * such as local-banner-low-at. Only one network and one account are set.
         */
        private fun adIds(country: String) = AdIdConfig(
            target = AdIdConfig.AdNetwork.Google,
            account = AdIdConfig.AdAccount.Host,
            interstitialDetail = "local-interstitial-$country",
            bannerDetailImage = "local-banner-detail-image-$country",
            bannerDetailInner = "local-banner-detail-inner-$country",
            nativeLowCpm = "local-native-low-$country",
            nativeHighCpm = "local-native-high-$country",
            appOpen = "local-app-open-$country",
            infeedBannerLowCpm = "local-banner-low-$country",
            infeedBannerHighCpm = "local-banner-high-$country"
        )

        /**
         * Every web address is the base plus a fixed path. The country code is used lowercase for
         * ids and push credentials but uppercased for the country field, so "ch" gives "CH". All
         * countries share the same categories list and maps by reference, and
         * toastAfterCountryChange is always null.
         */
        private fun configuration(
            base: String, country: String, name: Int, circleIcon: Int,
            p1Lat: Double, p1Lng: Double, p2Lat: Double, p2Lng: Double
        ) = SegmentConfiguration(
            urlFacebook = "$base/facebook",
            facebookPageId = "local-page-$country",
            urlWeb = base,
            termsOfServiceUrl = "$base/terms",
            privacyPolicyUrl = "$base/privacy",
            resetPasswordUrl = "$base/reset-password",
            adIdConfigs = listOf(adIds(country)),
            countryBounds = CountryBounds(p1Lat, p1Lng, p2Lat, p2Lng),
            appShareContentUrl = "$base/app",
            appShareUrl = "$base/app",
            availableCategoryIds = categories,
            ixriDexApiCredentials = IxriDexApiCredentials("dzo-push", "local-push-secret", base, country),
            reportAdEmail = "report@example.local",
            reportErrorEmail = "support@example.local",
            reportFallbackContactUrl = "$base/contact",
            country = country.uppercase(),
            countryNameStringResId = name,
            joomlaAuthServer = "gratis.zu.verschenken.account",
            categoryToResourceMap = categoryStrings,
            categoryToIconMap = categoryIcons,
            circleCountryIcon = circleIcon,
            toastAfterCountryChange = null,
            joomlaUrl = base
        )
    }
}
