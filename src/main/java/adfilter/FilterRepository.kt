/*
 * Declares the data contract for querying, marking and fetching ads per segment. FilterArgument
 * bundles the query criteria; only segment is required, and every other field defaults to an empty
 * list, false or null. Methods returning Completable or Single describe deferred Rx work that runs
 * only when subscribed. markContacted, saveSeenIds, saveFavouriteIds and the three id queries
 * return plain values or Unit. countObservable exposes a stream of counts, and fetchFromNetwork
 * accepts a missing segment.
 */
package adfilter

import ad.store.AdIdWithPublicationDate
import ad.store.AdRecord
import app.segments.Segment
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface FilterRepository {
    /**
     * The area is given as a center plus separate latitude and longitude radii, and refLat/refLng
     * form a second, independent point.
     */
    data class FilterArgument(
        val segment: String,
        val categories: List<Int> = emptyList(),
        val isOnlyNotSeen: Boolean = false,
        val isOnlyNotReserved: Boolean = false,
        val isOnlyFavourites: Boolean = false,
        val isOnlyContacted: Boolean = false,
        val centerLat: Double? = null,
        val centerLng: Double? = null,
        val radiusLat: Double? = null,
        val radiusLng: Double? = null,
        val keyword1: String? = null,
        val keyword2: String? = null,
        val keyword3: String? = null,
        val userId: Int? = null,
        val refLat: Double? = null,
        val refLng: Double? = null,
    )


    val countObservable: Observable<Int>

    fun markAllSeen(ids: List<Int>, segment: Segment): Completable

    fun getNewestIds(arg: FilterArgument): List<Int>

    fun getNearestIds(arg: FilterArgument): List<Int>

    /**
     * Pairs each id with its publication date, while getNewestIds and getNearestIds return bare
     * ids.
     */
    fun getIdsWithDates(arg: FilterArgument): List<AdIdWithPublicationDate>

    /**
     * Unlike markContacted, hands back a Completable for the caller to act on.
     */
    fun setSeen(id: Int, segment: Segment, seen: Boolean): Completable

    fun markContacted(id: Int, segment: Segment, byPhone: Boolean)

    fun saveSeenIds(ids: Array<Int>, segment: Segment)

    fun findAd(segment: Segment, id: Int): Single<AdRecord>

    fun countUserAds(segment: Segment, userId: Int): Single<Int>

    fun setFavourite(id: Int, segment: Segment, favourite: Boolean): Completable

    /**
     * segment defaults to null, so callers may fetch without passing one.
     */
    fun fetchFromNetwork(segment: Segment? = null): Completable

    fun saveFavouriteIds(ids: Array<Int>, segment: Segment)
}
