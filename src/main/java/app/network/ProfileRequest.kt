/*
 * Fetches the signed-in user's profile with a bearer-token GET and maps the data object into a
 * UserProfile.
 */
package app.network

import com.android.volley.Request.Method
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import org.json.JSONObject

class ProfileRequest(url: String,
				   listener: Listener<UserProfile>,
					 errorListener: ErrorListener)
		: AuthenticatedRequest<ProfileRequest.UserProfile>(Method.GET, url, listener, errorListener) {

	class UserProfile {
		var id: String? = null
		var name: String? = null
		var email: String? = null
		var phone: String? = null
	}

	override fun parseData(data: JSONObject): UserProfile {
		// All four keys are required; getString throws if any is missing, failing the whole
		// request rather than leaving a field null.
		val prof = UserProfile()
		prof.id = data.getString("id")
		prof.name = data.getString("name")
		prof.email = data.getString("email")
		prof.phone = data.getString("phone")
		return prof
	}
}
