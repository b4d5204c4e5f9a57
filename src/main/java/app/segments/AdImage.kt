/*
 * Holds one image entry and converts it to and from the JSON object used in an ad's images array.
 */
package app.segments

import org.json.JSONObject

/**
 * An ad's image as the server lists it: {"id": int, "path": string}. The path is relative to the
 * server's image folder (JoomlaApi.getImageUrl makes it absolute); the thumbnail is the same path
 * with "_t" before the extension.
 */
data class AdImage(val id: Int, val path: String) {

    constructor(json: JSONObject) : this(json.getInt("id"), json.getString("path"))

    fun toJson(): JSONObject = JSONObject().put("id", id).put("path", path)

    /**
     * A dot counts only after the last slash: "a/b.jpg" gives "a/b_t.jpg", while "a.b/c" gives
     * "a.b/c_t".
     */
    val thumbnailUrl: String
        get() = path.lastIndexOf('.').let { dot ->
            if (dot > path.lastIndexOf('/')) path.substring(0, dot) + "_t" + path.substring(dot) else path + "_t"
        }

    /**
     * The medium and full sizes both use the unchanged path.
     */
    val mediumUrl: String get() = path

    val imageUrl: String get() = path
}
