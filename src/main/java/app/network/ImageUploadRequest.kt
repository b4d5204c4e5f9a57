/*
 * A Volley request whose body is built at send time from two ordered maps. Callers add string and
 * file parameters, and getBody writes each one as a form part between boundary lines. The raw
 * reply bytes reach the listener as UTF-8 text. The header content type and the body share one
 * boundary, fixed when the object is created.
 */
package app.network

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Sends its string and file parameters as a multipart/form-data body and hands the reply text on
 * unparsed.
 */
class ImageUploadRequest(method: Int,
						 url: String,
						 private val listener: Listener<String>,
						 errorListener: ErrorListener) : Request<String>(method, url, errorListener) {

	/**
	 * The timestamp makes the boundary differ between requests. Multipart framing requires that
	 * the boundary does not appear inside any part's content.
	 */
	private val boundary = "----ImageUpload" + System.currentTimeMillis()
	/**
	 * Insertion order is kept, and adding the same name again replaces its value without moving
	 * its position.
	 */
	private val stringParams = LinkedHashMap<String, String>()
	private val fileParams = LinkedHashMap<String, String>()

	fun addStringParam(name: String, value: String) {
		stringParams[name] = value
	}

	/**
	 * The file at path is read when the body is built.
	 */
	fun addFileParam(name: String, path: String) {
		fileParams[name] = path
	}

	override fun getBodyContentType(): String = "multipart/form-data; boundary=$boundary"

	override fun getBody(): ByteArray {
		val out = ByteArrayOutputStream()
		for ((name, value) in stringParams) {
			out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
		}
		for ((name, path) in fileParams) {
			val file = File(path)
			// The filename is the last segment of the path, and every file is labelled as generic
			// binary data.
			out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${file.name}\"\r\n" +
					"Content-Type: application/octet-stream\r\n\r\n").toByteArray())
			// The whole file is loaded into memory, so a missing file throws when the body is
			// built.
			out.write(file.readBytes())
			out.write("\r\n".toByteArray())
		}
		// The closing boundary ends with two dashes; with no parameters at all, the body is this
		// line alone.
		out.write("--$boundary--\r\n".toByteArray())
		return out.toByteArray()
	}

	override fun parseNetworkResponse(response: NetworkResponse): Response<String> =
		Response.success(String(response.data, Charsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response))

	override fun deliverResponse(response: String) {
		listener.onResponse(response)
	}
}
