/*
 * Picks the map and place-search layout resources for the map type given at construction, using
 * the GMS variants for GMS and the HMS variants for every other type.
 */
package sk.fennorix.dzo.data

import androidx.annotation.LayoutRes
import gratis.zu.verschenken.R

class MapLayoutProvider(
    val type: MapType
) {

    enum class MapType {
        GMS,
        HMS
    }

    @get:LayoutRes
    val mapLayout: Int
        get() = when (type) {
            MapType.GMS -> R.layout.map_gms
            else -> R.layout.map_hms
        }

    @get:LayoutRes
    val placeSearchLayout: Int
        get() = when (type) {
            MapType.GMS -> R.layout.place_search_text_widget_gms
            else -> R.layout.place_search_text_widget_hms
        }
}
