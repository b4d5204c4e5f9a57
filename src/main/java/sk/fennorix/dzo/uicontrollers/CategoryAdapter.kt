/*
 * Shows a list of category ids in a RecyclerView, inflating one category row per id and passing
 * each id to a view holder that labels it through the shared segment configuration.
 */
package sk.fennorix.dzo.uicontrollers

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R
import app.segments.SegmentConfigStore.SegmentConfiguration

internal class CategoryAdapter(private val segmentConfiguration: SegmentConfiguration) : RecyclerView.Adapter<CategoryViewHolder>() {
	private var categories = emptyList<Int>()

	override fun getItemCount() = categories.size

	override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
		holder.bind(categories[position])
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
		val view = (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.category_list_item, parent, false)
		return CategoryViewHolder(segmentConfiguration, view)

	}

	/**
	 * Keeps the given list reference and redraws every row, because no per-item difference is
	 * computed.
	 */
	fun setCategories(categories: List<Int>) {
		this.categories = categories
		notifyDataSetChanged()
	}
}
