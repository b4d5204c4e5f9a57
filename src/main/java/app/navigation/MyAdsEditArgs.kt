/*
 * Reads the required id and userId integers for the my-ads edit screen from a navigation Bundle.
 * If either key is missing, it throws IllegalArgumentException.
 */
package app.navigation

import android.os.Bundle

data class MyAdsEditArgs(
  val id: Int,
  val userId: Int
) {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MyAdsEditArgs {
      bundle.classLoader = MyAdsEditArgs::class.java.classLoader
      val __id : Int
      // A stored 0 is accepted as a value. Only a missing key is an error, because getInt alone
      // would return 0 in both cases.
      if (bundle.containsKey("id")) {
        __id = bundle.getInt("id")
      } else {
        throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
      }
      val __userId : Int
      if (bundle.containsKey("userId")) {
        __userId = bundle.getInt("userId")
      } else {
        throw IllegalArgumentException("Required argument \"userId\" is missing and does not have an android:defaultValue")
      }
      return MyAdsEditArgs(__id, __userId)
    }
  }
}
