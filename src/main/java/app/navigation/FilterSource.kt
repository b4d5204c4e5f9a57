package app.navigation

import io.reactivex.Observable
import sk.fennorix.location.MenuItemId

/**
 * Implementations supply filters only through getAdFilters. refresh() returns nothing, so its
 * effect can only be seen through the getter.
 */
interface FilterSource {
  fun refresh()

  fun getAdFilters(): Observable<MenuItemId>
}
