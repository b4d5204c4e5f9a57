/*
 * Keeps the ad filters of the active segment in a DAO and a BehaviorSubject cache, and uploads
 * them to the backend through IxriDexApi. Writes run on the io scheduler under a lock on the
 * repository and then call refreshSegment. refreshSegment reloads the segment's filters, publishes
 * them to the cache only if that segment is still active, and uploads at most 20 of them. The
 * first list element is a default filter whose enabled flag lives in SegmentPrefs, not in the DAO.
 */
package adfilter

import android.content.Context
import android.widget.Toast
import ad.store.AdFilterEntity
import app.segments.AppSettings
import app.segments.Segment
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import prefs.SegmentPrefs
import ixridex.IxriDexApi
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.dzo.database.AppDatabase
import sk.fennorix.dzo.push_cloud_api.PushIdProvider
import kotlin.math.min

class AdFilterRepository(
        private val context: Context,
        appDatabase: AppDatabase,
        private val ixriDexApi: IxriDexApi,
        private val settings: AppSettings,
        notificationIdProvider: PushIdProvider) {

    private val filterDao = appDatabase.adFilterDao

    /**
     * Holds no value until the active segment's first load completes, so getCachedFilters returns
     * null before then; new observers get the latest list at once.
     */
    private var adFilterCache = BehaviorSubject.create<List<AdFilter>>()

    /**
     * At most one refresh subscription per segment; a new refresh disposes the previous one, so a
     * stale load cannot publish or upload afterwards.
     */
    private val segmentSubscriptions = mutableMapOf<Segment, Disposable>()

    /**
     * Each emission of the API's ready stream refreshes the active segment on the main thread,
     * without a toast.
     */
    private val configSubscription =
            ixriDexApi.ready
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { onSettingsChanged() }

    /**
     * A new push token also reloads and re-uploads the active segment's filters.
     */
    private val notificationIdSubscription =
            notificationIdProvider.tokenStream
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { onSettingsChanged() }

    fun getCachedFilters() = adFilterCache.value

    fun observeFilters(): Observable<List<AdFilter>> = adFilterCache

    private fun getFiltersForSegment(segment: Segment): Single<List<AdFilter>> =
            Single
                    .create<List<AdFilter>> { emitter ->
                        Schedulers.io().scheduleDirect {
                            // This is the same lock that saveFilters and enableFilter take around
                            // their writes, so a read does not interleave with a replaceFilters
                            // call.
                            synchronized(this@AdFilterRepository) {
                                val filtersForSegment =
                                        filterDao.getFilters(segment.name).fromEntities()

                                // The default filter always sits at index 0, and saveFilters
                                // relies on this. For example, two stored filters produce a
                                // three-element list with the default first.
                                val filters = mutableListOf(buildDefaultFilter(segment,
                                                                               SegmentPrefs(context,
                                                                                            segment).isDefaultEnabled()))
                                filters.addAll(filtersForSegment)
                                emitter.onSuccess(filters)
                            }
                        }
                    }
                    .doOnSuccess {
                        // only the currently active segment is published to the cache
                        if (segment == settings.segment) {
                            adFilterCache.onNext(it)
                        }
                    }

    /**
     * Triggers refresh of [adFilterCache] and updates filters on backend
     */
    fun onSettingsChanged() {
        // Does nothing while no segment is active.
        val segment = settings.segment ?: return
        refreshSegment(segment, false)
    }

    /**
     * Takes the current segment once and cancels any pending refresh for it. The returned
     * Completable is owned by the caller and is not tracked in segmentSubscriptions.
     */
    fun refreshFiltersForSegment(): Completable =
            settings.segmentObservable
                    .firstOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { newSegment ->
                        synchronized(this) {
                            segmentSubscriptions.remove(newSegment)?.dispose()
                        }
                        getFiltersForSegment(newSegment)
                    }
                    .flatMapCompletable { uploadFilters(it, false) }

    fun enableFilter(adFilter: AdFilter): Completable {
        // Throws if no segment is active.
        val segment = settings.segment!!
        return Completable.create { emitter ->
            Schedulers.io().scheduleDirect {
                // Enabling a specific filter switches the default filter off. This write happens
                // outside the lock.
                SegmentPrefs(context, segment).setDefaultEnabled(false)
                synchronized(this) {
                    // Mutates the caller's object before it is stored.
                    adFilter.enabled = true
                    filterDao.insertFilter(buildEntity(adFilter, segment))
                }
                emitter.onComplete()
            }
        }
                .doOnComplete {
                    // Refreshes with a toast, so the user sees whether the upload succeeded.
                    refreshSegment(segment, true)
                }
    }

    fun saveFilters(filters: List<AdFilter>,
                    segment: Segment = settings.segment!!,
                    withToast: Boolean): Completable {
        return Completable.create { emitter ->
            Schedulers.io().scheduleDirect {
                synchronized(this@AdFilterRepository) {
                    // Expects a non-empty list in the layout produced by getFiltersForSegment,
                    // with the default filter first.
                    val defaultFilter = filters.first()
                    val otherFilters = filters.drop(1)
                    SegmentPrefs(context, segment).setDefaultEnabled(defaultFilter.enabled)
                    // All stored filters of the segment are replaced by the remaining ones.
                    filterDao.replaceFilters(segment.name,
                                             otherFilters.map { buildEntity(it, segment) })
                }
                emitter.onComplete()
            }
        }
                .doOnComplete {
                    refreshSegment(segment, withToast)
                }
    }

    private fun refreshSegment(segment: Segment, withToast: Boolean) {
        synchronized(this) {
            // Disposing first ensures that only the latest load for this segment reaches the cache
            // and the backend.
            segmentSubscriptions.remove(segment)?.dispose()
            // we observe the segment that triggered the change because it may not be active anymore
            val subscription = getFiltersForSegment(segment)
                    .flatMapCompletable { filters -> uploadFilters(filters, withToast) }
                    .subscribe({ Unit }, { })
            segmentSubscriptions[segment] = subscription
        }
    }

    private fun uploadFilters(filters: List<AdFilter>, withToast: Boolean): Completable {
        // only send max. 20 filters to backend
        val cappedFilters = filters.subList(0, min(20, filters.size))
        return ixriDexApi.updateFilters(cappedFilters)
                .observeOn(AndroidSchedulers.mainThread()).doOnComplete {
                    if (withToast) {
                        Toast.makeText(context,
                                       R.string.notification_filters_have_been_saved,
                                       Toast.LENGTH_SHORT).show()
                    }
                }
                .doOnError {
                    if (withToast) {
                        Toast.makeText(context,
                                       R.string.notification_filters_have_not_been_saved,
                                       Toast.LENGTH_SHORT).show()
                    }
                }
    }

    companion object {
        private fun buildDefaultFilter(activeSegment: Segment,
                                       enabled: Boolean): AdFilter {
            // The default filter has no id, categories, keywords or area; only its enabled flag
            // varies.
            return AdFilter(null, emptyList(), null, emptyList(), enabled, activeSegment, null)
        }

        private fun List<AdFilterEntity>.fromEntities() = map { AdFilter.fromEntity(it) }

        /**
         * Only three keyword columns exist, so a fourth keyword is dropped, and for keywords [a,
         * b], keyword3 is null. A null id becomes 0, and a null aoi leaves all four area columns
         * null.
         */
        private fun buildEntity(filter: AdFilter, activeSegment: Segment): AdFilterEntity =
                AdFilterEntity(
                        id = filter.id ?: 0,
                        categories = filter.categories,
                        segment = activeSegment.name,
                        keyword1 = filter.keywords.getOrNull(0),
                        keyword2 = filter.keywords.getOrNull(1),
                        keyword3 = filter.keywords.getOrNull(2),
                        centerLat = filter.aoi?.centerLat,
                        centerLng = filter.aoi?.centerLng,
                        radiusLat = filter.aoi?.radiusLat,
                        radiusLng = filter.aoi?.radiusLng,
                        locationName = filter.locationName,
                        enabled = filter.enabled)
    }
}
