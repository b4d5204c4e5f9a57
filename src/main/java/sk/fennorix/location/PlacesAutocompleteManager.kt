/*
 * Adapts the Places SDK to AutocompleteHandler. setup must run first, because the lateinit fields
 * throw if they are read before it. attachFragment wires up one of two fragment kinds. The custom
 * fragment opens the Places activity on click. The support fragment runs autocomplete itself and
 * reports through its listener. Both paths deliver the address and a GeoPoint to resultCb. The
 * activity path also needs the host activity to forward its result to onActivityResult. Text set
 * by setQuery becomes the initial query when the activity is launched.
 */
package sk.fennorix.location

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import geo.GeoPoint

class PlacesAutocompleteManager : AutocompleteHandler {

    companion object {
        /**
         * onActivityResult ignores results that carry any other request code.
         */
        private const val AUTOCOMPLETE_REQUEST_CODE = 211

        /**
         * Only the two fields that resultCb needs are requested, so other Place fields come back
         * null.
         */
        private val placeFields = listOf(
            Place.Field.LAT_LNG,
            Place.Field.ADDRESS
        )

        /**
         * Shared by the support fragment and the launched intent, so both paths behave alike.
         */
        private val activityMode = AutocompleteActivityMode.OVERLAY

        private val typeFilter = TypeFilter.GEOCODE
    }

    /**
     * These three fields are assigned only in setup.
     */
    private lateinit var resultCb: (String, GeoPoint) -> Unit
    private lateinit var country: String
    private lateinit var hint: String
    /**
     * Stays null until setQuery is called, so the launched activity then opens with no initial
     * text.
     */
    private var query: String? = null

    private fun configureCustomFragment(fragment: Fragment) {
        // Each configure method returns early when the fragment is not its type, so attachFragment
        // can pass any fragment to both.
        val customFragment = fragment as? PlacesAutoCompleteCustomFragment ?: return
        customFragment.setSearchHint(hint)
        customFragment.setSearchClickListener(object :
            PlacesAutoCompleteCustomFragment.SearchClickListener {
            override fun onSearchClick(activity: Activity) {
                // A search click from the custom fragment opens the Places activity with the
                // remembered query.
                launchAutocomplete(activity)
            }
        })
    }

    private fun configureAutocompleteFragment(fragment: Fragment) {
        val autocompleteFragment = fragment as? AutocompleteSupportFragment ?: return
        autocompleteFragment.apply {
            setCountry(country)
            setHint(hint)
            setPlaceFields(placeFields)
            setActivityMode(activityMode)
            setTypeFilter(typeFilter)
            setOnPlaceSelectedListener(object : PlaceSelectionListener {
                override fun onPlaceSelected(place: Place) {
                    // Both values were requested in placeFields and are asserted non-null; a
                    // missing one throws. LatLng is copied into a GeoPoint.
                    resultCb(place.address!!, place.latLng!!.run { GeoPoint(latitude, longitude) })
                }

                override fun onError(status: Status) {
                }
            })
        }
    }

    override fun setup(country: String, hint: String, resultCb: (String, GeoPoint) -> Unit) {
        this.resultCb = resultCb
        this.country = country
        this.hint = hint
    }

    override fun setQuery(fragment: Fragment, text: CharSequence) {
        // Stored so that a later launchAutocomplete pre-fills the same text.
        query = text.toString()
        if (fragment is PlacesAutoCompleteCustomFragment) {
            fragment.setSearchText(text.toString())
        }
        if (fragment is AutocompleteSupportFragment) {
            fragment.setText(text)
        }
    }

    override fun launchAutocomplete(activity: Activity) {
        // Uses the same mode, fields, country, hint and filter as the fragment path.
        val intent = Autocomplete.IntentBuilder(activityMode, placeFields)
            .setCountry(country)
            .setHint(hint)
            .setTypeFilter(typeFilter)
            .setInitialQuery(query)
            .build(activity)
        // The result goes to the activity's onActivityResult, which must pass it here for resultCb
        // to run.
        activity.startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
    }

    override fun attachFragment(fragment: Fragment) {
        configureCustomFragment(fragment)
        configureAutocompleteFragment(fragment)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result, or any other result code, calls no callback.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    resultCb(place.address!!, place.latLng!!.run { GeoPoint(latitude, longitude) })
                }
                AutocompleteActivity.RESULT_ERROR -> {
                    val status: Status = Autocomplete.getStatusFromIntent(data!!)
                }
            }
        }
    }
}
