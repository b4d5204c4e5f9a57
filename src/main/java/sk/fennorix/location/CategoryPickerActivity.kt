/*
 * Lists every available category of the current segment and returns the ids the user selected.
 * onCreate reads the preselected ids from the intent and flattens the segment's categories into
 * id/label pairs for the adapter. It then wires the cancel, accept and exchange buttons. Accept
 * writes the adapter's selection back into the incoming intent under the same key.
 */
package sk.fennorix.location

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.segments.SegmentConfigStore
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gratis.zu.verschenken.R

class CategoryPickerActivity : BaseActivity(false) {
    companion object {
        const val CATEGORIES_EXTRA = "categories"
    }

    /**
     * Main categories are taken in id order. A category without subcategories yields its own id
     * and label. A category with subcategories yields only those subcategories, in their given
     * order, each labelled "Main > Sub". For example, category 5 with subcategories 7 and 6 adds
     * (7, "A > B") and (6, "A > C") and no entry for 5.
     */
    private fun buildCategoryItems(config: SegmentConfigStore.SegmentConfiguration,
                                   categories: List<SegmentConfigStore.CategoryDef>):
            MutableList<Pair<Int, String>> {
        val categoryItems = mutableListOf<Pair<Int, String>>()

        for (category in categories.sortedBy { it.id }) { // Iterate over the main categories
            if (category.subcategories == null) {
                categoryItems.add(category.id to getString(config.getStringResId(category.id)))
                continue
            }
            val mainCategoryStr = getString(config.getStringResId(category.id))
            for (subcategory in category.subcategories!!) {
                // Get subcategory string from resources
                val subcategoryStr = getString(config.getStringResId(subcategory.id))

                // Combine category and subcategory strings
                val combinedStr = "$mainCategoryStr > $subcategoryStr"
                categoryItems.add(subcategory.id to combinedStr)
            }
        }
        return categoryItems
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.slide_to_bottom_with_scale_down)
    }

    private val categoryAdapter = CategoryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws if the caller did not pass the categories extra, and duplicate ids collapse into
        // one entry in the set.
        categoryAdapter.selectedIds = intent.getIntArrayExtra(CATEGORIES_EXTRA)!!.toMutableSet()
        val config = (application.appComponent).provideSegmentConfigStore().current
        val availableCategoryIds = config.availableCategoryIds
        categoryAdapter.setCategories(buildCategoryItems(config, availableCategoryIds))

        setContentView(R.layout.activity_category_picker)
        findViewById<FloatingActionButton>(R.id.cancel_button).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<FloatingActionButton>(R.id.accept_button).setOnClickListener {
            // Returns the launching intent itself with this extra replaced, so any other extras it
            // carried go back to the caller too.
            intent.putExtra(CATEGORIES_EXTRA, categoryAdapter.selectedIds.toIntArray())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        findViewById<ImageView>(R.id.exchange_button).setOnClickListener {
            categoryAdapter.refreshSelection()
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = categoryAdapter
            layoutManager = LinearLayoutManager(this@CategoryPickerActivity, LinearLayoutManager.VERTICAL, false)
        }

        super.onCreate(savedInstanceState)
    }
}
