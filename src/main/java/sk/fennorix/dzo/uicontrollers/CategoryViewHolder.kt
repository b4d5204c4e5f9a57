/*
 * Shows a category id as row text using the segment configuration's string resource for it; the
 * row view must itself be a TextView.
 */
package sk.fennorix.dzo.uicontrollers

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.segments.SegmentConfigStore.SegmentConfiguration

internal class CategoryViewHolder(private val segmentConfiguration: SegmentConfiguration, itemView: View) : RecyclerView.ViewHolder(itemView) {
	fun bind(categoryId: Int) {
		val text = segmentConfiguration.getStringResId(categoryId)
		(itemView as TextView).setText(text)
	}
}
