/*
 * Stores three values under fixed keys in a SavedStateHandle; each property reads and writes its
 * key directly, and the ViewModel holds no copy of its own.
 */
package ad.submit

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import geo.GeoPoint

/**
 * The address picker's state (AddressPickerActivity), kept in the saved state so that it survives
 * the activity's recreation: the marker's position, its address line and whether the place search
 * was already launched.
 */
class MapSearchViewModel(private val state: SavedStateHandle) : ViewModel() {
    /**
     * All three properties read null until they are first set in this saved state.
     */
    var savedMarkerPosition: GeoPoint?
        get() = state["savedMarkerPosition"]
        set(value) { state["savedMarkerPosition"] = value }

    var addressLine: String?
        get() = state["addressLine"]
        set(value) { state["addressLine"] = value }

    var autocompleteAlreadyRun: Boolean?
        get() = state["autocompleteAlreadyRun"]
        set(value) { state["autocompleteAlreadyRun"] = value }
}
