/*
 * Rebuilds the detail screen's four required arguments from a navigation Bundle, using the same
 * keys that HomescreenDirections.toDetailFragment writes. Each key is checked for presence first.
 * A missing key, or a null array or title, throws IllegalArgumentException, so a bad Bundle fails
 * here instead of falling back to defaults.
 */
package app.navigation

import android.os.Bundle

data class DetailFragmentArgs(
  val id: Int,
  val `data`: IntArray,
  val title: String,
  val showingDistanceFromCurrentPosition: Boolean
) {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): DetailFragmentArgs {
      bundle.classLoader = DetailFragmentArgs::class.java.classLoader
      val __id : Int
      // Presence is checked because getInt returns 0 for an absent key, which would pass silently
      // as a real id.
      if (bundle.containsKey("id")) {
        __id = bundle.getInt("id")
      } else {
        throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
      }
      val __data : IntArray?
      if (bundle.containsKey("data")) {
        __data = bundle.getIntArray("data")
        // containsKey is true even when the stored value is null, so a null array needs its own
        // check.
        if (__data == null) {
          throw IllegalArgumentException("Argument \"data\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"data\" is missing and does not have an android:defaultValue")
      }
      val __title : String?
      if (bundle.containsKey("title")) {
        __title = bundle.getString("title")
        if (__title == null) {
          throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      val __showingDistanceFromCurrentPosition : Boolean
      // getBoolean would give false for a missing key, so absence is rejected explicitly.
      if (bundle.containsKey("showingDistanceFromCurrentPosition")) {
        __showingDistanceFromCurrentPosition =
            bundle.getBoolean("showingDistanceFromCurrentPosition")
      } else {
        throw IllegalArgumentException("Required argument \"showingDistanceFromCurrentPosition\" is missing and does not have an android:defaultValue")
      }
      return DetailFragmentArgs(__id, __data, __title, __showingDistanceFromCurrentPosition)
    }
  }
}
