/*
 * Extends a Volley string request so that every call sends a stored session cookie and optional
 * basic credentials, and every response refreshes the stored cookie from its Set-Cookie headers.
 * CookieStorage holds that state; passing the same instance to several requests lets a cookie
 * captured from one response be sent on later ones.
 */
package ixridex

import android.util.Base64
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

open class CookieRequest(method: Int, url: String, listener: Response.Listener<String>,
                         errorListener: Response.ErrorListener, private val cookieStorage: CookieStorage) :
        StringRequest(method, url, listener, errorListener) {

        /**
         * A fresh map is built per call, so headers always reflect the storage's current cookie
         * and credentials.
         */
        override fun getHeaders() = mutableMapOf<String, String>()
            .also { map ->
                cookieStorage.addCookieHeader(map)
                cookieStorage.addBasicAuth(map)
            }

        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> =
            let {
                if (response != null) {
                    val cookedHeader: List<Header>? = response.allHeaders
                    if (cookedHeader != null) {
                        cookieStorage.storeCookie(cookedHeader)
                    }
                }
                super.parseNetworkResponse(response)
            }

        class CookieStorage {
            private var cookie: String? = null
            var username: String? = null
            var password: String? = null

            fun addBasicAuth(headers: MutableMap<String, String>) {
                // Both values must be non-blank; "user" and "pw" give "Basic " plus base64 of
                // "user:pw", and NO_WRAP keeps the header on one line.
                if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                    val credentials = String.format("%s:%s", username, password)
                    val base64data = credentials.toByteArray()
                    val encoded = Base64.encodeToString(base64data, Base64.NO_WRAP)
                    headers.put("Authorization", "Basic $encoded")
                }
            }

            fun addCookieHeader(headers: MutableMap<String, String>) {
                // Nothing is added until a cookie has been stored.
                cookie?.let { cookie ->
                    headers.put("Cookie", "dzocs=$cookie")
                }
            }

            fun storeCookie(headers: List<Header>) {
                // Only Set-Cookie headers whose value starts with dzocs= qualify; the name match
                // is case-sensitive.
                val sessionHeaders = headers.filter {
                    if(it.name != "Set-Cookie") {
                        return@filter false
                    }
                    val trimmed = it.value
                    if(!trimmed.startsWith("dzocs=")) {
                        return@filter false
                    }
                    return@filter true
                }
                if(sessionHeaders.isNotEmpty()) {
                    val firstHeader = sessionHeaders.first()
                    val cookieHeaderParts = firstHeader.value
                    // Only the first qualifying header is used: "dzocs=abc; Path=/" gives
                    // "dzocs=abc", then "abc"; a value with a further '=' is cut at it.
                    val firstCookieHeaderPart = cookieHeaderParts.split(";").first()
                    val cookiePair = firstCookieHeaderPart.split("=")
                    val cookieValue = cookiePair.getOrNull(1) ?: return
                    cookie = cookieValue
                }
            }
        }
    }
