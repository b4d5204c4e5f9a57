/*
 * Builds a JSON POST body of content ids and the last known modification date, and parses the
 * server's reply into updated objects, deleted ids and a new modification date. It subclasses
 * Volley's Request directly rather than JsonRequest, so the reply is read without the
 * err_code/data envelope. The listener is guarded by a lock so that cancel and delivery can run on
 * different threads.
 */
package app.network

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Request.Method
import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

class ContentSyncRequest(
	url: String,
	listener: Listener<ResponseData?>,
	errorListener: ErrorListener
) : Request<ContentSyncRequest.ResponseData?>(Method.POST, url, errorListener) {

	private var listener: Listener<ResponseData?>? = null
	var contentIds: List<Int>? = null
	var modificationDate : Long = 0
	private val lock = Any()

	init {
		this.listener = listener
	}


	data class ResponseData(val updated : List<JSONObject>,
				 val deleted : List<Int>,
				 val modificationDate: Long
	)


	/**
	 * Reads the listener under the lock but calls it outside, so a cancel that has already run
	 * suppresses delivery.
	 */
	override fun deliverResponse(response: ResponseData?) {
		val listener: Listener<ResponseData?>?
		synchronized(lock) {
			listener = this.listener
		}
		listener?.onResponse(response)
	}

	override fun cancel() {
		super.cancel()
		synchronized(lock) { listener = null }
	}

	override fun getBody(): ByteArray {
		// With ids [3, 7] and modificationDate 1000 the body is
		// {"content_ids":[3,7],"modification_date":1000,"version":0}; with no ids set the body is
		// an empty object.
		contentIds?.let { ids ->
			val jsonIds = JSONArray()
			for(id in ids) {
				jsonIds.put(id)
			}
			val root = JSONObject()
			root.put("content_ids", jsonIds)
			root.put("modification_date", modificationDate)
			root.put("version", 0)
			return root.toString().toByteArray(Charsets.UTF_8)
		}
		return "{}".toByteArray(Charsets.UTF_8)
	}

	override fun parseNetworkResponse(response: NetworkResponse?): Response<ResponseData?> {
		return try {
			val jsonString = String(response!!.data, Charsets.UTF_8)
			val root = JSONObject(jsonString)

			val jsonDels = root.getJSONArray("content_ids_deleted")
			val deleted = ArrayList<Int>()
			run {
				var i = 0
				val ct = jsonDels.length()
				while (i < ct) {
					deleted.add(jsonDels.getInt(i))
					i++
				}
			}

			val jsonUpds = root.getJSONArray("contents_updated")
			val updated = ArrayList<JSONObject>()
			run {
				var i = 0
				val ct = jsonUpds.length()
				while (i < ct) {
					updated.add(jsonUpds.getJSONObject(i))
					++i
				}
			}

			val responseData = ResponseData(updated, deleted, root.getLong("modification_date"))

			Response.success(responseData, HttpHeaderParser.parseCacheHeaders(response))
		} catch (e : Exception) {
			Response.error(VolleyError("Error reading data"))
		}
	}

	override fun getBodyContentType(): String {
		return "application/json"
	}
}
