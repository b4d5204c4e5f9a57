/*
 * Rebuilds the message-detail screen's nine arguments from a Bundle. Each key is checked with
 * containsKey first, and a missing key throws IllegalArgumentException. The non-null strings also
 * throw when their stored value is null. The thumbnail is the one argument whose value may be
 * null, though its key must still be present.
 */
package app.navigation

import android.os.Bundle

/**
 * adImageThumbnail is the only nullable field, and fromBundle is the only place that tolerates
 * null for it.
 */
data class DetailMessageFragmentArgs(
    val id: Int,
    val adTitle: String,
    val adDescription: String,
    val adCity: String,
    val adLat: Float,
    val adLng: Float,
    val adDateAdded: Long,
    val adImageThumbnail: String?,
    val submitterName: String
) {
    companion object {
    @JvmStatic

        fun fromBundle(bundle: Bundle): DetailMessageFragmentArgs {
      // Assigns this class's loader to the bundle before reading.
      bundle.classLoader = DetailMessageFragmentArgs::class.java.classLoader
            val __detail__adId : Int
            // The bundle key is "id", the same key the directions classes write for their ad id.
            if (bundle.containsKey("id")) {
        __detail__adId = bundle.getInt("id")
            } else {
        throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
            }
            val __detail__adTitle : String?
            if (bundle.containsKey("adTitle")) {
        // getString returns null both for a missing key and for a stored null; the containsKey
        // check above separates the two cases.
        __detail__adTitle = bundle.getString("adTitle")
                if (__detail__adTitle == null) {
          throw IllegalArgumentException("Argument \"adTitle\" is marked as non-null but was passed a null value.")
                }
            } else {
        throw IllegalArgumentException("Required argument \"adTitle\" is missing and does not have an android:defaultValue")
            }
            val __detail__adDescription : String?
            if (bundle.containsKey("adDescription")) {
        __detail__adDescription = bundle.getString("adDescription")
                if (__detail__adDescription == null) {
          throw IllegalArgumentException("Argument \"adDescription\" is marked as non-null but was passed a null value.")
                }
            } else {
        throw IllegalArgumentException("Required argument \"adDescription\" is missing and does not have an android:defaultValue")
            }
            val __detail__adCity : String?
            if (bundle.containsKey("adCity")) {
        __detail__adCity = bundle.getString("adCity")
                if (__detail__adCity == null) {
          throw IllegalArgumentException("Argument \"adCity\" is marked as non-null but was passed a null value.")
                }
            } else {
        throw IllegalArgumentException("Required argument \"adCity\" is missing and does not have an android:defaultValue")
            }
            val __detail__adLat : Float
            // getFloat returns 0f when the key is absent, so without this check a missing latitude
            // would silently become 0.
            if (bundle.containsKey("adLat")) {
        __detail__adLat = bundle.getFloat("adLat")
            } else {
        throw IllegalArgumentException("Required argument \"adLat\" is missing and does not have an android:defaultValue")
            }
            val __detail__adLng : Float
            if (bundle.containsKey("adLng")) {
        // This follows the same rule as adLat: an absent key throws rather than defaulting to 0f.
        __detail__adLng = bundle.getFloat("adLng")
            } else {
        throw IllegalArgumentException("Required argument \"adLng\" is missing and does not have an android:defaultValue")
            }
            val __detail__adDateAdded : Long
            if (bundle.containsKey("adDateAdded")) {
        // getLong defaults to 0L, so the presence check keeps a missing date from reading as 0.
        __detail__adDateAdded = bundle.getLong("adDateAdded")
            } else {
        throw IllegalArgumentException("Required argument \"adDateAdded\" is missing and does not have an android:defaultValue")
            }
            val __detail__adImageThumbnail : String?
            if (bundle.containsKey("adImageThumbnail")) {
        __detail__adImageThumbnail = bundle.getString("adImageThumbnail")
            } else {
        throw IllegalArgumentException("Required argument \"adImageThumbnail\" is missing and does not have an android:defaultValue")
            }
            val __detail__submitterName : String?
            if (bundle.containsKey("submitterName")) {
        __detail__submitterName = bundle.getString("submitterName")
                if (__detail__submitterName == null) {
          throw IllegalArgumentException("Argument \"submitterName\" is marked as non-null but was passed a null value.")
                }
            } else {
        throw IllegalArgumentException("Required argument \"submitterName\" is missing and does not have an android:defaultValue")
            }
      // Positional arguments must follow the constructor order: id, title, description, city, lat,
      // lng, date, thumbnail, submitter.
      return DetailMessageFragmentArgs(__detail__adId, __detail__adTitle, __detail__adDescription,
          __detail__adCity, __detail__adLat, __detail__adLng, __detail__adDateAdded,
          __detail__adImageThumbnail, __detail__submitterName)
    }
  }
  }
