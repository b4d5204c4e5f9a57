/*
 * Base class for feed ad holders that bind an ad by adapter position.
 */
package ads.feed

import android.view.View

abstract class NativeAdViewHolder(itemView: View) : BaseViewHolder(itemView) {

    abstract fun bindWithFallback(position: Int, cannotShowAdCb: () -> Unit)
}
