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
     * Listener for favourite marks, item clicks and shares.
     */
    interface FeedListener {
        fun markFavourite(adId: Int, isFavourite: Boolean): io.reactivex.Completable?

        fun onItemClicked(itemId: Int)

        fun onShareClicked(title: String, link: String)
    }

    /**
     * Provides feed items by position.
     */
    interface ItemProvider {
        fun getItem(position: Int): io.reactivex.Single<FeedItem>
    }

    /**
     * Holders and location may both be null.
     */
    fun updateDistances(holders: Iterable<RecyclerView.ViewHolder>?, location: GeoPoint?)

    fun reload()

    fun prepareForNavigation()

    fun isDistanceVisible(): Boolean

    fun setReferenceLocation(location: GeoPoint?)

    fun setSearchMode(searchMode: Boolean)

    fun setItemProvider(provider: ItemProvider)

    fun setDistanceVisible(visible: Boolean)

    /**
     * Sets the listener, held through a weak reference.
     */
    fun setListener(listener: WeakReference<FeedListener>?)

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
    fun setItems(ids: List<Int?>?)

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
