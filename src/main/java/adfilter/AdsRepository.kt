/*
 * Answers ad filter queries from the local database and keeps per-segment seen, favourite and
 * contacted marks there, running writes either on the RxJava io scheduler or on a new thread.
 * Network sync goes through fetchFromNetwork, which picks a segment (the one given, or the current
 * one from settings) and sends the stored newest ids and the saved modification date to the Joomla
 * API. It then replaces the stored ads with the updated and deleted sets and saves the new
 * modification date. Finally it bumps a counter that countObservable exposes, so observers can
 * reload after each successful fetch.
 */
package adfilter

import ad.store.AdIdWithPublicationDate
import ad.store.AdRecord
import ad.store.ContactedAds
import ad.store.Favourite
import ad.store.Seen
import android.content.Context
import android.util.Log
import app.joomla.JoomlaApi
import app.segments.AppSettings
import app.segments.Segment
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import sk.fennorix.location.AdUtils
import sk.fennorix.dzo.database.AppDatabase
import sync.ModificationDateStore
import kotlin.concurrent.thread

class AdsRepository(private val context: Context,
                    private val database: AppDatabase,
                    private val joomlaApi: JoomlaApi,
                    private val settings: AppSettings) : FilterRepository {

    /**
     * Starts at 0 and is changed only by incrementFetchIndex, so each value above 0 marks one
     * completed fetch. Being a BehaviorSubject, it hands new subscribers the latest value at once.
     */
    private val _fetchIndex: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    /**
     * Exposed as a plain Observable so callers can read the counter but cannot push values into
     * it.
     */
    override val countObservable: Observable<Int>
        get() = _fetchIndex

    override fun getNearestIds(arg: FilterRepository.FilterArgument): List<Int> {
        // checkNotNull throws IllegalStateException when either reference coordinate is null, so
        // this query needs a reference point while the other filters do not.
        val latDistance = AdUtils.calcLatDistance(checkNotNull(arg.refLat), checkNotNull(arg.refLng))
        val lonDistance = AdUtils.calcLonDistance(arg.refLng, arg.refLat)
        // The category flag is worked out here, so the query receives false whenever the category
        // list is empty.
        return database.adDao().filterAdIdsByLocation(
            arg.segment,
            arg.categories.isNotEmpty(),
            latDistance,
            lonDistance,
            arg.refLat,
            arg.refLng,
            arg.categories,
            arg.isOnlyNotSeen,
            arg.isOnlyNotReserved,
            arg.isOnlyFavourites,
            arg.isOnlyContacted,
            arg.centerLat,
            arg.centerLng,
            arg.radiusLat,
            arg.radiusLng,
            arg.keyword1,
            arg.keyword2,
            arg.keyword3,
            arg.userId)
    }

    override fun markAllSeen(ids: List<Int>, segment: Segment): Completable {
        return Completable.create {
            // Inserts in batches of at most 50 rows, so 120 ids become inserts of 50, 50 and 20.
            // An empty list inserts nothing and still completes. An exception thrown by an insert
            // is routed by Completable.create to onError.
            ids.chunked(50) { chunk ->
                database.adDao().insertAllSeen(*chunk.map { id -> Seen(id, segment.name) }.toTypedArray())
            }
            it.onComplete()
        }.subscribeOn(Schedulers.io())
    }

    override fun getIdsWithDates(arg: FilterRepository.FilterArgument): List<AdIdWithPublicationDate> {
        return database.adDao().filterAdIdsWithDate(
            arg.segment,
            arg.categories.isNotEmpty(),
            arg.categories,
            arg.isOnlyNotSeen,
            arg.isOnlyNotReserved,
            arg.isOnlyFavourites,
            arg.isOnlyContacted,
            arg.centerLat,
            arg.centerLng,
            arg.radiusLat,
            arg.radiusLng,
            arg.keyword1,
            arg.keyword2,
            arg.keyword3,
            arg.userId)
    }

    override fun getNewestIds(arg: FilterRepository.FilterArgument): List<Int> {
        return database.adDao().filterNewest(
            arg.segment,
            arg.categories.isNotEmpty(),
            arg.categories,
            arg.isOnlyNotSeen,
            arg.isOnlyNotReserved,
            arg.isOnlyFavourites,
            arg.isOnlyContacted,
            arg.centerLat,
            arg.centerLng,
            arg.radiusLat,
            arg.radiusLng,
            arg.keyword1,
            arg.keyword2,
            arg.keyword3,
            arg.userId)
    }

    /**
     * Adding and removing a seen mark both build the same Seen key from the id and segment name.
     * The choice between insert and delete is made only by isSeen.
     */
    override fun setSeen(id: Int, segment: Segment, isSeen: Boolean): Completable {
        return Completable.create {
            val seen = Seen(id, segment.name)
            if (isSeen) {
                database.adDao().insertAllSeen(seen)
            } else {
                database.adDao().deleteSeen(seen)
            }
            it.onComplete()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Fire-and-forget on a new thread, so the caller gets no completion or error signal.
     */
    override fun markContacted(id: Int, segment: Segment, byPhone: Boolean) {
        thread {
            database.adDao().insertContactedAd(ContactedAds(id, segment.name, byPhone))
        }
    }

    /**
     * Writes all ids in one insert call, unlike markAllSeen, which splits them into batches. The
     * timing only feeds the verbose log.
     */
    override fun saveSeenIds(ids: Array<Int>, segment: Segment) {
        thread {
            val t1 = System.currentTimeMillis()
            database.adDao().insertAllSeen(*ids.map { Seen(it, segment.name) }.toTypedArray())
            val t2 = System.currentTimeMillis()
            Log.v("AdsRepository", "insertFavouriteIds(${ids.size}): elapsed ${t2 - t1}ms");
        }
    }

    /**
     * The lookup is scheduled directly on the io scheduler inside create instead of through
     * subscribeOn. A null result from the DAO becomes an error naming the id and segment.
     */
    override fun findAd(segment: Segment, id: Int): Single<AdRecord> {
        return Single.create<AdRecord> { emitter ->
            Schedulers.io().scheduleDirect {
                database.adDao().findAd(segment.name, id)?.let {
                    emitter.onSuccess(it)
                } ?: run {
                    emitter.onError(Exception("Ad with id $id in segment $segment has not been found."))
                }
            }
        }
    }

    /**
     * Counts the ads stored for this id in the segment, querying on the io scheduler.
     */
    override fun countUserAds(segment: Segment, id: Int): Single<Int> {
        return Single.create<Int> {
            it.onSuccess(database.adDao().countAds(segment.name, id))
        }.subscribeOn(Schedulers.io())
    }

    override fun setFavourite(id: Int, segment: Segment, isFavourite: Boolean): Completable {
        return Completable.create {
            val favourite = Favourite(id, segment.name)
            if (!isFavourite) {
                database.adDao().deleteFavourite(favourite)
            } else {
                database.adDao().insertFavourite(favourite)
            }
            it.onComplete()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * A null segment becomes an empty Maybe, which switchIfEmpty replaces with the first segment
     * from settings. If that observable completes without emitting, firstOrError fails the whole
     * Completable.
     */
    override fun fetchFromNetwork(segment: Segment?): Completable {
        return (segment?.let { Maybe.just(it) } ?: run {
            Maybe.empty<Segment>()
        }).switchIfEmpty(settings.segmentObservable.firstOrError()).flatMapCompletable { currentSegment ->
            createSegmentCompletable(currentSegment)
        }
    }

    override fun saveFavouriteIds(ids: Array<Int>, segment: Segment) {
        thread {
            val t1 = System.currentTimeMillis()
            database.adDao().insertFavourites(*ids.map { Favourite(it, segment.name) }.toTypedArray())
            val t2 = System.currentTimeMillis()
            Log.v("AdsRepository", "insertFavouriteIds(${ids.size}): elapsed ${t2 - t1}ms");
        }
    }

    // private
    private fun createSegmentCompletable(segment: Segment): Completable {
        return Completable.create { emitter ->
            Schedulers.io().scheduleDirect {
                // Calls the two-argument filterNewest with the segment name and false. The ids it
                // returns are sent to the server together with the modification date stored for
                // that segment.
                database.adDao().filterNewest(segment.name, false).let { ids ->
                    val diff = ModificationDateStore(context, segment).load()
                    joomlaApi.requestSegmentAds(ids, diff, segment)
                        .subscribe(Consumer {
                            // The database write is moved back onto the io scheduler, whatever
                            // thread the API result arrives on.
                            Schedulers.io().scheduleDirect {
                                database.adDao().replaceAds(it.updated, it.deleted, it.segment.name)
                                // save ingest modification time
                                ModificationDateStore(context, it.segment).save(it.modificationDate)

                                // Completion is signalled only after the ads are replaced and the
                                // new date is saved, so subscribers see the stored data. The fetch
                                // counter rises after that.
                                emitter.onComplete()

                                // notifies observers that there is new data
                                incrementFetchIndex()
                            }
                        },
                            Consumer {
                                // On a request error, no ads are replaced and the modification
                                // date is left unchanged, so the next fetch sends the old date
                                // again.
                                emitter.onError(it)
                            }).let { disp ->
                            emitter.setDisposable(disp)
                        }
                }
            }
        }
    }

    /**
     * Synchronized so two fetches that finish together cannot read the same value and emit it
     * twice. value is never null because the subject was created with a default.
     */
    private fun incrementFetchIndex() = synchronized(this) {
        _fetchIndex.onNext(_fetchIndex.value!! + 1)
    }
}
