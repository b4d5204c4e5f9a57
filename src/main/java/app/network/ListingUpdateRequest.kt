/*
 * Sends listing changes as authenticated form parameters, including only the fields of data that
 * are non-null, so a partial update leaves the other fields out. Image lists are encoded as JSON
 * array strings inside single parameters. data must be assigned before Volley reads the
 * parameters.
 */
package app.network

import com.android.volley.Request.Method
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import network.models.AdSubmissionInfo
import org.json.JSONArray
import org.json.JSONObject

class ListingUpdateRequest(
	url: String,
	listener: Listener<Unit>,
	errorListener: ErrorListener
) : AuthenticatedRequest<Unit>(Method.POST, url, listener, errorListener) {

	lateinit var data: AdSubmissionInfo

	public override fun parseData(data: JSONObject) {
		handleData(data)
	}

	/**
	 * Skips null values so absent fields are not sent as empty strings.
	 */
	private fun putIfNotNull(params: MutableMap<String, String>, value: String?, key: String) {
		if(null != value) {
			params[key] = value
		}
	}

	override fun getParams(): MutableMap<String, String> {
		val params: MutableMap<String, String> = super.getParams() ?: mutableMapOf()

		putIfNotNull(params, data.title, "title")
		putIfNotNull(params, data.description, "description")
		putIfNotNull(params, data.category?.toString(), "category_id")
		putIfNotNull(params, data.contactName, "contact_name")
		putIfNotNull(params, data.contactEmail, "contact_email")
		putIfNotNull(params, data.contactPhone, "contact_phone")
		putIfNotNull(params, data.addressLine, "location_address")
		putIfNotNull(params, data.city, "city")
		putIfNotNull(params, data.region, "region")
		putIfNotNull(params, data.locationLatitude?.toString(), "location_latitude")
		putIfNotNull(params, data.locationLongitude?.toString(), "location_longitude")

		// Booleans are sent as "1" or "0".
		data.reserved?.let {
			params.put("reserved", if(it) "1" else "0")
		}

		data.tmpImages?.let { images_to_add ->
			if(images_to_add.isNotEmpty()) {
				val arr = JSONArray()
				for(img in images_to_add) {
					arr.put(img)
				}
				params.put("images_to_add", arr.toString())
			}
		}

		val imagesToDel = data.tmpImagesDeleted
		val oldImagesToDel = data.existingImagesDeletedIds
		// New uploads and existing images share one array: tmp names ["a.jpg"] and ids [5] give
		// [{"tmpname":"a.jpg"},{"id":5}]. The parameter is omitted when both lists are null or
		// empty.
		if((imagesToDel?.isNotEmpty() == true) || (oldImagesToDel?.isNotEmpty() == true)) {
			val arr = JSONArray()
			imagesToDel?.let {
				for(img in it) {
					val obj = JSONObject()
					obj.put("tmpname", img)
					arr.put(obj)
				}
			}
			oldImagesToDel?.let {
				for(img in it) {
					val obj = JSONObject()
					obj.put("id", img)
					arr.put(obj)
				}
			}
			params.put("images_to_remove", arr.toString())
		}

		data.imagesOrder?.let { ordData ->
			if(ordData.isNotEmpty()) {
				val arr = JSONArray()
				for(e in ordData) {
					val jObj = JSONObject()
					// Each pair names an existing image by id or an uploaded one by tmp name; the
					// id wins when both are set, and a pair with neither aborts with
					// IllegalStateException.
					e.first?.let {
						jObj.put("id", it)
					} ?: run {
						val fn = e.second
						if(null == fn)
							throw IllegalStateException("Invalid images order")
						jObj.put("tmpname", fn)
					}
					arr.put(jObj)
				}
				params.put("images_order", arr.toString())
			}
		}

		return params
	}

	protected open fun handleData(data: JSONObject) {}
}
