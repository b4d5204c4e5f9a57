/*
 * Malformed text, or an element lacking id or path, throws JSONException; "[]" gives an empty
 * list.
 */
package converters

import app.segments.AdImage
import org.json.JSONArray

/**
 * Reads an ad's "images" JSON array, whose elements are {"id": int, "path": string}, in order.
 */
class ImageListParser {
    fun parse(json: String): List<AdImage> {
        val array = JSONArray(json)
        return (0 until array.length()).map { AdImage(array.getJSONObject(it)) }
    }
}
