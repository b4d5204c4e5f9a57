/*
 * Posts whichever credential fields are set and yields the auth string from the reply's data
 * object.
 */
package app.network

import com.android.volley.Request.Method
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import org.json.JSONObject

class LoginRequest(url: String,
				   listener: Listener<String>,
				   errorListener: ErrorListener) : JsonRequest<String>(Method.POST, url, listener, errorListener) {

	var username: String? = null
	var password: String? = null
	var fbId: String? = null
	var fbToken: String? = null
	var googleIdToken: String? = null

	/**
	 * A missing auth key throws JSONException, which JsonRequest turns into an error response.
	 */
	override fun parseData(data: JSONObject): String {
		return data.getString("auth")
	}

	override fun getParams(): MutableMap<String, String> {
		val params: MutableMap<String, String> = super.getParams() ?: mutableMapOf()

		// Unset fields are left out, so setting only username and password sends exactly those two
		// parameters.
		username?.let {
			params["username"] = it
		}
		password?.let {
			params["password"] = it
		}
		fbId?.let {
			params["fbid"] = it
		}
		fbToken?.let {
			params["fbtoken"] = it
		}
		googleIdToken?.let {
			params["googleidtoken"] = it
		}

		return params
	}
}
