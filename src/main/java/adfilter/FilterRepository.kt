package adfilter

import ad.store.AdIdWithDate
import ad.store.AdRecord
import app.segments.FetchOptions
import j9.b_2
import j9.o_2
import j9.u_2

interface FilterRepository {
    /**
     * Query criteria scoped to one segment; every other field is optional and defaults to an empty
     * list, false or null.
     */
    data class FilterArgument(
        val segment: String,
        val categories: List<Int> = emptyList(),
        val onlyNotSeen: Boolean = false,
        val onlyNotReserved: Boolean = false,
        val onlyFavourites: Boolean = false,
        val onlyContacted: Boolean = false,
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


    fun getCountObservable(): o_2<Int>

    fun getFromCache(ads: List<Int>, fetchOptions: FetchOptions): b_2

    fun getCategoriesFor(arg: FilterArgument): List<Int>

    fun getCachedCategories(arg: FilterArgument): List<Int>

    fun getGroupsFor(arg: FilterArgument): List<AdIdWithDate>

    /**
     * Unlike refreshCount, hands back a b_2 for the caller to act on.
     */
    fun getCountFor(id: Int, fetchOptions: FetchOptions, shouldRefresh: Boolean): b_2

    fun refreshCount(id: Int, fetchOptions: FetchOptions, shouldRefresh: Boolean)

    fun saveIds(ad: Array<Int?>, fetchOptions: FetchOptions)

    fun observeItems(fetchOptions: FetchOptions, from: Int): u_2<AdRecord>

    fun observeIds(fetchOptions: FetchOptions, from: Int): u_2<Int>

    fun fetchFromCache(from: Int, fetchOptions: FetchOptions, disregardLimit: Boolean): b_2

    /**
     * fetchOptions defaults to null, so callers may fetch without passing options.
     */
    fun fetchFromNetwork(fetchOptions: FetchOptions? = null): b_2

    fun removeIds(ad: Array<Int?>, fetchOptions: FetchOptions)
}
