/*
 * Gathers three view ids in one place so other code can refer to them by readable names.
 */
package sk.fennorix.location

import gratis.zu.verschenken.R

/** Ids of the filter bar's clickable parts (layout search_filter). */
internal object SearchFilterIds {
    val categoriesFrame = R.id.categories_frame
    val distanceLayout = R.id.distance_layout
    val currentLocationButton = R.id.current_location_button
}
