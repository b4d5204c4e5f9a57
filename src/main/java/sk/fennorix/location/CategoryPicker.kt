/*
 * Builds and shows a full-width dialog that lists categories in a wrapping grid and passes the
 * tapped category to a caller-supplied callback. showCategoryPicker styles the window, inflates
 * the layout, sets the title, shows the dialog, and then attaches a CategoryAdapter to the
 * RecyclerView with a flow layout. The adapter looks up each category's icon and label resources
 * by id through the segment configuration, and the view holder binds them. Picking a category does
 * not dismiss the dialog here; the returned Dialog lets the caller do that.
 */
package sk.fennorix.location

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.segments.SegmentConfigStore.CategoryDef
import app.segments.SegmentConfigStore.SegmentConfiguration
import com.xiaofeng.flowlayoutmanager.Alignment
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager
import gratis.zu.verschenken.R

class CategoryPicker {

    companion object {

        fun showCategoryPicker(segmentConfiguration: SegmentConfiguration,
                               context: Context,
                               titleId: Int,
                               categories: List<CategoryDef>,
                               callback: (CategoryDef) -> Unit
                              ): Dialog {
            val dialog = Dialog(context, R.style.CategoryPickerDialogFromDown)
            // The window can be null, and then none of these settings are applied; a horizontal
            // weight of 1 combined with FILL_HORIZONTAL gravity stretches the dialog across the
            // full width.
            dialog.window?.also { window ->
                window.attributes.windowAnimations = R.style.DialogAnimation
                window.attributes.dimAmount = 0.5f
                window.attributes.horizontalWeight = 1.0f
                window.setGravity(Gravity.FILL_HORIZONTAL)
            }
            dialog.setTitle(titleId)
            dialog.setContentView(R.layout.dialog_fragment_category_picker)
            val titleText: TextView = dialog.findViewById(R.id.title)
            titleText.setText(titleId)
            dialog.show()
            dialog.setCanceledOnTouchOutside(true)
            // Taps on the backdrop view dismiss the dialog, in addition to the outside-touch
            // cancel set just above.
            dialog.findViewById<View>(R.id.backdrop_area).setOnClickListener {
                dialog.dismiss()
            }
            val recyclerView: RecyclerView = dialog.findViewById(R.id.recyclerView)
            // Categories are assigned before the adapter is attached, because getItemCount reads
            // the lateinit list and would throw if it were still unset.
            val adapter = CategoryAdapter(segmentConfiguration).also { a ->
                a.onCategoryClick = callback
                a.categories = categories
            }
            recyclerView.adapter = adapter
            val lm = FlowLayoutManager().apply {
                setAutoMeasureEnabled(true)
                // At most three items sit on each row, so five categories lay out as a row of
                // three and then a row of two, both left-aligned.
                maxItemsPerLine(3)
                setAlignment(Alignment.LEFT)
            }
            recyclerView.layoutManager = lm

            return dialog
        }
    }

    private class CategoryAdapter(private val segmentConfiguration: SegmentConfiguration) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

        /**
         * This must be assigned before the RecyclerView first asks for the item count; reading it
         * unset throws UninitializedPropertyAccessException.
         */
        lateinit var categories: List<CategoryDef>
        var onCategoryClick: ((CategoryDef) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val view = (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.category_list_with_images_item, parent, false)
            return CategoryViewHolder(view)
        }

        override fun getItemCount(): Int {
            return categories.size
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            val category = categories[position]
            // The listener is replaced on every bind, so a recycled holder reports the category it
            // currently shows, not an earlier one.
            holder.itemView.setOnClickListener {
                onCategoryClick?.invoke(category)
            }

            // The drawable and the string resource are both resolved from the same category id.
            val imageId = segmentConfiguration.getIconResId(category.id)

            val res = segmentConfiguration.getStringResId(category.id)

            holder.bind(imageId, res)
        }

        class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val name: TextView = itemView.findViewById(R.id.name)
            private val iconView: ImageView = itemView.findViewById(R.id.icon)

            fun bind(@DrawableRes icon: Int, @StringRes nameId: Int) {
                name.setText(nameId)
                iconView.setImageResource(icon)
            }
        }
    }
}
