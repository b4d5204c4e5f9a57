/*
 * Serializes ad filters into the JSON array body of a POST request sent with the shared cookie
 * storage. Each filter becomes one object, in list order.
 */
package ixridex

import com.android.volley.Response

import org.json.JSONArray
import org.json.JSONObject

import sk.fennorix.dzo.data.AdFilter

class SetFiltersRequest(
        private val adFilters: List<AdFilter>,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener,
        cookieStorage: CookieRequest.CookieStorage
) : CookieRequest(1, url, listener, errorListener, cookieStorage) {

    override fun getBody(): ByteArray {
        val array = JSONArray()
        for (filter in adFilters) {
            array.put(JSONObject().apply {
                // Regions are always sent empty. A filter with keywords ["bike"], no categories
                // and no area gives {"categories":[],"regions":[],"keywords":["bike"]}.
                put("categories", JSONArray().apply { for (category in filter.categories) put(category) })
                put("regions", JSONArray())
                put("keywords", JSONArray().apply { for (keyword in filter.keywords) put(keyword) })
                val aoi = filter.aoi
                // With no area of interest the "aoi" key is left out rather than set to null.
                if (aoi != null) {
                    put("aoi", JSONObject().apply {
                        put("center", JSONObject().apply {
                            put("lat", aoi.centerLat)
                            put("lng", aoi.centerLng)
                        })
                        // The radius holds separate lat and lng values, just as the center does.
                        put("radius", JSONObject().apply {
                            put("lat", aoi.radiusLat)
                            put("lng", aoi.radiusLng)
                        })
                    })
                }
            })
        }
        return array.toString().toByteArray()
    }

    override fun getBodyContentType() = "application/json"
}
