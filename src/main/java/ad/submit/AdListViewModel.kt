/*
 * Drives an ad feed screen. It holds the active filter list, the sort order and the screen flags,
 * and publishes ad ids, a title and the filters through LiveData for the view to observe. Most
 * actions (show*, set*, applyFilter) change filters or flags and then call requestRefresh, which
 * builds an AdIdFetcher from the current flags on a worker thread and posts the resulting ids.
 * Flags, order, mode and the fallback filter live in the SavedStateHandle, while the single active
 * filter round-trips through saveState and restoreState. Records are loaded on demand through
 * getOnce into a small LRU cache that the mark* methods invalidate.
 */
package ad.submit

import ads.AdManager
import ads.RemoteConfigRepository
import adfilter.AdFilterRepository
import adfilter.FilterRepository
import android.content.Context
import android.os.Bundle
import android.util.LruCache
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import feed.FeedView
import feed.ImageTransformer
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import app.joomla.JoomlaApi
import kotlin.concurrent.thread
import geo.GeoPoint
import location.LocationService
import app.segments.AppSettings
import app.segments.SegmentConfigStore
import sk.fennorix.location.AdUtils
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.dzo.data.AdIdFetcher
import sk.fennorix.dzo.nativelistwithads.FeedAdapter
import ad.store.AdRecord

class AdListViewModel(private val savedState: SavedStateHandle) : ViewModel() {

    /**
     * Every lateinit dependency must be assigned before first use; the lazy adapter reads context,
     * locationService, joomlaApi, settings and adsManager on first access, and refreshes read
     * settings and repository.
     */
    lateinit var locationService: LocationService
    lateinit var settings: AppSettings
    lateinit var repository: FilterRepository
    lateinit var context: Context
    lateinit var adFilterModel: AdFilterRepository
    lateinit var joomlaApi: JoomlaApi
    lateinit var adsManager: AdManager
    lateinit var adsConfiguration: RemoteConfigRepository
    lateinit var segmentConfigurationManager: SegmentConfigStore
    var adLoader: Disposable? = null

    enum class ListMode { Normal, Search, OnlySearch }
    enum class SortOrder { Newest, Nearest }
    enum class ScreenType { None, Newest, Nearest, Favourites, ContactedAds, MyNotifications }

    private var userId: Int? = null
    private var userNameToFilter: String = ""

    /**
     * When false, createIdFetcher and markSeen stop hiding seen or reserved ads, whatever the
     * switch states are; it is not kept in the saved state.
     */
    private var showAds = true

    val adapter: FeedView<*> by lazy {
        FeedAdapter(
            context,
            locationService,
            ImageTransformer.create { joomlaApi.getImageUrl(it) },
            settings,
            adsManager
        )
    }

    val canLoadMore: Boolean = true
    private val notificationsState = MutableLiveData(false)
    fun getNotificationsState(): LiveData<Boolean> = notificationsState
    val isShowingNotifications: Boolean get() = notificationsState.value == true
    /**
     * True only when the first filter has an area whose centre equals the current device location;
     * a null area gives false.
     */
    val isLocationSet: Boolean get() = currentFilters[0].aoi?.let { GeoPoint(it.centerLat, it.centerLng) == locationService.currentLocation() } == true

    /**
     * Holds at most 20 records, so adding a 21st evicts the least recently used; getOnce and
     * clearCache guard it by synchronizing on the cache.
     */
    private val cache = LruCache<Int, AdRecord>(20)
    /**
     * Seeded with a bundle round-trip copy of the fallback filter, so in-place edits of the live
     * filter never reach the saved fallback.
     */
    private val filtersState = MutableLiveData(listOf(AdFilter.fromBundle(fallbackFilter.toBundle())))
    private val titleState = MutableLiveData<String>()
    private val idsState = MutableLiveData<List<Int>>()
    private val disposables = CompositeDisposable()
    /**
     * Each computeAndPublishIds call takes the next number, and a result is posted only if its
     * number is still the latest.
     */
    private val requestCounter = AtomicInteger(0)
    /**
     * Reads the saved filter, or a default AdFilter built from empty and null values when none is
     * saved; clearFallbackFilter removes the key so the next read gives that default.
     */
    private var fallbackFilter: AdFilter
        get() = savedState.get<AdFilter>(KEY_FALLBACK_FILTER)
            ?: AdFilter("", emptyList(), null, emptyList(), true, null, null)
        set(value) = savedState.set(KEY_FALLBACK_FILTER, value)

    private var order: SortOrder
        get() = savedState.get<SortOrder>(KEY_ORDER) ?: SortOrder.Newest
        /**
         * Setting the order also republishes the title, because buildTitle falls back to the
         * order.
         */
        private set(value) {
            savedState.set(KEY_ORDER, value)
            publishTitle()
        }

    private var screen: ScreenType
        get() = savedState.get<ScreenType>(KEY_SCREEN) ?: ScreenType.None
        private set(value) = savedState.set(KEY_SCREEN, value)

    /**
     * Defaults to true; consumeScrollToTop resets it after each read.
     */
    private var scrollToTopOnOpen: Boolean
        get() = savedState.get<Boolean>(KEY_SCROLL_TO_TOP_ON_OPEN) ?: true
        private set(value) = savedState.set(KEY_SCROLL_TO_TOP_ON_OPEN, value)

    private var isOnlyContacted: Boolean
        get() = savedState.get<Boolean>(KEY_ONLY_CONTACTED_STATE) ?: false
        private set(value) = savedState.set(KEY_ONLY_CONTACTED_STATE, value)

    private var isOnlyFavourites: Boolean
        get() = savedState.get<Boolean>(KEY_ONLY_FAVOURITES_STATE) ?: false
        private set(value) = savedState.set(KEY_ONLY_FAVOURITES_STATE, value)

    /**
     * Once set it stays set in the saved state, so fetchFromNetworkOnce does nothing after its
     * first call.
     */
    private var isFetchFromNetworkOnceFlag: Boolean
        get() = savedState.get<Boolean>(KEY_FETCH_FROM_NETWORK_ONCE_FLAG) ?: false
        private set(value) = savedState.set(KEY_FETCH_FROM_NETWORK_ONCE_FLAG, value)

    var mode: ListMode
        get() = savedState.get<ListMode>(KEY_MODE) ?: ListMode.Normal
        set(value) = savedState.set(KEY_MODE, value)

    fun getSeenSwitchState(): LiveData<Boolean> = settings.seenSwitchState
    fun getReservedSwitchState(): LiveData<Boolean> = settings.reservedSwitchState
    fun getFilters(): LiveData<List<AdFilter>> = filtersState
    fun getIds(): LiveData<List<Int>> = idsState
    fun getTitle(): LiveData<String> = titleState

    /**
     * Throws IllegalStateException if filtersState holds no value; it is seeded at construction.
     */
    val currentFilters: List<AdFilter>
        get() = filtersState.value ?: error("Required value was null.")

    /**
     * requestRefresh drops the call, rather than queueing it, until the segment and both switch
     * values are known.
     */
    private fun isReady(): Boolean =
        settings.segment != null && getSeenSwitchState().value != null && getReservedSwitchState().value != null

    /**
     * Only a single-filter list drives the adapter; with several filters, as on the notifications
     * screen, the distance display and reference point stay as they were.
     */
    private fun updateFilterFlags() {
        val filters = currentFilters
        if (filters.size > 1) {
            return
        }
        val area = filters[0].aoi
        adapter.setDistanceVisible(area != null)
        adapter.setReferenceLocation(if (area != null) GeoPoint(area.centerLat, area.centerLng) else null)
    }

    private fun publishTitle() {
        titleState.value = buildTitle()
    }

    /**
     * Copies through a bundle so the stored fallback stays independent of the live filter that
     * setLocationAoi and the other setters change in place.
     */
    private fun saveCurrentAsFallback() {
        val filters = currentFilters
        if (filters.size > 1) {
            return
        }
        fallbackFilter = AdFilter.fromBundle(filters[0].toBundle())
    }

    private fun createIdFetcher(): AdIdFetcher {
        val repo = repository
        val segment = settings.segment!!
        // Seen ads are hidden only on normal screens with the seen switch off and ads enabled; on
        // favourites, or with showAds false, hideSeen is false whatever the switch says. isReady
        // ensures the switch values exist for refresh calls.
        val hideSeen = !isOnlyFavourites && !isOnlyContacted && !getSeenSwitchState().value!! && showAds
        val hideReserved = !isOnlyFavourites && !isOnlyContacted && !getReservedSwitchState().value!! && showAds
        val onlyFavourites = isOnlyFavourites
        val onlyContacted = isOnlyContacted
        val sortOrder = if (order == SortOrder.Nearest) AdIdFetcher.SortOrder.Nearest else AdIdFetcher.SortOrder.Newest
        val location = locationService.currentLocation()
        return AdIdFetcher(
            repo,
            segment,
            hideSeen,
            hideReserved,
            onlyFavourites,
            onlyContacted,
            sortOrder,
            location,
            userId
        )
    }

    /**
     * Runs on the worker thread started by requestRefresh, which is why results go out through
     * postValue.
     */
    private fun computeAndPublishIds() {
        // Example: refreshes A and B start and take 1 and 2; if A finishes last, the counter reads
        // 2, so A's ids are dropped and B's remain.
        val requestId = requestCounter.incrementAndGet()
        val filters = currentFilters
        val ids = if (filters.size == 1) {
            createIdFetcher().getAdIdsForFilter(filters[0])
        } else {
            createIdFetcher().getAdIds(filters)
        }
        // Skip the result if a newer request has started in the meantime
        if (requestId >= requestCounter.get()) {
            synchronized(idsState) {
                idsState.postValue(ids)
            }
        }
    }

    fun updateAdConfig() {
        val config = adsConfiguration.config.value ?: return
        // feedLayoutType 0 selects the list spacing (every, firstAfter), and any other value
        // selects the _large pair; nothing changes while the remote config has no value.
        val isListLayout = settings.feedLayoutType == 0
        val step = if (isListLayout) config.every else config.every_large
        val start = if (isListLayout) config.firstAfter else config.firstAfter_large
        adapter.setAdConfig(FeedView.AdConfig(start, step, config.maxPerList))
    }

    fun setUser(id: Int, userName: String) {
        userId = id
        userNameToFilter = userName
        titleState.value = buildTitle()
    }

    /**
     * The checks run in a fixed priority: a set user wins over favourites, then notifications,
     * then contacted, and only then does the sort order name the title.
     */
    fun buildTitle(): String {
        return if (userId != null) {
            context.getString(R.string.user_ads_text, userNameToFilter)
        } else if (isOnlyFavourites) {
            context.getString(R.string.favourite_ads_text)
        } else if (notificationsState.value == true) {
            context.getString(R.string.my_notification_ads_text)
        } else if (isOnlyContacted) {
            context.getString(R.string.contacted_ads_text)
        } else {
            when (order) {
                SortOrder.Newest -> context.getString(R.string.newest_ads_text)
                SortOrder.Nearest -> context.getString(R.string.nearest_ads_text)
            }
        }
    }

    /**
     * A cache hit returns at once. A miss queries the repository for the current segment and
     * caches the record on success, delivering it on the main thread; failures are not cached, so
     * a later call tries again.
     */
    fun getOnce(id: Int): Single<AdRecord> {
        synchronized(cache) {
            val cached = cache.get(id)
            if (cached != null) {
                return Single.just(cached)
            }
        }
        return repository.findAd(settings.segment!!, id)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { record ->
                synchronized(cache) {
                    cache.put(id, record)
                }
            }
    }

    private fun clearFallbackFilter() {
        savedState.remove<AdFilter>(KEY_FALLBACK_FILTER)
    }

    fun isFavouritesOnly(): Boolean = isOnlyFavourites

    fun setSeenSwitchState(value: Boolean) {
        settings.setSeenSwitchState(value)
    }

    fun setReservedSwitchState(value: Boolean) {
        settings.setReservedSwitchState(value)
    }

    fun disableScrollToTop() {
        scrollToTopOnOpen = false
    }

    /**
     * Returns the pending flag and resets it to true, so disableScrollToTop suppresses the scroll
     * for exactly one consume.
     */
    fun consumeScrollToTop(): Boolean {
        val value = scrollToTopOnOpen
        scrollToTopOnOpen = true
        return value
    }

    /**
     * Replaces any multi-filter list with this single filter and makes it the new fallback; it
     * does not refresh by itself.
     */
    fun applyFilter(adFilter: AdFilter) {
        filtersState.value = listOf(adFilter)
        saveCurrentAsFallback()
    }

    fun markAllSeen(): Completable {
        clearCache()
        // With the seen switch off, seen ads are hidden, so the list is emptied; otherwise the
        // adapter reloads on the main thread.
        if (!getSeenSwitchState().value!!) {
            idsState.postValue(emptyList())
        } else {
            AndroidSchedulers.mainThread().scheduleDirect { adapter.reload() }
        }
        // Called on the main thread, the postValue above has not applied yet, so idsState.value
        // here is still the list from before clearing, and those ids are marked. With no list yet,
        // the returned Completable completes at once.
        synchronized(idsState) {
            val ids = idsState.value ?: return Completable.complete()
            return repository.markAllSeen(
                ids,
                settings.segment!!
            )
        }
    }

    fun markFavourite(id: Int, fav: Boolean): Completable {
        cache.remove(id)
        // On the favourites screen an unfavourited ad leaves the list at once, without waiting for
        // a refresh; this expects idsState to hold a list already.
        if (isOnlyFavourites && !fav) {
            synchronized(idsState) {
                val current = idsState.value!!.toMutableList()
                current.remove(id)
                idsState.postValue(current)
            }
        }
        return repository.setFavourite(
            id,
            settings.segment!!,
            fav
        ).observeOn(AndroidSchedulers.mainThread())
    }

    fun markSeen(id: Int, seen: Boolean): Completable {
        cache.remove(id)
        // Mirrors the hideSeen rule in createIdFetcher, so the local list drops the same ad a
        // refresh would hide.
        if (!isOnlyFavourites && !isOnlyContacted && !getSeenSwitchState().value!! && seen && showAds) {
            synchronized(idsState) {
                val current = idsState.value!!.toMutableList()
                current.remove(id)
                idsState.postValue(current)
            }
        }
        return repository.setSeen(
            id,
            settings.segment!!,
            seen
        ).observeOn(AndroidSchedulers.mainThread())
    }

    fun showContacted() {
        isOnlyFavourites = false
        mode = ListMode.Normal
        notificationsState.value = false
        screen = ScreenType.ContactedAds
        isOnlyContacted = true
        // Removing the saved fallback first makes clearFallbackFilterAndRefresh load the default
        // filter, so an earlier search does not narrow this screen.
        clearFallbackFilter()
        clearFallbackFilterAndRefresh()
        order = SortOrder.Newest
        publishTitle()
        requestRefresh()
    }

    fun showFavourites() {
        isOnlyFavourites = true
        isOnlyContacted = false
        order = SortOrder.Newest
        mode = ListMode.Normal
        notificationsState.value = false
        clearFallbackFilter()
        clearFallbackFilterAndRefresh()
        screen = ScreenType.Favourites
        publishTitle()
        requestRefresh()
    }

    fun showNotifications() {
        // Loads the cached saved filters, which may be several; throws IllegalStateException if
        // none are cached.
        filtersState.value = adFilterModel.getCachedFilters() ?: error("Required value was null.")
        isOnlyFavourites = false
        isOnlyContacted = false
        order = SortOrder.Newest
        mode = ListMode.Normal
        notificationsState.value = true
        screen = ScreenType.MyNotifications
        publishTitle()
        requestRefresh()
    }

    fun showNearest() {
        // Throws IllegalStateException when no current location is known, before any state is
        // changed.
        locationService.currentLocation() ?: error("Required value was null.")
        if (mode == ListMode.OnlySearch) {
            mode = ListMode.Normal
        }
        order = SortOrder.Nearest
        isOnlyFavourites = false
        isOnlyContacted = false
        val screenNow = screen
        // Switching between Newest and Nearest keeps the user's filter, while arriving from any
        // other screen resets it to the fallback.
        if (screenNow != ScreenType.Newest && screenNow != ScreenType.Nearest) {
            clearFallbackFilter()
            clearFallbackFilterAndRefresh()
        }
        notificationsState.value = false
        screen = ScreenType.Nearest
        publishTitle()
        requestRefresh()
    }

    fun showNewest() {
        if (mode == ListMode.OnlySearch) {
            mode = ListMode.Normal
        }
        order = SortOrder.Newest
        isOnlyFavourites = false
        isOnlyContacted = false
        val screenNow = screen
        if (screenNow != ScreenType.Newest && screenNow != ScreenType.Nearest) {
            clearFallbackFilter()
            clearFallbackFilterAndRefresh()
        }
        notificationsState.value = false
        screen = ScreenType.Newest
        publishTitle()
        requestRefresh()
    }

    fun requestRefresh() {
        if (!isReady()) {
            return
        }
        // Each refresh starts a new plain thread, and requestCounter reconciles overlapping ones.
        thread { computeAndPublishIds() }
    }

    /**
     * This acts only while the notifications screen is active, since only that screen sets
     * notificationsState to true.
     */
    fun refreshNotifications() {
        if (notificationsState.value == true) {
            filtersState.value = adFilterModel.getCachedFilters() ?: error("Required value was null.")
            requestRefresh()
        }
    }

    fun clearFallbackFilterAndRefresh() {
        // Copies the fallback through a bundle so later edits do not alter the stored fallback.
        filtersState.value = listOf(AdFilter.fromBundle(fallbackFilter.toBundle()))
        updateFilterFlags()
        requestRefresh()
    }

    fun restoreState(state: Bundle) {
        // Reads the key written by saveState; without it the current filters stay, and only the
        // adapter flags and title are recomputed.
        val filterBundle = state.getBundle("model_filter")
        if (filterBundle != null) {
            filtersState.value = listOf(AdFilter.fromBundle(filterBundle))
        }
        updateFilterFlags()
        publishTitle()
    }

    fun clearIds() {
        synchronized(idsState) {
            idsState.postValue(emptyList())
        }
    }

    fun saveFilterWithCallback(callback: () -> Unit) {
        val filters = currentFilters
        // Throws IllegalStateException unless exactly one filter is active.
        check(filters.size == 1)

        val area = filters[0].aoi
        val hasName = !filters[0].locationName.isNullOrEmpty()
        // An area without a location name is named by reverse geocoding its centre before the
        // filter is enabled; if geocoding yields no name, the filter is enabled unnamed.
        if (!hasName && area != null) {
            val geoPoint = GeoPoint(area.centerLat, area.centerLng)
            val address = AdUtils.instance.reverseGeocode(context, geoPoint)
            val addressName = address?.name
            if (addressName != null) {
                setLocationName(addressName)
            }
        }

        // The callback runs on the main thread once enableFilter signals.
        adFilterModel.enableFilter(filters[0])
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { callback() }
    }

    fun clearCache() {
        synchronized(cache) {
            cache.evictAll()
        }
    }

    fun fetchFromNetwork(): Completable {
        // Fails with a TimeoutException if the network fetch takes longer than 10 seconds.
        return repository.fetchFromNetwork()
            .timeout(10, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun fetchFromNetworkOnce(): Completable {
        return if (!isFetchFromNetworkOnceFlag) {
            // The flag is set before the fetch starts, so a failed fetch still counts as the one
            // attempt.
            isFetchFromNetworkOnceFlag = true
            fetchFromNetwork()
        } else {
            Completable.complete()
        }
    }

    fun saveState(outState: Bundle) {
        val filters = currentFilters
        // Multi-filter lists are not written, so restoreState then keeps whatever filters exist.
        if (filters.size == 1) {
            outState.putBundle("model_filter", filters[0].toBundle())
        }
    }

    fun getCountObservable(): Observable<Int> = repository.countObservable

    fun setLocationAoi(aoi: AdFilter.Area) {
        val filters = currentFilters
        if (filters.size > 1) {
            return
        }
        // Edits the filter in place, then sets the same list again so observers are notified.
        filters[0].aoi = aoi
        filtersState.value = filters
        updateFilterFlags()
        requestRefresh()
    }

    fun setCategories(categories: List<Int>) {
        val filters = currentFilters
        if (filters.size > 1) {
            return
        }
        // Unlike setKeywords, this refreshes even when the categories are unchanged.
        filters[0].categories = categories
        filtersState.value = filters
        requestRefresh()
    }

    override fun onCleared() {
        disposables.dispose()
        adLoader?.dispose()
        // Empties the adapter before destroying it.
        adapter.setItems(emptyList())
        adapter.onDestroy()
        super.onCleared()
    }

    fun setLocationName(name: String) {
        val filters = currentFilters
        if (filters.size > 1) {
            return
        }
        // Changes only the name and does not trigger a refresh.
        filters[0].locationName = name
        filtersState.value = filters
    }

    fun setKeywords(keywords: List<String>) {
        val filters = currentFilters
        if (filters.size > 1) {
            return
        }

        // Compares in order: ["a","b"] against ["a","c"] differs at index 1 and refreshes, while
        // identical words leave the filter untouched and skip the refresh. Lists of different
        // length always count as changed.
        var changed = true
        if (keywords.size == filters[0].keywords.size) {
            changed = false
            for (index in keywords.indices) {
                if (filters[0].keywords[index] != keywords[index]) {
                    changed = true
                    break
                }
            }
        }

        if (changed) {
            filters[0].keywords = keywords
            filtersState.value = filters
            requestRefresh()
        }
    }

    fun setShowAdsFlag(flag: Boolean) {
        showAds = flag
    }

    /**
     * Keys under which the SavedStateHandle stores the screen state.
     */
    companion object {
        private const val KEY_FALLBACK_FILTER = "fallbackFilter"
        private const val KEY_MODE = "mode"
        private const val KEY_ORDER = "order"
        private const val KEY_SCREEN = "screen"
        private const val KEY_SCROLL_TO_TOP_ON_OPEN = "scrollToTopOnOpen"
        private const val KEY_ONLY_CONTACTED_STATE = "onlyContactedState"
        private const val KEY_ONLY_FAVOURITES_STATE = "onlyFavouritesState"
        private const val KEY_FETCH_FROM_NETWORK_ONCE_FLAG = "fetchFromNetworkOnceFlag"
    }
}
