/*
 * Extends JsonRequest's headers with an Authorization bearer token; callers must assign token
 * before the request is queued.
 */
package app.network

import com.android.volley.AuthFailureError
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener

open abstract class AuthenticatedRequest<T>(method: Int,
								   url: String,
								   listener: Listener<T>,
								   errorListener: ErrorListener) :
		JsonRequest<T>(method, url, listener, errorListener) {

	lateinit var token: String

	override fun getHeaders(): MutableMap<String, String> {
		val headers = super.getHeaders()
		// An empty token fails the request with AuthFailureError instead of sending a bare Bearer
		// prefix.
		if(token.isEmpty())
			throw AuthFailureError("User is not logged in, token is empty")
		headers["Authorization"] = "Bearer "+token
		return headers
	}
}
