/*
 * Keeps a small pool of native ads under ever-growing integer keys, plus a map from list position
 * to key, so a position keeps getting the same ad until that ad expires. Both getAd and load first
 * purge expired entries that no view holds. They then look up the position, then reuse the least
 * recently shown unexpired ad. On a miss, load fetches from AdProvider with at most two fetches in
 * flight, while getAd starts a background fill of up to two fetches. CachedNativeAd counts
 * registered views, and purging destroys an ad only when that count is zero.
 */
package ads

import android.os.SystemClock
import android.view.ViewGroup
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.PublishSubject
import ads.NativeAd as INativeAd
import java.util.concurrent.atomic.AtomicInteger

/**
 * NativeAdCache is a cache of up to 4 native ads.
 *
 * In the normal flow, a call to getAd(position) with an empty cache will schedule loading ads
 * into the cache.
 *
 * Future calls for ads will check by position first, then return the least recently shown ad in the cache
 */
internal class NativeAdCache @JvmOverloads constructor(
    private val realPromotionFetcher: AdProvider,
    private val promotedTtlMs: Long,
    private val ttlMs: Long,
    private val threadInUse: Scheduler = THREAD_IN_USE,
    private val systemClock: Clock = Clock.clock
): AdCache {
    /**
     * Keys are never reused, so a removed entry's key cannot later point at a different ad.
     */
    private var nextKey: Int = 0
    /**
     * Raised when a real fetch in loadNewAd is subscribed and lowered in its doFinally;
     * canFetchNewAd refuses once it reaches 2.
     */
    private var inFlightFetches = 0

    /**
     * Both jobs start disposed so that the first isDisposed check in getAd lets a fill begin.
     */
    private var fillJob = Disposables.disposed()
    private var secondaryFillJob = Disposables.disposed()

    // This map is by unique ID. It represents the cache.
    private val cacheEntries = mutableMapOf<Int, CacheEntry>()

    // This map is by position and is updated when ads are assigned to positions and when reset is called
    private val positionIndex = mutableMapOf<Int, Int>()

    // onNext() is called whenever a new ad is added to the cache
    private val cachedAdSubject = PublishSubject.create<CachedNativeAd>()

    /**
     * Core cache methods ============================================================
     */

    private fun addAd(ad: INativeAd): Int {
        // The key is read before the increment, e.g. nextKey 3 stores the entry under 3 and leaves
        // nextKey at 4.
        val key = nextKey
        val cachedAd = CachedNativeAd(ad, systemClock)
        // The entry records its creation time now, so the TTL counts from insertion into the
        // cache.
        cacheEntries[key] = CacheEntry(cachedAd, promotedTtlMs, ttlMs, systemClock)
        nextKey++
        return key
    }

    private fun addAdAtPosition(position: Int, ad: INativeAd): Int {
        val key = addAd(ad)
        // Overwrites any earlier key for this position; the previously mapped entry stays in
        // cacheEntries.
        positionIndex[position] = key
        return key
    }

    private fun cleanUpCompletable(): Completable {
        return Completable.create { emitter ->
            reset()
            emitter.onComplete()
        }.subscribeOn(threadInUse)
    }

    private fun removeExpiredAds() {
        // An entry must be both expired and without views, so an expired ad still on screen
        // survives until its views are destroyed.
        val toRemove = cacheEntries.filter { it.value.isExpired() && it.value.cachedAd.isUnused() }
        val keysToRemove = toRemove.keys.toList()
        keysToRemove.forEach {
            cacheEntries[it]!!.cachedAd.release(false)
            cacheEntries.remove(it)
        }
        // Drops positions that pointed at removed keys, so the index only names live entries.
        val positionsWithRemovedKeys = positionIndex.filter { keysToRemove.contains(it.value) }
        positionsWithRemovedKeys.forEach { positionIndex.remove(it.key) }
    }

    /**
     * Internal cache methods ============================================================
     */

    private fun getCachedAd(position: Int, cacheOnly: Boolean = false): Single<CachedNativeAd> {
        // Order is purge, then positional lookup; only a CacheMissException falls through to the
        // pool lookup, and other errors pass on.
        val cacheOrFill = cleanUpCompletable().andThen(getPositionalAdAsync(position))
        return cacheOrFill.onErrorResumeNext {
            if (it is CacheMissException) takeCachedAdAsync(position, cacheOnly) else Single.error(it)
        }
    }

    /**
     * Adds a third stage: when both lookups miss, a new ad is fetched for this position.
     */
    private fun getCachedAdWithLoad(position: Int): Single<CachedNativeAd> {
        val cached = getCachedAd(position)
        return cached.onErrorResumeNext {
            if (it is CacheMissException) loadNewAd(position) else Single.error(it)
        }
    }

    private fun takeFromCache(position: Int, cacheOnly: Boolean): CachedNativeAd? {
        val unshownAdsExist = cacheEntries.values.filterNot { it.cachedAd.hasBeenShown() || it.isExpired() }.count() > 0
        val needsMoreAds = cacheEntries.size < 4
        // Misses when no ad is unshown and unexpired, there are fewer than 4 entries, and a fetch
        // is allowed (cacheOnly false) or the cache is empty. For example, with 2 entries that are
        // both shown, cacheOnly false misses so the caller fetches, while cacheOnly true reuses
        // one. A full pool of 4 never misses here for that reason.
        if (!unshownAdsExist && needsMoreAds && (!cacheOnly || cacheEntries.isEmpty())) {
            return null
        }

        // Unshown ads have shownAtMs 0 and so are picked first; among shown ones, the earliest
        // last registration wins. Expired entries kept alive by views are skipped.
        val oldestCachedAd = cacheEntries.filterValues { !it.isExpired() }.minByOrNull { it.value.cachedAd.shownAtMs }
        return if (oldestCachedAd != null) {
            // Binds the reused ad to this position so later calls hit the positional lookup; two
            // positions may then share one ad.
            positionIndex[position] = oldestCachedAd.key
            oldestCachedAd.value.cachedAd
        } else {
            null
        }
    }

    private fun getEntryByPosition(position: Int): CacheEntry? {
        val uniqueKey = positionIndex[position]
        return uniqueKey?.let { cacheEntries[it] }
    }

    /**
     * Synchronous cache lookups wrapped in Singles that run on threadInUse when subscribed ==========================
     */

    private fun takeCachedAdAsync(position: Int, cacheOnly: Boolean): Single<CachedNativeAd> {
        return Single.create<CachedNativeAd> {
            val cachedAd = takeFromCache(position, cacheOnly)
            if (cachedAd != null) {
                it.onSuccess(cachedAd)
            } else {
                // The exception is the signal that callers' onErrorResumeNext uses to move to the
                // next stage.
                it.onError(CacheMissException("Unable to get AdFromCache $position $cacheOnly"))
            }
        }.subscribeOn(threadInUse)
    }

    private fun getPositionalAdAsync(position: Int): Single<CachedNativeAd> {
        return Single.create<CachedNativeAd> {
            val getEntryByPosition = getEntryByPosition(position)
            if (getEntryByPosition == null) {
                it.onError(CacheMissException("No data in positional cache"))
            } else {
                it.onSuccess(getEntryByPosition.cachedAd)
            }
        }.subscribeOn(threadInUse)
    }

    private fun canFetchNewAd(): Single<Boolean> {
        return Single.create<Boolean> {
            val hasTooManyInFlight = inFlightFetches >= 2
            val canFetch = !hasTooManyInFlight
            it.onSuccess(canFetch)
        }.subscribeOn(threadInUse)
    }

    private fun loadNewAd(position: Int): Single<CachedNativeAd> {
        return canFetchNewAd().flatMap { realFetchAllowed ->
            if (realFetchAllowed) {
                loadRealAdToCache(position)
                    .doOnSubscribe { inFlightFetches++}
                    .doFinally { inFlightFetches-- }
            } else {
                // At the fetch cap, no new fetch starts; it waits for the next ad any fetch pushes
                // into cachedAdSubject, and that ad is not mapped to this position here.
                cachedAdSubject.firstElement().hide().switchIfEmpty(getCachedAd(position, true))
            }
        }
    }

    private fun loadRealAdToCache(position: Int?): Single<CachedNativeAd> {
        // observeOn moves the map step below onto threadInUse, where the cache maps are changed.
        val adMaybe = realPromotionFetcher.get()
            .observeOn(threadInUse)
        return adMaybe.map {
            // A null position comes from a background fill, and the entry stays unmapped until
            // takeFromCache hands it out.
            val uniqueKey = if (position == null) addAd(it) else addAdAtPosition(position, it)
            val addedAd = cacheEntries[uniqueKey]!!.cachedAd
            // Wakes callers in loadNewAd that are waiting at the fetch cap.
            cachedAdSubject.onNext(addedAd)
            addedAd
        }
    }

    private fun tryFillCache(repeatCount: Int): Completable {
        val hasRoom = Single.create<Boolean> {
            val shouldPutInCache = cacheEntries.size < 4
            it.onSuccess(shouldPutInCache)
        }.subscribeOn(threadInUse)
        // Created once per call, so the count is shared across repeats. With repeatCount 2, the
        // first pass leaves 1 and repeats, and the second leaves 0 and stops.
        val maxRepeats = AtomicInteger(repeatCount)
        return cleanUpCompletable()
            .andThen(hasRoom)
            .filter { it }
            .ignoreElement()
            .andThen(loadRealAdToCache(null).toMaybe().ignoreElement())
            .repeatUntil {
                // When the cache is full the check short-circuits and the counter is not
                // decremented.
                cacheEntries.size >= 4 || maxRepeats.decrementAndGet() <= 0
            }
    }

    /**
     * Public interface methods ============================================================
     */

    override fun reset() {
        // Only purges; live ads keep their positions.
        removeExpiredAds()
    }

    override fun load(position: Int, cacheOnly: Boolean): Single<INativeAd?> {
        // With cacheOnly true nothing is fetched; the cast widens the result to INativeAd.
        return (if (cacheOnly) getCachedAd(position) else getCachedAdWithLoad(position)).cast(INativeAd::class.java)
    }

    override fun release() {
        // Stops background fills but destroys no cached ads.
        fillJob.dispose()
        secondaryFillJob.dispose()
    }

    /**
     * Synchronous lookup; schedules a cache fill when needed
     */
    override fun getAd(position: Int): INativeAd? {
        reset() //Sync

        val positionCacheResult = getEntryByPosition(position)?.cachedAd
        var result: INativeAd? = positionCacheResult
        if (result == null) {
            // cacheOnly true makes the pool reuse an ad instead of missing, so getAd returns
            // without waiting on a fetch.
            result = takeFromCache(position, true)
        }
        // A miss starts the primary fill if none is running. Otherwise, after a hit or while the
        // primary runs, a secondary job tops up a pool of fewer than 4.
        if (result == null && fillJob.isDisposed) {
            fillJob = tryFillCache(2).subscribe()
        } else if (cacheEntries.size < 4 && secondaryFillJob.isDisposed) {
            secondaryFillJob = tryFillCache(2).subscribe()
        }
        return result
    }

    private data class CacheEntry(
        val cachedAd: CachedNativeAd,
        private val promotedTtlMs: Long,
        private val ttlMs: Long,
        private val systemClock: Clock
    ) {
        val createdAtMs = elapsedNow()

        private fun elapsedNow(): Long {
            return systemClock.elapsedRealtime()
        }

        /**
         * Shown ads use promotedTtlMs and unshown ads use ttlMs. For example, an unshown ad
         * created at 10000 with ttlMs 60000 is expired from 70000.
         */
        fun isExpired(): Boolean {
            return if (cachedAd.hasBeenShown()) {
                elapsedNow() >= createdAtMs + promotedTtlMs
            } else {
                elapsedNow() >= createdAtMs + ttlMs
            }
        }

        override fun toString(): String {
            // Age in whole seconds, using integer division.
            val timeFormat = (elapsedNow() - createdAtMs) / 1000
            return "AdCacher item $createdAtMs: $timeFormat ${cachedAd.isUnused()} ${cachedAd.getViewCount()}"
        }
    }

    class CacheMissException(detail: String): Throwable("Cache miss: $detail")

    interface Clock {
        fun elapsedRealtime(): Long

        companion object {
            private val DEFAULT_CLOCK  = object : Clock {
                override fun elapsedRealtime(): Long {
                    return SystemClock.elapsedRealtime()
                }
            }
            val clock: Clock
                get() = DEFAULT_CLOCK
        }
    }

    class CachedNativeAd(
        private val ad: INativeAd,
        private val systemClock: Clock
    ) : INativeAd {
        private var viewCount = 0
        var shownAtMs = 0L
            private set

        override fun destroy() {
            // Only lowers the view count; the wrapped ad is destroyed through release. The check
            // throws when destroys outnumber registrations.
            viewCount--
            check(viewCount >= 0)
        }

        fun getViewCount(): Int {
            return viewCount
        }

        override fun registerView(holder: ViewGroup, viewConfigurator: INativeAd.NativeAdViewBinder) {
            // Each registration moves shownAtMs to now, pushing the ad to the back of the reuse
            // order in takeFromCache.
            viewCount++
            shownAtMs = systemClock.elapsedRealtime()
            return ad.registerView(holder, viewConfigurator)
        }

        fun release(force: Boolean) {
            // With force true the ad is destroyed even while views still count it.
            check(force || isUnused())
            ad.destroy()
        }

        fun isUnused(): Boolean {
            return viewCount == 0
        }

        fun hasBeenShown(): Boolean {
            return shownAtMs > 0L
        }
    }

    companion object {
        // Scheduler on which all cache work runs by default
        private val THREAD_IN_USE get() = AndroidSchedulers.mainThread()
    }
}
