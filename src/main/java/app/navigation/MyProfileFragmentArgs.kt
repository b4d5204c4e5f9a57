/*
 * Reads the profile screen's single optional message from a Bundle. The key must be present, but
 * its value may be null.
 */
package app.navigation

import android.os.Bundle

data class MyProfileFragmentArgs(
    val messageForUser: String?
) {
    companion object {
    @JvmStatic

        fun fromBundle(bundle: Bundle): MyProfileFragmentArgs {
      bundle.classLoader = MyProfileFragmentArgs::class.java.classLoader
            val __detail__messageForUser : String?
            if (bundle.containsKey("messageForUser")) {
        __detail__messageForUser = bundle.getString("messageForUser")
            } else {
        // A missing key throws, while a key stored with a null value yields null.
        throw IllegalArgumentException("Required argument \"messageForUser\" is missing and does not have an android:defaultValue")
            }
      return MyProfileFragmentArgs(__detail__messageForUser)
    }
  }
  }
