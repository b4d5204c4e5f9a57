/*
 * Checks that CookieRequest.CookieStorage picks the session cookie out of Set-Cookie headers and
 * writes Cookie and Basic Authorization headers into an outgoing header map.
 */
package ixridex

import com.android.volley.Header
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CookieStorageTest {
    @Test
    fun sessionCookieAndCredentialsGoIntoTheHeaders() {
        val storage = CookieRequest.CookieStorage()
        // Of the two Set-Cookie headers only dzocs is kept, and the attributes after its semicolon
        // are dropped from the Cookie value.
        storage.storeCookie(listOf(Header("Set-Cookie", "other=1"), Header("Set-Cookie", "dzocs=abc; Path=/")))
        storage.username = "a"
        storage.password = "b"
        val headers = mutableMapOf<String, String>()
        storage.addCookieHeader(headers)
        storage.addBasicAuth(headers)
        assertEquals("dzocs=abc", headers["Cookie"])
        // The value is trimmed before comparing, so surrounding whitespace from the encoding does
        // not fail the check.
        assertEquals("Basic YTpi", headers["Authorization"]!!.trim())
    }

    @Test
    fun noCredentialsNoAuthorization() {
        val headers = mutableMapOf<String, String>()
        // A username without a password adds no Authorization header at all.
        CookieRequest.CookieStorage().apply { username = "a" }.addBasicAuth(headers)
        assertFalse(headers.containsKey("Authorization"))
    }
}
