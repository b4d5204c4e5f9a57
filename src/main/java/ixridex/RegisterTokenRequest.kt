/*
 * Builds the POST request that registers a push token, sending the token and its numeric type as a
 * JSON body with the shared cookie storage.
 */
package ixridex

import com.android.volley.NetworkResponse
import com.android.volley.Response

import org.json.JSONObject

class RegisterTokenRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener,
        private val token: String,
        private val tokenType: Int,
        cookieStorage: CookieRequest.CookieStorage
) : CookieRequest(
        method = 1,
        url = url,
        listener = listener,
        errorListener = errorListener,
        cookieStorage = cookieStorage
) {

    /**
     * Token "t" with type 2 gives the body {"token":"t","tokenType":2}, encoded as UTF-8.
     */
    override fun getBody(): ByteArray? =
            JSONObject().apply {
                put("token", token)
                // Sent as a number, 1 for Huawei or 2 for Google, as chosen in IxriDexApi.
                put("tokenType", tokenType)
            }.toString().toByteArray()

    override fun getBodyContentType() =
            "application/json"

    override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
        return super.parseNetworkResponse(response)
    }

}
