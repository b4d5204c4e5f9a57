/*
 * Contract for address autocomplete: setup stores the country, the hint and a callback that
 * receives the picked address text and its coordinates.
 */
package sk.fennorix.location

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import geo.GeoPoint

interface AutocompleteHandler {
    /**
     * Call this before the other methods so they have the values they need.
     */
    fun setup(country: String, hint: String, resultCb: (String, GeoPoint) -> Unit)
    fun setQuery(fragment: Fragment, text: CharSequence)
    fun launchAutocomplete(activity: Activity)
    fun attachFragment(fragment: Fragment)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
