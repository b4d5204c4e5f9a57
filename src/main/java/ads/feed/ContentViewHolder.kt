/*
 * Declares what a feed row must provide to show one streamed item: an identifying key, a way to
 * bind the stream, and seen, favourite and distance state that callers set and read back. Code
 * that holds only a base holder calls asContentViewHolder to reach these members, and gets null
 * for any other kind of row.
 */
package ads.feed

import android.view.View
import feed.FeedItem
import geo.GeoPoint
import io.reactivex.Single

/**
 * Feed rows that bind one FeedItem from a stream. Key, seen and favourite state come from that
 * item.
 */
abstract class ContentViewHolder(itemView: View) : BaseViewHolder(itemView) {
    abstract val itemKey: Int

    abstract fun hasItem(): Boolean

    abstract fun bindStream(item: Single<FeedItem>)

    abstract fun setFavourite(isFavourite: Boolean)

    abstract fun isFavourite(): Boolean

    abstract fun setSeen(isSeen: Boolean)

    abstract fun isSeen(): Boolean

    abstract fun updateDistance(location: GeoPoint?)

    companion object {
        // Returns this holder as a feed item holder, or null for other holder types.
        fun BaseViewHolder.asContentViewHolder(): ContentViewHolder? {
            if (this is ContentViewHolder)
                return this
            else
                return null
        }
    }
}
