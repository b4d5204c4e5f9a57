/*
 * A LinearLayout that inflates the navbar layout into itself. It exposes setters for the title,
 * back button, context menu button and a container for caller-supplied menu views. Each click
 * listener simply forwards to the callback passed in, and a later setter call replaces the earlier
 * one.
 */
package sk.fennorix.location

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import gratis.zu.verschenken.R

class NavbarView(context: Context?, attrs: AttributeSet?): LinearLayout(context, attrs) {
    /**
     * Inflation runs in this initializer, which comes before the findViewById properties below.
     * Kotlin initializes properties in declaration order, so moving it would make those lookups
     * return null and throw.
     */
    private val inflater: LayoutInflater = (this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).also {
        it.inflate(R.layout.navbar, this, true)
    }

    private val titleView: TextView = findViewById(R.id.navbar_title)
    private val contextMenuLayout: LinearLayout = findViewById(R.id.context_menu_layout)
    private val contextMenuButton: ImageView = findViewById(R.id.context_menu_button)
    private val backButton: ImageView = findViewById(R.id.back_button)


    private fun onBackClick(cb: () -> Unit, view: View) {
        cb()
    }

    private fun onContextMenuClick(cb: (View) -> Unit, view: View) {
        cb(view)
    }

    /**
     * Inflated without a parent, so layout_ attributes on the menu's root are ignored. Each call
     * adds another view at index 0, ahead of existing children, and returns it for the caller to
     * wire up.
     */
    fun inflateContextMenu(@LayoutRes layoutId: Int): View {
        val contextMenu = inflater.inflate(layoutId, null, false)
        contextMenuLayout.addView(contextMenu, 0)
        return contextMenu
    }

    fun setTitleText(@StringRes resId: Int) {
        titleView.setText(resId)
    }

    fun setTitleText(text: String) {
        titleView.text = text
    }

    /**
     * tintId is a color resource, resolved to a color and applied as a color filter over the icon.
     */
    fun setContextMenuIcon(@DrawableRes iconId: Int, @ColorRes tintId: Int) {
        contextMenuButton.setImageResource(iconId)
        contextMenuButton.setColorFilter(ContextCompat.getColor(context, tintId))
    }

    fun setBackButtonClickListener(cb: () -> Unit) {
        backButton.setOnClickListener { view -> onBackClick(cb, view) }
    }

    fun setContextMenuButtonVisibility(visibility: Int) { contextMenuButton.visibility = visibility }
    fun setContextMenuClickListener(cb: (View) -> Unit) {
        contextMenuButton.setOnClickListener { view -> onContextMenuClick(cb, view) }
    }
    fun setTitleVisibility(visibility: Int) { titleView.visibility = visibility }
    fun setContextMenuLayoutVisibility(visibility: Int) { contextMenuLayout.visibility = visibility }
}
