/*
 * Feeds a RecyclerView with content rows mixed with ad rows, plus an optional leading spacer row.
 * setItems turns a list of content ids into FeedItem entries and inserts ad slots as the ad config
 * directs. The type, id and binding methods map an adapter position to that list by subtracting
 * one when the header is shown. Content rows load their data from the item provider at bind time.
 * Ad rows come from the ad manager's sources and can remove themselves through removeItem when
 * binding falls back. The item provider and the listener are lateinit, so both must be set before
 * content rows are created or bound.
 */
package sk.fennorix.dzo.nativelistwithads

import ads.AdManager
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import feed.BaseFeedAdapter
import feed.FeedView
import feed.ImageTransformer
import feed.RelativeTimeFormatter
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import geo.GeoPoint
import location.LocationService
import app.segments.AppSettings
import ads.feed.AdViewHolder
import ads.feed.BaseViewHolder
import ads.feed.EmptyViewHolder
import ads.feed.FeedItemViewHolder
import ads.feed.ContentViewHolder
import ads.feed.LargeFeedItemViewHolder
import ads.feed.NativeAdViewHolder
import ads.feed.PromoType1ViewHolder
import ads.feed.PromoType2ViewHolder
import java.lang.ref.WeakReference

class FeedAdapter(
    context: Context,
    private val locationService: LocationService,
    private val realImageUrlProvider: ImageTransformer,
    private val settings: AppSettings,
    private val adsManager: AdManager
) : BaseFeedAdapter() {
    /**
     * Each entry's number is matched against settings.feedLayoutType by getLayoutType.
     */
    enum class FeedLayoutType(val value: Int) {
        Legacy(0),
        New(1)
    }

    /**
     * Ads are inserted only when both sources exist, so the non-null assertions in createAdHolder
     * hold for every ad row that setItems creates.
     */
    private val hasAds: Boolean =
        adsManager.retryingSources.primarySource != null && adsManager.retryingSources.secondarySource != null
    private var distanceVisible: Boolean = false
    private lateinit var inputDataProvider: FeedView.ItemProvider
    private lateinit var outputCallbacks: WeakReference<FeedView.FeedListener>
    /**
     * Holds content and ad entries in display order, without the header; adapter position minus
     * the header offset indexes into it.
     */
    private var items = ArrayList<FeedItem>()
    /**
     * When true, position 0 is a spacer row of view type 1 and every other row is shifted down by
     * one.
     */
    private var hasHeader = false
    private var pagingConfig = FeedView.AdConfig()
    private var referenceLocation: GeoPoint? = null
    private val timeFormatter = RelativeTimeFormatter(context)

    init {
        // Stable ids let RecyclerView keep rows matched across notifyDataSetChanged; getItemId
        // keeps the ids of ads, content and the header apart.
        setHasStableIds(true)
        adsManager.retryingSources.primarySource?.getAd(0)
        adsManager.retryingSources.secondarySource?.getAd(0)
    }

    /**
     * Removes an ad row whose holder gave up, but only if the row at the captured position is
     * still the same FeedItem instance, so a callback arriving after the list was rebuilt or
     * shifted does nothing. Content rows, the header and positions past the end are left alone;
     * the two branches differ only in whether the check against expected is made.
     */
    private fun removeItem(position: Int, expected: FeedItem?) {
        if (position >= itemCount) return
        val item = getItemAt(position) ?: return
        if (expected != null) {
            if (item == expected) {
                if (!item.isContent()) {
                    if (item.adPosition > 0) {
                        val headerOffset = if (hasHeader) 1 else 0
                        val list = items
                        val index = position - headerOffset
                        if (list[index] == item) {
                            items.removeAt(position - headerOffset)
                            notifyItemRemoved(position)
                        } else {
                            throw IllegalStateException("Check failed.")
                        }
                    }
                } else {
                    return
                }
            } else {
                return
            }
        } else {
            if (!item.isContent()) {
                if (item.adPosition > 0) {
                    val headerOffset = if (hasHeader) 1 else 0
                    val list = items
                    val index = position - headerOffset
                    if (list[index] == item) {
                        items.removeAt(position - headerOffset)
                        notifyItemRemoved(position)
                    } else {
                        throw IllegalStateException("Check failed.")
                    }
                }
            } else {
                return
            }
        }

    }

    override fun isDistanceVisible(): Boolean {
        return distanceVisible
    }

    override fun reload() {
        notifyDataSetChanged()
    }

    override fun prepareForNavigation() {
        adsManager.retryingSources.secondarySource?.reset()
        adsManager.retryingSources.primarySource?.reset()
    }

    override fun setSearchMode(show: Boolean) {
        // Returning early avoids a second insert or remove notification when the mode is
        // unchanged.
        if (hasHeader == show) return
        hasHeader = show
        if (!show) {
            notifyItemRemoved(0)
        } else {
            notifyItemInserted(0)
        }
    }

    override fun getItemCount(): Int {
        return items.size + if (hasHeader) 1 else 0
    }

    /**
     * Content rows use their source index, the header takes Long.MAX_VALUE, and ads count down
     * from it: ad 1 gets MAX_VALUE - 1 and ad 2 gets MAX_VALUE - 2, so no ad id equals the
     * header's.
     */
    override fun getItemId(position: Int): Long {
        return if (!hasStableIds()) RecyclerView.NO_ID else if (getItemViewType(position) == 1) Long.MAX_VALUE else {
            val item = getItemAt(position)!!
            if (item.isContent()) item.sourceIndex.toLong() else Long.MAX_VALUE - item.adPosition
        }
    }

    /**
     * 0 is content, 1 the header spacer, 5 the first ad slot (adPosition 1) and 4 every later ad
     * slot; onCreateViewHolder and createAdHolder branch on these numbers.
     */
    override fun getItemViewType(position: Int): Int {
        return if (hasHeader && position == 0) {
            1
        } else {
            val item = getItemAt((position))!!
            if (item.isContent()) 0 else if (getItemAt(position)!!.adPosition == 1) 5 else 4
        }
    }

    // Rebuilds the list, inserting ad slots between content items as configured by pagingConfig.
    override fun setItems(ids: List<Int?>?) {
        val items = ids.orEmpty().filterNotNull()
        val oldItems = this.items
        // Nothing is shown and nothing is added, so there is nothing to notify.
        if (oldItems.isEmpty() && items.isEmpty()) return
        // maxPerList caps the number of ad slots; without both ad sources the cap is 0 and no ads
        // are inserted.
        val itemCount = if (hasAds) pagingConfig.maxPerList else 0
        this.items = ArrayList()
        this.items.ensureCapacity(itemCount + items.size)
        var nextAdPosition = 1
        var adCounter = 1
        var skipToAdPosition = 0
        // With firstAfter 3 and every 5, the first ad follows content item 3 and sets
        // skipToAdPosition to 7. Counters 4 to 7 add nothing, so the next ad follows item 8 (skip
        // becomes 12) and the one after that follows item 13. adCounter stops advancing once the
        // cap is reached.
        for (j in items) {
            this.items.add(FeedItem.createContent(j))
            if (nextAdPosition <= itemCount) {
                if (adCounter == pagingConfig.firstAfter) {
                    skipToAdPosition = pagingConfig.firstAfter + pagingConfig.every - 1
                    this.items.add(FeedItem.createAd(nextAdPosition++))
                } else if (adCounter > pagingConfig.firstAfter
                    && adCounter > skipToAdPosition
                ) {
                    skipToAdPosition = adCounter + pagingConfig.every - 1
                    this.items.add(FeedItem.createAd(nextAdPosition++))
                }
                adCounter++
            }
        }

        // When the list is too short to reach firstAfter, a single ad is appended at the end,
        // provided maxPerList is at least 2.
        if (nextAdPosition == 1 && items.isNotEmpty() && nextAdPosition < itemCount) this.items.add(
            FeedItem.createAd(
                nextAdPosition++
            )
        )

        if (oldItems.isNotEmpty() || items.isNotEmpty()) notifyDataSetChanged()
    }


    override fun setDistanceVisible(value: Boolean) {
        distanceVisible = value
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        holder.onAttach()
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        holder.onDetach()
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        holder.release()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val type = getItemViewType(position)

        // The header spacer has no data to bind.
        if (type == 1) return

        val offset = if (hasHeader) 1 else 0

        val item = getItemAt(position)!!

        when (holder) {
            is NativeAdViewHolder -> {
                // The holder gets the ad index without the header offset; its fallback removes
                // this exact item, and removeItem checks that it is still in place.
                holder.bindWithFallback((position - offset)) {
                    removeItem(position, item)

                }
            }
            is ContentViewHolder -> {
                // Content is fetched by source index on every bind and delivered on the main
                // thread, where the holder's views are touched.
                val request = inputDataProvider.getItem(item.sourceIndex)
                    .observeOn(AndroidSchedulers.mainThread())
                holder.bindStream(request)
            }
        }

    }

    override fun updateDistances(holders: Iterable<RecyclerView.ViewHolder>?, location: GeoPoint?) {
        // Only ContentViewHolder rows show a distance, so other holders are skipped.
        for (holder in holders ?: return) if (holder is ContentViewHolder) holder.updateDistance(location)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        when (viewType) {
            0 -> createContentHolder(parent)
            1 -> EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.native_list_spacer, parent, false
                )
            )
            else -> createAdHolder(parent, viewType)
        }

    /**
     * Returns null only for the header row; every other position indexes items directly, so a
     * position out of range throws.
     */
    private fun getItemAt(position: Int): FeedItem? {
        val offset = if (hasHeader) 1 else 0
        return if (offset == 0 || position != 0) items[(position - offset)] else null
    }

    /**
     * An unknown layout setting makes getLayoutType return null and ends in NotImplementedError.
     * Both holders receive outputCallbacks, which must have been set through setListener before
     * this runs.
     */
    private fun createContentHolder(group: ViewGroup): BaseViewHolder = when (getLayoutType()) {
        FeedLayoutType.Legacy -> {

            FeedItemViewHolder(
                group, FeedItemViewHolder.Services(
                    timeFormatter,
                    realImageUrlProvider,
                    outputCallbacks,
                    locationService
                ), object : FeedItemViewHolder.ItemProperties {
                    // Both holder types read the flag set through setDistanceVisible.
                    override fun hasLocationPermission(): Boolean = isDistanceVisible()
                    override fun getLastLocation(): GeoPoint? = referenceLocation
                })
        }
        FeedLayoutType.New -> {

            LargeFeedItemViewHolder(
                group, LargeFeedItemViewHolder.Services(
                    timeFormatter,
                    realImageUrlProvider,
                    outputCallbacks,
                    locationService
                ), object : LargeFeedItemViewHolder.Properties {
                    override val isDistanceVisible: Boolean get() = isDistanceVisible()
                    override val location: GeoPoint? get() = referenceLocation
                })
        }
        else -> throw NotImplementedError("FeedLayoutType.${getLayoutType()} is not supported")
    }


    /**
     * The Legacy layout uses PromoType1ViewHolder on the secondary source for every ad view type.
     * Otherwise view type 5 (the first ad) gets PromoType2ViewHolder with false and view type 4
     * gets it with true.
     */
    private fun createAdHolder(group: ViewGroup, viewType: Int): NativeAdViewHolder =
        when (getLayoutType()) {
            FeedLayoutType.Legacy -> PromoType1ViewHolder(
                group,
                adsManager.retryingSources.secondarySource!!
            )
            else -> when (viewType) {
                3 -> AdViewHolder(
                    group,
                    adsManager.retryingSources.primarySource!!,
                    true
                )
                4 -> PromoType2ViewHolder(
                    group,
                    adsManager,
                    true
                )
                5 -> PromoType2ViewHolder(
                    group,
                    adsManager,
                    false
                )

                else -> AdViewHolder(
                    group,
                    adsManager.retryingSources.secondarySource!!,
                    true
                )
            }
        }

    /**
     * Returns null when the stored setting matches no entry.
     */
    private fun getLayoutType(): FeedLayoutType? =
        FeedLayoutType.values().find { it.value == settings.feedLayoutType }

    override fun onDestroy() {

    }

    override val adapter: RecyclerView.Adapter<BaseViewHolder>
        get() = this

    override fun setReferenceLocation(location: GeoPoint?) { referenceLocation = location }

    override fun setItemProvider(provider: FeedView.ItemProvider) { inputDataProvider = provider }

    /**
     * A null listener keeps the previous one; if none was ever set, outputCallbacks stays
     * uninitialized.
     */
    override fun setListener(listener: WeakReference<FeedView.FeedListener>?) { outputCallbacks = listener ?: return }

    /**
     * A null config falls back to the default, which setItems reads on its next call.
     */
    override fun setAdConfig(config: FeedView.AdConfig?) { pagingConfig = config ?: FeedView.AdConfig() }

    /**
     * An entry is an ad when sourceIndex is -1, and its adPosition then numbers it from 1; content
     * entries keep adPosition 0.
     */
    class FeedItem private constructor() {
        var adPosition: Int = 0
        var sourceIndex: Int = 0

        fun isContent(): Boolean {
            return sourceIndex != -1
        }

        companion object Factory {
            fun createAd(i: Int): FeedItem = FeedItem().also {
                it.adPosition = i
                it.sourceIndex = -1
            }

            fun createContent(i: Int): FeedItem = FeedItem().also { it.sourceIndex = i }
        }
    }
}
