/*
 * A content-free view holder whose release step does nothing.
 */
package ads.feed

import android.view.View

class EmptyViewHolder(view: View) : BaseViewHolder(view) {

    override fun release() = Unit
}
