package feed

import ads.feed.BaseViewHolder
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter that renders feed rows.
 */
abstract class BaseFeedAdapter : RecyclerView.Adapter<BaseViewHolder>(), FeedView<BaseViewHolder> {

}
