/*
 * Posts a ContactMessage as form parameters and delivers Unit on success; the reply's data object
 * goes to handleData, which does nothing unless a subclass overrides it.
 */
package app.network

import com.android.volley.Request.Method
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import network.models.ContactMessage
import org.json.JSONObject

class ContactRequest(
	url: String,
	listener: Listener<Unit>,
	errorListener: ErrorListener
) : JsonRequest<Unit>(Method.POST, url, listener, errorListener) {

	var contact: ContactMessage? = null

	public override fun parseData(data: JSONObject) {
		handleData(data)
	}

	override fun getParams(): MutableMap<String, String> {
		val params: MutableMap<String, String> = super.getParams() ?: mutableMapOf()

		// contact must be set before Volley reads the parameters; its id is sent as text, so 12
		// becomes "12".
		params.put("name", contact!!.name)
		params.put("email", contact!!.email)
		params.put("message", contact!!.message)
		params.put("id", contact!!.id.toString())

		return params
	}

	protected open fun handleData(data: JSONObject) {}
}
