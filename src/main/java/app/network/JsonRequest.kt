/*
 * Base for requests whose replies are a JSON envelope with optional err_code and err_msg plus a
 * data object; subclasses only turn data into T through parseData. It sends a User-Agent header
 * and delivers results through a listener that cancel clears under a lock.
 */
package app.network

import app.text.UserAgentHolder
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONException
import org.json.JSONObject

abstract class JsonRequest<T>(method: Int,
					 url: String,
					 listener: Listener<T>?,
					 errorListener: ErrorListener) :
		Request<T>(method, url, errorListener) {

	private var listener: Listener<T>? = null
	private val lock = Any()

	init {
		this.listener = listener
	}

	protected abstract fun parseData(data: JSONObject): T

	class NotAuthorizedError(msg: String) : Exception(msg)

	override fun cancel() {
		super.cancel()
		synchronized(lock) { listener = null }
	}

	final override fun deliverResponse(response: T) {
		val listener: Listener<T>?
		synchronized(lock) {
			listener = this.listener
		}
		listener?.onResponse(response)
	}

	override fun getHeaders(): MutableMap<String, String> {
		val headers = mutableMapOf<String, String>()
		headers["User-Agent"] = UserAgentHolder.userAgent
		return headers
	}

	final override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
		val jsonString = String(response!!.data, Charsets.UTF_8)
		try {
			val json = JSONObject(jsonString)
			val errMsg = json.optString("err_msg")
			// A missing err_code counts as 200. For example {"data":{...}} succeeds,
			// {"err_code":403} yields NotAuthorizedError wrapped in a VolleyError, and
			// {"err_code":200,"err_msg":"x"} is an error because the message is non-empty.
			val code = json.optInt("err_code", 200)
			when(code) {
				403 -> {
					return Response.error(VolleyError(NotAuthorizedError(errMsg)))
				}
				200 -> {
					if(errMsg.isEmpty() && code == 200) {
						val data = json.getJSONObject("data")
						return Response.success(parseData(data), HttpHeaderParser.parseCacheHeaders(response))
					}
					else {
						return Response.error(VolleyError("Error in response ($code): $errMsg"))
					}
				}
				else -> {
					return Response.error(VolleyError("Error in response ($code): $errMsg"))
				}
			}
		} catch (e: JSONException) {
			return Response.error(VolleyError("Error reading data ${e.message}"))
		}
	}
}
