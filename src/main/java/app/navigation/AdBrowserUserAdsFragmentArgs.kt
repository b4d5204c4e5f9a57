/*
 * Turns the user-ads browser's Bundle into typed arguments. Both keys are required, and the name
 * must not be null; any gap throws IllegalArgumentException.
 */
package app.navigation

import android.os.Bundle

data class AdBrowserUserAdsFragmentArgs(
    val userId: Int,
    val userNameToFilter: String
) {
    companion object {
    @JvmStatic

        fun fromBundle(bundle: Bundle): AdBrowserUserAdsFragmentArgs {
      // The class loader is set before any value is read from the bundle.
      bundle.classLoader =
          AdBrowserUserAdsFragmentArgs::class.java.classLoader
            val __detail__userId : Int
            // getInt yields 0 for an absent key, so containsKey is what tells a missing userId
            // apart from a real 0.
            if (bundle.containsKey("userId")) {
        __detail__userId = bundle.getInt("userId")
            } else {
        throw IllegalArgumentException("Required argument \"userId\" is missing and does not have an android:defaultValue")
            }
            val __detail__userNameToFilter : String?
            if (bundle.containsKey("userNameToFilter")) {
        __detail__userNameToFilter = bundle.getString("userNameToFilter")
                // The key can be present with a stored null, which getString returns as null; that
                // case is rejected here.
                if (__detail__userNameToFilter == null) {
          throw IllegalArgumentException("Argument \"userNameToFilter\" is marked as non-null but was passed a null value.")
                }
            } else {
        throw IllegalArgumentException("Required argument \"userNameToFilter\" is missing and does not have an android:defaultValue")
            }
      return AdBrowserUserAdsFragmentArgs(__detail__userId, __detail__userNameToFilter)
    }
  }
  }
