/*
 * Base for feed rows. Subclasses get empty attach and detach hooks to override, plus a shared
 * helper that inflates a row layout using the parent's context.
 */
package ads.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AdReleasable {
    open fun onAttach() {}

    open fun onDetach() {}

    companion object {
        @JvmStatic
        protected fun inflateLayout(parent: ViewGroup, layoutRes: Int): View {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // attachToRoot is false because RecyclerView adds the view itself, while passing
            // parent still lets the layout params come from it.
            return inflater.inflate(layoutRes, parent, false)
        }
    }
}
