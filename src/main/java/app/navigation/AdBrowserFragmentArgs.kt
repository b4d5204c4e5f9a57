/*
 * Reads the optional isHome flag for the ad browser from a navigation Bundle.
 */
package app.navigation

import android.os.Bundle

data class AdBrowserFragmentArgs(
  val isHome: Boolean = false
) {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): AdBrowserFragmentArgs {
      bundle.classLoader = AdBrowserFragmentArgs::class.java.classLoader
      val __isHome : Boolean
      // A missing key gives false, the same as the constructor default, so callers need not pass
      // the flag.
      if (bundle.containsKey("isHome")) {
        __isHome = bundle.getBoolean("isHome")
      } else {
        __isHome = false
      }
      return AdBrowserFragmentArgs(__isHome)
    }
  }
}
