/*
 * Shows a list of (id, name) categories and lets the user toggle each on or off. The chosen ids
 * live in selectedIds: the click listener changes them and onBindViewHolder reads them to pick
 * each row's look. A click toggles the id, redraws just that row, then passes the id to
 * onCategoryClick. setCategories only swaps the list without redrawing, so refreshSelection is
 * what prunes stale ids and redraws every row.
 */
package sk.fennorix.location

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R

class CategoryAdapter : RecyclerView.Adapter<CategoryViewHolder>() {

    private var onCategoryClick : ((Int) -> Unit)? = null

    /**
     * Pairs of category id and display name in display order; the index here is the adapter
     * position.
     */
    private var categories: List<Pair<Int, String>> = emptyList()

    var selectedIds: MutableSet<Int> = mutableSetOf()

    override fun getItemCount() = categories.size

    // Keeps only the selected ids that still belong to one of the categories
    fun refreshSelection() {
        // Example: categories with ids 1, 2, 3 and selection {2, 5} leave the selection as {2}.
        selectedIds = categories.map { it.first }.filter { selectedIds.contains(it) }.toMutableSet()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val (id, name) = categories[position]
        val isSelected = selectedIds.contains(categories[position].first)
        holder.bind(id, name, isSelected)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoryViewHolder {
        val layoutInflater = parent.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        val listItemView = layoutInflater.inflate(
            R.layout.category_picker_list_item,
            parent,
            false
        )

        val holder = CategoryViewHolder(listItemView)
        // The id is read from the holder at click time, so a recycled holder toggles whichever
        // category it is bound to now.
        holder.itemView.setOnClickListener {
            val categoryId = holder.categoryId
            if (selectedIds.contains(categoryId)) {
                selectedIds.remove(categoryId)
            } else {
                selectedIds.add(categoryId)
            }
            // The row is found by id so that only that row is rebound with its new selection
            // state.
            notifyItemChanged(categories.indexOfFirst { it.first == holder.categoryId })
            onCategoryClick?.invoke(categoryId)
        }
        return holder
    }

    fun setCategories(categories: List<Pair<Int, String>>) {
        this.categories = categories
    }

}
