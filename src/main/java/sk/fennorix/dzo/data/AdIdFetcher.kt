/*
 * Turns saved ad filters into lists of ad ids by building one FilterRepository.FilterArgument per
 * filter from the filter's categories, area and first three keywords, plus the fixed flags,
 * segment and user given at construction. getAdIds merges the results of every enabled filter into
 * one id list ordered newest first. getAdIdsForFilter instead queries a single filter with the
 * repository's newest or nearest query, chosen by sortOrder. The constructor values stay fixed for
 * the fetcher's life, so a change to any flag or to the location needs a new instance.
 */
package sk.fennorix.dzo.data

import adfilter.FilterRepository
import geo.GeoPoint
import app.segments.Segment
import sk.fennorix.location.AdUtils
import ad.store.AdIdWithPublicationDate

class AdIdFetcher(
    private val repository: FilterRepository,
    private val segment: Segment,
    private val onlyNotSeen: Boolean,
    private val onlyNotReserved: Boolean,
    private val onlyFavourites: Boolean,
    private val onlyContacted: Boolean,
    private val sortOrder: SortOrder,
    private val location: GeoPoint?,
    private val userId: Int?
) {

    /**
     * Runs the date-carrying query for one filter; when the filter has no area, all four area
     * bounds go to the repository as null.
     */
    private fun buildRequest(filter: AdFilter): List<AdIdWithPublicationDate> = filter.run {

        // Only the first three keywords are used, and getOrNull yields null for a missing slot, so
        // a filter with one keyword passes null for keyword2 and keyword3.
        val firstKeyword = AdUtils.cleanText(keywords.getOrNull(0))
        val secondKeyword = AdUtils.cleanText(keywords.getOrNull(1))
        val thirdKeyword = AdUtils.cleanText(keywords.getOrNull(2))

        val argument = FilterRepository.FilterArgument(
            segment = segment.name,
            categories = categories,
            isOnlyNotSeen = onlyNotSeen,
            isOnlyNotReserved = onlyNotReserved,
            isOnlyFavourites = onlyFavourites,
            isOnlyContacted = onlyContacted,
            centerLat = aoi?.centerLat,
            centerLng = aoi?.centerLng,
            radiusLat = aoi?.radiusLat,
            radiusLng = aoi?.radiusLng,
            keyword1 = firstKeyword,
            keyword2 = secondKeyword,
            keyword3 = thirdKeyword,
            userId = userId
        )

        repository.getIdsWithDates(argument)
    }

    fun getAdIds(filters: List<AdFilter>): List<Int> {

        // Disabled filters are skipped, and sortOrder and location play no part in this method.
        val filters = filters.filter { it.enabled }

        // Insertion-ordered set, so an entry that several filters return and that compares equal
        // is kept once.
        val set = LinkedHashSet<AdIdWithPublicationDate>()

        filters.forEach { filter ->

            set.addAll(
                buildRequest(filter)
            )
        }

        // Example: entries dated 5, 9 and 7 come out as the ids of 9, 7 and 5.
        return set.sortedWith(DescendingDateComparator())
            .map {
                it.adId
            }
    }

    /**
     * Unlike getAdIds, this ignores the filter's enabled flag and returns the repository's order
     * without merging or re-sorting.
     */
    fun getAdIdsForFilter(
        oneFilter: AdFilter
    ): List<Int> {

        val firstKeyword = AdUtils.cleanText(oneFilter.keywords.getOrNull(0))
        val secondKeyword = AdUtils.cleanText(oneFilter.keywords.getOrNull(1))
        val thirdKeyword = AdUtils.cleanText(oneFilter.keywords.getOrNull(2))

        return when (sortOrder) {

            SortOrder.Newest -> {

                repository.getNewestIds(
                    arg = FilterRepository.FilterArgument(
                        segment = segment.name,
                        categories = oneFilter.categories,
                        isOnlyNotSeen = onlyNotSeen,
                        isOnlyNotReserved = onlyNotReserved,
                        isOnlyFavourites = onlyFavourites,
                        isOnlyContacted = onlyContacted,
                        centerLat = oneFilter.aoi?.centerLat,
                        centerLng = oneFilter.aoi?.centerLng,
                        radiusLat = oneFilter.aoi?.radiusLat,
                        radiusLng = oneFilter.aoi?.radiusLng,
                        keyword1 = firstKeyword,
                        keyword2 = secondKeyword,
                        keyword3 = thirdKeyword,
                        userId = userId
                    )
                )
            }

            // Sorting by distance needs a known location; without one nothing is returned
            SortOrder.Nearest -> location?.run {

                // Inside run the receiver is the non-null location, so latitude and longitude are
                // its coordinates.
                repository.getNearestIds(
                    FilterRepository.FilterArgument(
                        segment = segment.name,
                        categories = oneFilter.categories,
                        isOnlyNotSeen = onlyNotSeen,
                        isOnlyNotReserved = onlyNotReserved,
                        isOnlyFavourites = onlyFavourites,
                        isOnlyContacted = onlyContacted,
                        centerLat = oneFilter.aoi?.centerLat,
                        centerLng = oneFilter.aoi?.centerLng,
                        radiusLat = oneFilter.aoi?.radiusLat,
                        radiusLng = oneFilter.aoi?.radiusLng,
                        keyword1 = firstKeyword,
                        keyword2 = secondKeyword,
                        keyword3 = thirdKeyword,
                        userId = userId,
                        refLat = latitude,
                        refLng = longitude
                    )
                )
            } ?: emptyList()
        }
    }

    class DescendingDateComparator : Comparator<AdIdWithPublicationDate> {

        override fun compare(o1: AdIdWithPublicationDate, o2: AdIdWithPublicationDate): Int {
            // The arguments are swapped relative to the natural order, which puts later dates
            // first.
            return compareValues(o2.publicationDate, o1.publicationDate)
        }
    }

    enum class SortOrder {
        Newest,
        Nearest
    }
}
