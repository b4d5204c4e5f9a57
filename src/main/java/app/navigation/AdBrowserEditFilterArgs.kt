/*
 * Reads the ad filter for the filter-editing screen from a navigation Bundle. The "filter" key
 * must exist, but its value may be null.
 */
package app.navigation

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable
import sk.fennorix.dzo.data.AdFilter

data class AdBrowserEditFilterArgs(
  val filter: AdFilter?
) {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): AdBrowserEditFilterArgs {
      // Set first so that a parcelled AdFilter is rebuilt with this app's class loader.
      bundle.classLoader = AdBrowserEditFilterArgs::class.java.classLoader
      val __filter : AdFilter?
      if (bundle.containsKey("filter")) {
        if (Parcelable::class.java.isAssignableFrom(AdFilter::class.java) ||
            Serializable::class.java.isAssignableFrom(AdFilter::class.java)) {
          // bundle.get returns the stored object untyped. The cast accepts null, and a value of
          // any other type throws ClassCastException.
          __filter = bundle.get("filter") as AdFilter?
        } else {
          throw UnsupportedOperationException(AdFilter::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"filter\" is missing and does not have an android:defaultValue")
      }
      return AdBrowserEditFilterArgs(__filter)
    }
  }

  override fun toString(): String = "AdBrowserEditFilterFragmentArgs(filter=$filter)"
}
