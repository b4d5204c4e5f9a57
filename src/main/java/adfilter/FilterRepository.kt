package adfilter

import ad.store.AdIdWithPublicationDate
import ad.store.AdRecord
import app.segments.FetchOptions
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface FilterRepository {
    /**
     * Query criteria scoped to one segment; every other field is optional and defaults to an empty
     * list, false or null.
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

    fun getFromCache(ads: List<Int>, fetchOptions: FetchOptions): Completable

    fun getCategoriesFor(arg: FilterArgument): List<Int>

    fun getCachedCategories(arg: FilterArgument): List<Int>

    fun getGroupsFor(arg: FilterArgument): List<AdIdWithPublicationDate>

    /**
     * Unlike refreshCount, hands back a Completable for the caller to act on.
     */
    fun getCountFor(id: Int, fetchOptions: FetchOptions, loadFromCache: Boolean): Completable

    fun refreshCount(id: Int, segment: FetchOptions, complete: Boolean)

    fun saveIds(ad: Array<Int>, fetchOptions: FetchOptions)

    fun observeItems(fetchOptions: FetchOptions, from: Int): Single<AdRecord>

    fun observeIds(fetchOptions: FetchOptions, from: Int): Single<Int>

    fun fetchFromCache(from: Int, fetchOptions: FetchOptions, disregardLimit: Boolean): Completable

    /**
     * fetchOptions defaults to null, so callers may fetch without passing options.
     */
    fun fetchFromNetwork(fetchOptions: FetchOptions? = null): Completable

    fun removeIds(ad: Array<Int>, fetchOptions: FetchOptions)
}
