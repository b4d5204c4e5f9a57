/*
 * A horizontal list of categories that inflates its own layout and fills its RecyclerView through
 * a CategoryAdapter.
 */
package sk.fennorix.dzo.uicontrollers

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R
import app.segments.SegmentConfigStore.SegmentConfiguration

class CategoryListView : LinearLayout {

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // With attachToRoot set to true, the layout's views become children of this LinearLayout, so
    // findViewById can find the holder.
    inflater.inflate(R.layout.category_list, this, true)
    val holder = findViewById<RecyclerView>(R.id.holder)
    holder.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
  }

  fun setCategories(categories: List<Int>?, segmentConfiguration: SegmentConfiguration) {
    val holder = findViewById<RecyclerView>(R.id.holder)
    // The adapter is built only once, so the segmentConfiguration passed to later calls is not
    // used, and a null list is shown as an empty one.
    if (holder.adapter == null) {
      holder.adapter = CategoryAdapter(segmentConfiguration)
    }
    (holder.adapter as CategoryAdapter).setCategories(categories ?: emptyList())
  }

}
