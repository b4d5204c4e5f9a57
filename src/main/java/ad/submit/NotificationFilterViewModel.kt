/*
 * Keeps the filter list and its RecyclerView adapter in a ViewModel, so rows outlive view
 * recreation. The screen sets callback and passes the list to setFilters; rows call back for
 * adding, editing and confirming removal. Switch changes and removals hand a copy of the whole
 * list to save. Nothing here loads filters.
 */
package ad.submit

import adfilter.AdFilterRepository
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R
import javax.inject.Inject
import sk.fennorix.dzo.data.AdFilter

/**
 * Notification filters screen: holds the filter list's adapter across view recreation. The first
 * filter is the segment's default filter (all new ads); the last row adds a filter. Switching a
 * filter or removing one (after the callback's confirmation) saves the list through the
 * repository.
 */
class NotificationFilterViewModel : ViewModel() {

    interface NotificationFilterCallbacks {
        fun onFilterRemoved(position: Int)
        fun showConfirmDialog(confirmCallback: (Boolean) -> Unit)
        fun onFilterClicked(position: Int, adFilter: AdFilter)
        fun onAddClicked()
    }

    /**
     * Must be injected before the first save; reading it uninitialised throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var adFilterModel: AdFilterRepository

    /**
     * Rows act only through this, so while it is null, add, edit and remove clicks do nothing.
     */
    var callback: NotificationFilterCallbacks? = null

    val adapter = FilterAdapter()

    /**
     * Both handlers are empty, so neither the result nor an error reaches this class.
     */
    private fun save(filters: List<AdFilter>) {
        adFilterModel.saveFilters(filters, withToast = true).subscribe({}, {})
    }

    inner class FilterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val filters = mutableListOf<AdFilter>()

        fun setFilters(newFilters: List<AdFilter>) {
            filters.clear()
            filters.addAll(newFilters)
            notifyDataSetChanged()
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list; the save receives a
         * copy of the list after the removal.
         */
        fun removeFilter(position: Int) {
            filters.removeAt(position)
            notifyItemRemoved(position)
            save(filters.toList())
        }

        /**
         * One more than the filters, for the add row: with two filters, positions 0 and 1 are
         * filter rows and 2 is the add row.
         */
        override fun getItemCount() = filters.size + 1

        /**
         * Layout ids double as view types, so onCreateViewHolder inflates the view type directly.
         */
        override fun getItemViewType(position: Int) =
            if (position == filters.size) R.layout.notification_filter_add else R.layout.notification_filter_item

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return if (viewType == R.layout.notification_filter_add) AddHolder(view) else FilterHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Position 0 is bound as the default filter; the add row needs no binding.
            if (holder is FilterHolder) holder.bind(filters[position], position == 0)
        }

        private inner class AddHolder(view: View) : RecyclerView.ViewHolder(view) {
            init {
                view.setOnClickListener { callback?.onAddClicked() }
            }
        }

        private inner class FilterHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val title = view.findViewById<TextView>(R.id.notification_filter_title)
            private val location = view.findViewById<TextView>(R.id.notification_filter_location)
            private val switch = view.findViewById<Switch>(R.id.notification_filter_switch)
            private val remove = view.findViewById<View>(R.id.notification_filter_remove)

            fun bind(filter: AdFilter, isDefault: Boolean) {
                val keywords = filter.keywords.filterNotNull().joinToString(", ")
                title.text = when {
                    isDefault -> itemView.context.getString(R.string.notification_filter_all_ads)
                    keywords.isEmpty() -> itemView.context.getString(R.string.notification_filter_any_keyword)
                    else -> keywords
                }
                location.text = filter.locationName ?: ""
                // The old listener is removed first, so setting isChecked on a recycled row does
                // not save against the filter it showed before.
                switch.setOnCheckedChangeListener(null)
                switch.isChecked = filter.enabled
                // The AdFilter in the list is changed in place before the save, so the saved copy
                // carries the new state.
                switch.setOnCheckedChangeListener { _, isChecked ->
                    filter.enabled = isChecked
                    save(filters.toList())
                }
                // The default filter is neither edited nor removed.
                remove.visibility = if (isDefault) View.GONE else View.VISIBLE
                remove.setOnClickListener {
                    // bindingAdapterPosition is read when the dialog confirms, so it is the row's
                    // position at that moment, not at bind time.
                    callback?.showConfirmDialog { confirmed ->
                        if (confirmed) callback?.onFilterRemoved(bindingAdapterPosition)
                    }
                }
                itemView.setOnClickListener(if (isDefault) null else View.OnClickListener {
                    callback?.onFilterClicked(bindingAdapterPosition, filter)
                })
            }
        }
    }
}
