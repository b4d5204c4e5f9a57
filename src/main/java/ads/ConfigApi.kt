/*
 * Source of the remote ad configuration, delivered as a raw JSONObject.
 */
package ads

import io.reactivex.Single
import org.json.JSONObject

interface ConfigApi {
    fun fetchConfig() : Single<JSONObject>
}
