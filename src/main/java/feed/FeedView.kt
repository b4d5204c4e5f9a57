package feed

import androidx.recyclerview.widget.RecyclerView
import geo.GeoPoint
import java.lang.ref.WeakReference

/**
 * Contract for a RecyclerView-based feed.
 *
 * @param T view holder type backing the adapter.
 */
interface FeedView<T : RecyclerView.ViewHolder> {

    /**
     * Listener for ad loading, item removal and link clicks.
     */
    interface FeedListener {
        fun loadAd(position: Int, isStart: Boolean): io.reactivex.Completable?

        fun onItemRemoved(position: Int)

        fun onLinkClicked(linkUrl: String, title: String)
    }

    /**
     * Provides feed items by position.
     */
    interface ItemProvider {
        fun getItem(position: Int): io.reactivex.Single<FeedItem>
    }

    /**
     * Items and location may both be null.
     */
    fun appendItems(items: Iterable<RecyclerView.ViewHolder>?, location: GeoPoint?)

    fun clearItems()

    fun hideProgress()

    fun hasMore(): Boolean

    fun showAds(location: GeoPoint?)

    fun setRefreshing(refreshing: Boolean)

    fun setItemProvider(provider: ItemProvider)

    fun setEmptyState(empty: Boolean)

    /**
     * Sets the listener, held through a weak reference.
     */
    fun setItemCache(cache: WeakReference<FeedListener>?)

    /**
     * Ad placement settings (first insert offset, cadence, and cap per list).
     */
    data class AdConfig(
        val firstAfter: Int = 4,
        val every: Int = 5,
        val maxPerList: Int = 200
    )

    /**
     * Both the list and its entries may be null.
     */
    fun setAdPositions(positions: List<Int?>?)

    /**
     * Null is accepted; AdConfig defaults are first after 4, every 5, at most 200.
     */
    fun setAdConfig(config: AdConfig?)

    fun onDestroy()

    /**
     * @return the underlying adapter.
     */
    val adapter: RecyclerView.Adapter<T>
}
