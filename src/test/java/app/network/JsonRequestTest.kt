/*
 * Runs raw JSON bodies through JsonRequest's response parsing and checks how the body's error
 * fields become Volley errors. It uses an anonymous subclass whose parseData reads the "v" field.
 */
package app.network

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonRequestTest {
    private fun parse(body: String): Response<String> =
        object : JsonRequest<String>(Request.Method.GET, "http://localhost/", null, {}) {
            override fun parseData(data: JSONObject): String = data.getString("v")
            // A NetworkResponse built from bytes alone has status 200, so any error here comes
            // from the body and not from the HTTP status.
            fun parse() = parseNetworkResponse(NetworkResponse(body.toByteArray()))
        }.parse()

    @Test
    fun code403IsNotAuthorized() {
        // An err_code of 403 in the body yields an error whose cause is NotAuthorizedError, even
        // though a data object is present.
        val error = parse("""{"err_code":403,"err_msg":"Not authorized","data":{}}""").error
        assertTrue(error?.cause is JsonRequest.NotAuthorizedError)
    }

    @Test
    fun messageWithCode200IsAnError() {
        // An err_msg makes the response an error although the status is 200 and data holds a
        // usable "v".
        val response = parse("""{"err_msg":"Try later","data":{"v":"x"}}""")
        assertEquals("Error in response (200): Try later", response.error?.message)
    }
}
