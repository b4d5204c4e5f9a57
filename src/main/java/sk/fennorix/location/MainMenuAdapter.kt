/*
 * Shows the main menu as a RecyclerView list and tracks which entry is selected. Each selectItem
 * call writes the id to the SavedStateHandle and pushes it through selectionSubject. On
 * construction the saved id is read back. Tapping a row does not change the selection itself. It
 * only forwards the row's id to the weakly held listener, so the selection moves only when a
 * caller invokes selectItem.
 */
package sk.fennorix.location

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference

class MainMenuAdapter(private val savedStateHandle: SavedStateHandle) : RecyclerView.Adapter<MainMenuAdapter.MenuItemViewHolder>() {

    data class MenuItem(
        val id: MenuItemId,
        val icon: Int,
        val text: Int
    )

    interface OnMenuItemListener {
        fun onMenuItemSelected(id: MenuItemId)
    }

    class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val iconView = itemView.findViewById<ImageView>(R.id.icon)
        private val textView = itemView.findViewById<TextView>(R.id.text)

        /**
         * Set on each bind and read at click time, so a recycled holder reports the item it
         * currently shows.
         */
        var menuId: MenuItemId = MenuItemId.Invalid
            private set

        fun bind(data: MenuItem, selected: Boolean) {

            menuId = data.id

            iconView.setImageResource(data.icon)
            textView.setText(data.text)

            applySelection(selected)
        }

        /**
         * Icon tint, text colour and background are all set on every bind, because holders are
         * reused for rows in either state.
         */
        private fun applySelection(selected: Boolean) {

            val selectColor = ContextCompat.getColor(
                    itemView.context,
                    if (selected) R.color.menu_item_selected_foreground else R.color.menu_item_not_selected_foreground
            )

            val selectBackground = if (selected) R.drawable.menu_item_background_selected else R.drawable.menu_item_background

            itemView.setBackgroundResource(selectBackground)
            iconView.setColorFilter(selectColor)
            textView.setTextColor(selectColor)
        }
    }

    private var items = arrayOf<MenuItem>()

    /**
     * Replays the latest id to each new subscriber. It starts with the saved id, or Invalid when
     * the handle holds none.
     */
    val selectionSubject: BehaviorSubject<MenuItemId> = BehaviorSubject.createDefault(loadSelectedItemId() ?: MenuItemId.Invalid)

    private var selectedItemId: MenuItemId = MenuItemId.Invalid

    private var listenerRef = WeakReference<OnMenuItemListener>(null)

    /**
     * Runs after the property initializers, so items is still empty here. selectItem finds no row
     * to refresh and only restores selectedItemId, saving and emitting the same id again.
     */
    init {

        loadSelectedItemId()?.let {
            selectItem(it)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Row ids are the enum ordinal; for example, NewestAds gives 2.
     */
    override fun getItemId(i: Int): Long = items[i].id.ordinal.toLong()

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        val menuItem = items[position]
        val selected = selectedItemId == menuItem.id
        holder.bind(menuItem, selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.menu_item_layout, parent, false)
        return MenuItemViewHolder(view).apply {
            view.setOnClickListener {

                // If the listener has been garbage collected, the tap is dropped.
                listenerRef.get()?.onMenuItemSelected(menuId)
            }
        }
    }

    fun setListener(listener: WeakReference<OnMenuItemListener>) {
        listenerRef = listener
    }

    fun setItems(items: Array<MenuItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Refreshes the previously selected row and the new one, and skips either when its id is not
     * in items. Rows rebind on a later layout pass, so assigning the id after the notifications
     * still draws both rows with the new state.
     */
    fun selectItem(id: MenuItemId) {

        val selectedPosition = items.indexOfFirst { it.id == selectedItemId }

        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition)
        }

        val newPosition = items.indexOfFirst { it.id == id }

        if (newPosition >= 0) {
            notifyItemChanged(newPosition)
        }

        setSelectedItemId(id)
    }

    private fun setSelectedItemId(id: MenuItemId) {

        saveSelectedItemId(id)

        selectedItemId = id
        selectionSubject.onNext(id)
    }

    /**
     * This key must match the one used in loadSelectedItemId.
     */
    private fun saveSelectedItemId(id: MenuItemId) {

        val key = "MainMenuAdapter_SelectedSubject"
        savedStateHandle.set(key, id)
    }

    private fun loadSelectedItemId(): MenuItemId? {

        val key = "MainMenuAdapter_SelectedSubject"
        return savedStateHandle.get(key)
    }
}
