/*
 * Makes a point parcelable so it can travel in intents and bundles. writeToParcel writes latitude
 * and then longitude, and CREATOR reads them back in that same order.
 */
package geo

import android.os.Parcel
import android.os.Parcelable

/** A latitude/longitude pair in degrees. */
data class GeoPoint(val latitude: Double, val longitude: Double) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<GeoPoint> {
        /**
         * Kotlin evaluates arguments left to right, so the first double read becomes the latitude.
         */
        override fun createFromParcel(source: Parcel) = GeoPoint(source.readDouble(), source.readDouble())
        override fun newArray(size: Int) = arrayOfNulls<GeoPoint>(size)
    }
}
