/*
 * Round-trips an image list through its stored text: toJson writes each AdImage's own JSON object,
 * and fromJson reads each one back the same way.
 */
package converters

import app.segments.AdImage
import org.json.JSONArray

/**
 * Converts an ad's image list to and from the text stored in the images column: a JSON array of
 * the images' own JSON objects.
 */
class StringListConverter {

    fun toJson(images: List<AdImage>): String =
        JSONArray().apply { images.forEach { put(it.toJson()) } }.toString()

    fun fromJson(json: String?): List<AdImage> {
        // A null column reads as an empty list; malformed text throws JSONException.
        val array = JSONArray(json ?: return emptyList())
        return (0 until array.length()).map { AdImage(array.getJSONObject(it)) }
    }
}
