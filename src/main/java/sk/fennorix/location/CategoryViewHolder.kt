/*
 * Holds one category row whose root view is itself a TextView; bind records the id for the
 * adapter's click listener, sets the name, and swaps background and text color between the
 * selected and unselected resources.
 */
package sk.fennorix.location

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R

class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Stays 0 until bind runs; only bind writes it, and the adapter's click listener reads it.
     */
    var categoryId: Int = 0
        private set

    fun bind(categoryId: Int, categoryName: String, selected: Boolean) {
        this.categoryId = categoryId
        categoryName.also(::setCategoryName)
        (itemView as TextView).also { textView ->
            textView.text = categoryName
            // The selected flag comes from the adapter's selectedIds at bind time.
            if (selected) {
                textView.setBackgroundResource(R.drawable.category_item_background)
                textView.setTextColor(ContextCompat.getColor(itemView.context, R.color.category_view_item_text_color_selected))
            } else {
                textView.setBackgroundResource(R.drawable.category_item_background_not_selected)
                textView.setTextColor(ContextCompat.getColor(itemView.context, R.color.category_view_item_text_color))
            }
        }
    }

    fun setCategoryName(categoryName: String) {

    }
}
