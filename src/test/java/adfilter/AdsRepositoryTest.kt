/*
 * Each test starts from one synced feed of four ads and checks how the stored ads come back. It
 * covers sort order, keyword, category, area and reserved filters, seen, favourite and contacted
 * marks, per-user lists, and per-country notification filters. A fake Volley Network routes each
 * request by URL suffix. Feed requests are recorded and answered from a queue, one queued answer
 * per expected sync. The push server's user lookup gets a fixed id, and every other request is
 * logged as an upload. Because Volley delivers on the main looper while Room refuses that thread,
 * the helpers pump the looper and run reads on the io scheduler.
 */
package adfilter

import android.os.Looper
import app.joomla.JoomlaApi
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import com.android.volley.Network
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.toolbox.NoCache
import geo.GeoPoint
import ixridex.IxriDexApi
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.dzo.data.AdIdFetcher
import sk.fennorix.dzo.database.AppDatabase
import sk.fennorix.location.CountryConfigs
import sk.fennorix.dzo.push_cloud_api.PushIdProvider

/**
 * Feeds synced through AdsRepository.fetchFromNetwork (the server's /dfeed.php answered by a fake
 * Volley network) into the app's own database, then reads them back as the feed screens do, through
 * AdIdFetcher and the repository.
 */
@RunWith(RobolectricTestRunner::class)
class AdsRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val de = Segment.DE
    /**
     * The segment is set before JoomlaApi is built from these settings.
     */
    private val settings = AppSettings(context).apply { setSegment(Segment.DE) }
    /**
     * Holds each feed request body in order, so requests[1] is the second sync.
     */
    private val requests = mutableListOf<JSONObject>()
    /**
     * removeFirst throws NoSuchElementException if a sync runs with no answer queued, so every
     * fetchFromNetwork call needs one diff added first.
     */
    private val answers = ArrayDeque<JSONObject>()
    /**
     * Synchronized because Volley's network threads append to it while eventually reads it on the
     * test thread.
     */
    private val uploads = java.util.Collections.synchronizedList(mutableListOf<Pair<String, String>>())
    /**
     * NoCache makes every request reach the fake Network. The queue is started at once and stopped
     * in close.
     */
    private val queue = RequestQueue(NoCache(), Network { request ->
        when {
            request.url.endsWith("/dfeed.php") -> {
                requests.add(JSONObject(String(request.body)))
                NetworkResponse(answers.removeFirst().toString().toByteArray())
            }
            // The push server's current-user call always answers with id 1.
            request.url.endsWith("/v1/notif/users/current") -> NetworkResponse("""{"id":1}""".toByteArray())
            else -> NetworkResponse(ByteArray(0)).also { uploads.add(request.url to String(request.body ?: ByteArray(0))) }
        }
    }).apply { start() }
    private val joomlaApi = JoomlaApi(context, queue, settings, SegmentConfigStore(settings, CountryConfigs.instance),
        AccountNameProviderImpl(settings))
    private lateinit var database: AppDatabase
    private lateinit var repository: AdsRepository

    /**
     * Builds one ad in the server's feed shape: a poster name derived from userId, no images, and
     * an address of "Street <id>".
     */
    private fun ad(id: Int, category: Int, pubDate: Long, userId: Int, title: String, lat: Double, lng: Double, reserved: Boolean = false) =
        JSONObject().put("id", id).put("categoryId", category).put("pubDate", pubDate).put("reserved", reserved)
            .put("userId", userId).put("title", title).put("name", "User $userId").put("images", JSONArray())
            .put("location", JSONObject().put("lat", lat).put("lng", lng).put("address", "Street $id"))

    /**
     * Builds one sync answer: changed ads, deleted ids, and the modification date the next sync
     * must send back.
     */
    private fun diff(updated: List<JSONObject>, deleted: List<Int>, date: Long) = JSONObject()
        .put("contents_updated", JSONArray(updated)).put("content_ids_deleted", JSONArray(deleted)).put("modification_date", date)

    /** Runs the main looper, where Volley delivers, until the call ends. */
    private fun Completable.end() = test().also { observer ->
        val deadline = System.currentTimeMillis() + 10_000
        // Stops on completion or error, or after 10 s. It returns the observer so callers can
        // assert either outcome.
        while (observer.completions() + observer.errorCount() == 0L && System.currentTimeMillis() < deadline) {
            // The main looper is paused under Robolectric, so Volley's deliveries only run when it
            // is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun Completable.await() {
        // Fails if the call errored or never finished within end's 10 s.
        end().assertComplete()
    }

    /** Room refuses the main thread, so reads run on io as the screens' worker threads do; a null read comes back as null. */
    private fun <T> io(block: () -> T): T = Maybe.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

    /** For the writes the repository starts on a thread of its own and does not signal. */
    private fun <T> eventually(expected: T, read: () -> T) {
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 10 ms for up to 5 s. The closing assertEquals turns a timeout into a
        // readable failure.
        while (io(read) != expected && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(expected, io(read))
    }

    /**
     * The filters built here carry no name, segment or id. Passing enabled = false yields a
     * disabled filter.
     */
    private fun filter(keywords: List<String> = emptyList(), categories: List<Int> = emptyList(), aoi: AdFilter.Area? = null, enabled: Boolean = true) =
        AdFilter(null, keywords, aoi, categories, enabled, null, null)

    /**
     * Defaults are newest first, nothing hidden, no location and every user's ads.
     */
    private fun fetcher(hideSeen: Boolean = false, hideReserved: Boolean = false, onlyFavourites: Boolean = false,
                        onlyContacted: Boolean = false, order: AdIdFetcher.SortOrder = AdIdFetcher.SortOrder.Newest,
                        location: GeoPoint? = null, userId: Int? = null) =
        AdIdFetcher(repository, de, hideSeen, hideReserved, onlyFavourites, onlyContacted, order, location, userId)

    /**
     * Runs on io because the fetcher reads Room.
     */
    private fun ids(filter: AdFilter = filter(), fetcher: AdIdFetcher = fetcher()) = io { fetcher.getAdIdsForFilter(filter) }

    @Before
    fun syncFeed() {
        database = AppDatabase.create(context, "dzo-database")
        repository = AdsRepository(context, database, joomlaApi, settings)
        // pubDates are 5000, 4000, 3000 and 1000 for ids 3, 2, 1 and 4, which gives a newest-first
        // order of [3, 2, 1, 4]. Only ad 2 is reserved, and ads 1 and 4 share category 2.
        answers.add(diff(listOf(
            ad(1, 2, 3000, 1, "Wooden bookshelf", 52.52, 13.40),
            ad(2, 3, 4000, 1, "Child's bicycle", 52.39, 13.06, reserved = true),
            ad(3, 6, 5000, 2, "Mountain bicycle", 48.14, 11.58),
            ad(4, 2, 1000, 2, "Desk lamp", 53.55, 9.99)), emptyList(), 1000))
        // This first sync names the segment explicitly; later syncs pass none.
        repository.fetchFromNetwork(de).await()
    }

    @After
    fun close() {
        queue.stop()
        database.close()
    }

    @Test
    fun syncedAdsComeBackNewestFirstOrNearestFirst() {
        assertEquals(listOf(3, 2, 1, 4), ids())
        // The timeout makes a missing emission fail after 5 s instead of blocking forever.
        repository.countObservable.filter { it == 1 }.timeout(5, TimeUnit.SECONDS).blockingFirst()

        // The next sync sends the stored ids with the date the last answer gave, applies changes and
        // drops deletions.
        answers.add(diff(listOf(ad(2, 3, 4000, 1, "Blue bicycle", 52.39, 13.06)), listOf(4), 2000))
        repository.fetchFromNetwork().await()
        // The stored ids are sent in the same newest-first order the fetcher returns.
        assertEquals(listOf(3, 2, 1, 4), requests[1].getJSONArray("content_ids").let { a -> (0 until a.length()).map { a.getInt(it) } })
        assertEquals(1000L, requests[1].getLong("modification_date"))
        // Ad 4 was in content_ids_deleted, so it is gone. Ad 2 was updated in place and keeps its
        // position.
        assertEquals(listOf(3, 2, 1), ids())
        assertEquals("Blue bicycle", repository.findAd(de, 2).blockingGet().title)
        repository.countObservable.filter { it == 2 }.timeout(5, TimeUnit.SECONDS).blockingFirst()

        val nearBerlin = fetcher(order = AdIdFetcher.SortOrder.Nearest, location = GeoPoint(52.5, 13.4))
        // From (52.5, 13.4), ad 1 at (52.52, 13.40) is nearest, then ad 2 at (52.39, 13.06), and
        // ad 3 in the south comes last.
        assertEquals(listOf(1, 2, 3), ids(fetcher = nearBerlin))
        val nearMunich = fetcher(order = AdIdFetcher.SortOrder.Nearest, location = GeoPoint(48.1, 11.6))
        // From (48.1, 11.6), ad 2 is closer than ad 1 because it is about 4.29° away in latitude
        // and 1.46° in longitude, against 4.42° and 1.8° for ad 1.
        assertEquals(listOf(3, 2, 1), ids(fetcher = nearMunich))
        // Nearest order with no location gives an empty list.
        assertEquals(emptyList<Int>(), ids(fetcher = fetcher(order = AdIdFetcher.SortOrder.Nearest)))
    }

    @Test
    fun anAdWithoutItsCategoryFailsTheSyncAndTheStoredAdsStay() {
        // Dropping categoryId makes the sync fail with JSONException, and none of its changes are
        // stored.
        answers.add(diff(listOf(ad(5, 2, 6000, 1, "Armchair", 52.5, 13.4).apply { remove("categoryId") }), emptyList(), 2000))
        repository.fetchFromNetwork().end().assertError(JSONException::class.java)
        assertEquals(listOf(3, 2, 1, 4), ids())
    }

    @Test
    fun keywordCategoryAreaAndReservedFilters() {
        // Keyword matching ignores case, so "BICYCLE" finds ads 3 and 2.
        assertEquals(listOf(3, 2), ids(filter(keywords = listOf("BICYCLE"))))
        // Both keywords must match, which only ad 2's title does. Matching either keyword would
        // also have returned ad 3.
        assertEquals(listOf(2), ids(filter(keywords = listOf("bicycle", "child's"))))
        // Category 2 holds ads 1 and 4, which come back newest first.
        assertEquals(listOf(1, 4), ids(filter(categories = listOf(2))))
        // The area lies around Berlin and takes in ads 1 and 2. Ad 3 in the south and ad 4 in the
        // north lie outside.
        assertEquals(listOf(2, 1), ids(filter(aoi = AdFilter.Area(52.5, 13.2, 0.5, 0.5))))
        // Hiding reserved ads drops ad 2.
        assertEquals(listOf(3, 1, 4), ids(fetcher = fetcher(hideReserved = true)))
    }

    @Test
    fun seenFavouriteAndContactedMarks() {
        repository.setSeen(1, de, true).await()
        assertEquals(listOf(3, 2, 4), ids(fetcher = fetcher(hideSeen = true)))
        repository.markAllSeen(listOf(2, 3), de).await()
        assertEquals(listOf(4), ids(fetcher = fetcher(hideSeen = true)))
        // saveSeenIds gives no completion signal, so the check polls until the write lands.
        repository.saveSeenIds(arrayOf(4), de)
        eventually(emptyList<Int>()) { fetcher(hideSeen = true).getAdIdsForFilter(filter()) }
        repository.setSeen(4, de, false).await()   // marked not seen again
        assertEquals(listOf(4), ids(fetcher = fetcher(hideSeen = true)))

        // The awaited setFavourite and the unsignalled saveFavouriteIds both feed the same
        // favourites list, which comes back newest first.
        repository.setFavourite(3, de, true).await()
        repository.saveFavouriteIds(arrayOf(1), de)
        eventually(listOf(3, 1)) { fetcher(onlyFavourites = true).getAdIdsForFilter(filter()) }
        repository.setFavourite(3, de, false).await()
        assertEquals(listOf(1), ids(fetcher = fetcher(onlyFavourites = true)))

        // markContacted is not awaited either. The later record check shows that it also marks the
        // ad read and contacted by phone but not favourite.
        repository.markContacted(2, de, true)
        eventually(listOf(2)) { fetcher(onlyContacted = true).getAdIdsForFilter(filter()) }
        val record = repository.findAd(de, 2).blockingGet()
        assertEquals("Child's bicycle", record.title)
        assertTrue(record.read && record.contacted && record.contactedByPhone == true && !record.favourite)
        // Looking up an id that was never synced errors rather than completing empty.
        assertEquals(1, repository.findAd(de, 99).test().awaitDone(5, TimeUnit.SECONDS).errorCount())
    }

    @Test
    fun oneUsersAdsAndTheirCount() {
        // User 2 owns ads 3 and 4, and user 1 owns ads 1 and 2, hence a count of 2.
        assertEquals(listOf(3, 4), ids(fetcher = fetcher(userId = 2)))
        assertEquals(2, repository.countUserAds(de, 1).blockingGet())
    }

    @Test
    fun notificationFiltersAreKeptPerCountry() {
        val tokens = object : PushIdProvider {
            override val provider = PushIdProvider.ProviderKind.Google
            override val tokenStream: Observable<String> = Observable.just("token")
            override val tokenFlow: Single<String> = Single.just("token")
            override fun createClient(token: String) = Completable.complete()
        }
        val pushApi = IxriDexApi(SegmentConfigStore(settings, CountryConfigs.instance), queue, tokens, settings)
        val filters = AdFilterRepository(context, database, pushApi, settings, tokens)
        val bikes = AdFilter("Berlin", listOf("bicycle"), AdFilter.Area(52.5, 13.4, 0.1, 0.1), listOf(3), true, null, null)
        val lamps = filter(keywords = listOf("lamp"), enabled = false)
        // The first filter in the list is stored with no id, and the others get ids 1 and 2. All
        // of them take the segment passed to saveFilters.
        filters.saveFilters(listOf(filter(enabled = false), bikes, lamps), de, false).await()
        val deFilters = listOf(AdFilter(null, emptyList(), null, emptyList(), false, de, null),
            bikes.copy(segment = de, id = 1), lamps.copy(segment = de, id = 2))
        eventually(deFilters) { filters.getCachedFilters() }

        // Another country's filters are stored apart and show once that country is chosen.
        val sofas = filter(keywords = listOf("sofa"))
        // The second country's filters continue the id count at 3, but the cache keeps showing the
        // current country's filters.
        filters.saveFilters(listOf(filter(enabled = true), sofas), Segment.AT, false).await()
        assertEquals(deFilters, filters.getCachedFilters())
        settings.setSegment(Segment.AT)
        // Changing the segment alone is not enough; onSettingsChanged makes the cache reload for
        // the new country.
        filters.onSettingsChanged()
        eventually(listOf(AdFilter(null, emptyList(), null, emptyList(), true, Segment.AT, null),
            sofas.copy(segment = Segment.AT, id = 3))) { filters.getCachedFilters() }

        // Saving a search as a notification switches the default filter off; only enabled filters go up.
        settings.setSegment(de)
        // Enabling an edited copy of a saved filter adds a fourth filter instead of replacing the
        // third.
        filters.enableFilter(lamps.copy(keywords = listOf("desk"))).await()
        eventually(4) { filters.getCachedFilters()?.size }
        assertEquals(false, filters.getCachedFilters()!![0].enabled)
        eventually(true) { uploads.any { (url, body) -> url.endsWith("/de/v1/notif/set") && body.contains("desk") } }
        val upload = uploads.last { it.first.endsWith("/de/v1/notif/set") }.second
        // Reads the first keyword of each uploaded filter. The disabled lamp filter is absent, so
        // only enabled filters are sent.
        assertEquals(listOf("bicycle", "desk"), JSONArray(upload).let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONArray("keywords").getString(0) } })
    }

    @Test
    fun notificationFiltersMergeNewestFirst() {
        val filters = listOf(filter(keywords = listOf("bicycle")), filter(categories = listOf(2), aoi = AdFilter.Area(52.5, 13.4, 0.1, 0.1)),
            filter(keywords = listOf("lamp"), enabled = false))
        // The filters are merged as a union. "bicycle" gives ads 3 and 2, category 2 inside the
        // small Berlin area gives ad 1, and the disabled lamp filter adds nothing, so the result
        // is 3, 2, 1 newest first.
        assertEquals(listOf(3, 2, 1), io { fetcher().getAdIds(filters) })
    }
}
