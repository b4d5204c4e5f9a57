package app.navigation

import io.reactivex.Observable
import sk.fennorix.location.MenuItemId

/**
 * The host's drawer menu: menuSelections emits the items chosen in it, and openMenu opens it.
 */
interface FilterSource {
  fun openMenu()

  fun menuSelections(): Observable<MenuItemId>
}
