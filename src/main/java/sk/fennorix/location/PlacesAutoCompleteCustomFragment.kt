/*
 * A fragment holding a search input that, when clicked, passes the host activity to a single
 * registered SearchClickListener. It also offers hint and text setters for that input.
 */
package sk.fennorix.location

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import gratis.zu.verschenken.R

class PlacesAutoCompleteCustomFragment: Fragment(R.layout.fragment_places_autocomplete_custom) {
    private var searchClickListener: SearchClickListener? = null

    interface SearchClickListener {
        fun onSearchClick(activity: Activity)
    }

    private fun onSearchInputClick(view: View) { notifySearchClicked() }

    /**
     * Nothing happens when the fragment is detached or no listener is set.
     */
    private fun notifySearchClicked() {
        activity?.let { activity ->
            searchClickListener?.onSearchClick(activity)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.places_autocomplete_search_input).setOnClickListener { view -> onSearchInputClick(view) }
    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    fun setSearchClickListener(cb: SearchClickListener) {
        searchClickListener = cb
    }

    /**
     * This is silently skipped before the view is created or after it is destroyed, since view is
     * then null.
     */
    fun setSearchHint(hint: String) {
        view?.findViewById<EditText>(R.id.places_autocomplete_search_input)?.hint = hint
    }

    fun setSearchText(text: String) {
        view?.findViewById<EditText>(R.id.places_autocomplete_search_input)?.setText(text)
    }

}
