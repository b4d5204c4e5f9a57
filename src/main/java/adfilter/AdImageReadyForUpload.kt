/*
 * Carries either an image or a text through a Parcel by writing a tag followed by one string, and
 * rebuilds the object from that same pair.
 */
package adfilter

import android.os.Parcel
import android.os.Parcelable
import app.segments.AdImage
import org.json.JSONObject

/**
 * When both are set, only data is written, so text does not survive parcelling.
 */
open class AdImageReadyForUpload(val data: AdImage? = null,
                       val text: String? = null)
    : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        when {
            data != null -> {
                // Tag 0 marks an AdImage stored as JSON and tag 1 marks plain text.
                // createFromParcel reads the same order.
                dest.writeInt(0)
                dest.writeString(data.toJson().toString())
            }
            else -> {
                dest.writeInt(1)
                dest.writeString(text)
            }
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AdImageReadyForUpload> {
        override fun createFromParcel(parcel: Parcel?): AdImageReadyForUpload {
            // A null parcel throws NullPointerException here.
            val type = parcel!!.readInt()
            val data = parcel.readString()
            // Every tag other than 0 is read back as text.
            return when {
                // The string is parsed as JSON, so malformed text throws JSONException.
                type == 0 -> AdImageReadyForUpload(data = AdImage(JSONObject(data)))
                else -> AdImageReadyForUpload(text = data)
            }
        }

        override fun newArray(size: Int): Array<AdImageReadyForUpload?> = arrayOfNulls(size)
    }
}
