/*
 * Backs an ad detail screen, with its collaborators assigned to lateinit fields after
 * construction. The selected ad id is kept in the SavedStateHandle so that it survives process
 * recreation. getAdData finds an ad and then counts that user's ads, emitting both together.
 */
package ad.submit

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import ad.store.AdRecord

import adfilter.FilterRepository

import app.joomla.JoomlaApi
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore

import ads.AdManager

import location.LocationService

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

class AdsViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * Reads settings.segment once, on first use, and keeps it. Settings must be assigned before
     * then, and a null segment throws.
     */
    private val segmentLazy = lazy { settings.segment!! }
    var adIds: IntArray? = null
    lateinit var segmentConfigurationManager: SegmentConfigStore
    lateinit var locationService: LocationService
    lateinit var repository: FilterRepository
    lateinit var joomlaApi: JoomlaApi
    lateinit var settings: AppSettings
    lateinit var adsManager: AdManager
    /**
     * Stored under the "currentId" key. While it is null, the favourite and contacted calls do
     * nothing.
     */
    var currentId: Int?
        get() = savedStateHandle["currentId"]
        set(value) { savedStateHandle["currentId"] = value }
    val disposables = CompositeDisposable()
    
    var isRefreshing = false

    /**
     * Runs the lookup and then the count in sequence, so a failure in either step fails the
     * Single.
     */
    fun getAdData(adId: Int): Single<Pair<AdRecord, Int>> =
        repository.findAd(segmentLazy.value, adId)
            .flatMap { loadAdInfo(it) }

    /**
     * A null userId throws inside the flatMap and ends the chain with an error.
     */
    private fun loadAdInfo(adView: AdRecord): Single<Pair<AdRecord, Int>> = repository.countUserAds(segmentLazy.value, adView.userId!!)
        .map { integer -> adView to integer }

    fun markSeen(adId: Int, segment: Segment) {
        repository.setSeen(adId, segment, seen = true)
            .subscribe()
    }

    fun markCurrentContactedByPhone() {
        val s = settings.segment!!
        currentId?.let { id ->
            repository.markContacted(id, s, byPhone = true)
        }
    }
    
    fun setCurrentFavourite(favourite: Boolean) {
        currentId?.let { id ->
            repository.setFavourite(id, segmentLazy.value, favourite)
                .subscribe()
        }
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
