/*
 * Posts profile changes through the authenticated request base. The caller sets any of the four
 * fields, and getParams adds the non-null ones to the base class's parameters. A successful JSON
 * reply goes to handleData, which does nothing unless a subclass overrides it.
 */
package app.network

import com.android.volley.Request.Method
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import org.json.JSONObject

class UserUpdateRequest(
	url: String,
	listener: Listener<Unit>,
	errorListener: ErrorListener
) : AuthenticatedRequest<Unit>(Method.POST, url, listener, errorListener) {

	var name: String? = null
	var email: String? = null
	var phone: String? = null
	var password: String? = null

	public override fun parseData(data: JSONObject) {
		handleData(data)
	}

	/**
	 * An empty password is left out. Name and phone are sent even when empty, as long as they are
	 * non-null.
	 */
	override fun getParams(): MutableMap<String, String> {
		// The map starts from the base class's parameters, or from an empty map when the base
		// returns none.
		val params: MutableMap<String, String> = super.getParams() ?: mutableMapOf()

		name?.let {
			params["name"] = it
		}
		email?.let {
			params["email"] = it
		}
		phone?.let {
			params["phone"] = it
		}
		password?.let {
			if(it.isNotEmpty())
				params["password"] = it
		}

		return params
	}

	protected open fun handleData(data: JSONObject) {}
}
