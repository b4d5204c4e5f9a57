/*
 * Keeps the ad-placement Configuration as LiveData, seeded from a JSON copy in SharedPreferences
 * and refreshed from ConfigApi through a Throttler built with a one-hour period. A successful
 * fetch is parsed, persisted and published on the main thread. A failed fetch falls back to the
 * cached copy only when nothing has been published yet.
 */
package ads

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.json.JSONException
import org.json.JSONObject
import throttle.Throttler

class RemoteConfigRepository(context: Context, private val joomlaApi: ConfigApi) {
    /**
     * hideBanner, interstitialFrequencyMs and appOpenAdsEnabled use shortened JSON keys; toJson
     * and fromJson share the same keys, so a cached configuration reads back unchanged.
     */
    data class Configuration(val firstAfter: Int, val firstAfter_large: Int, val every: Int, val every_large: Int, val maxPerList: Int, val hideBanner: Boolean, val interstitialFrequencyMs: Long, val appOpenAdsEnabled: Boolean) {
        fun toJson(): JSONObject {
            val json = JSONObject()

            json.put("firstAfter", firstAfter)
            json.put("firstAfter_large", firstAfter_large)
            json.put("every", every)
            json.put("every_large", every_large)
            json.put("maxPerList", maxPerList)
            json.put("hideBan", hideBanner)
            json.put("interFreqMs", interstitialFrequencyMs)
            json.put("appOpn", appOpenAdsEnabled)

            return json
        }

        companion object {
            /**
             * firstAfter, every and maxPerList are required, and getInt throws JSONException if
             * any is absent, including inside the optInt defaults, which are evaluated eagerly.
             * The _large fields default to their base values, interFreqMs defaults to 3 hours and
             * both flags default to false. For example, {firstAfter:2, every:5, maxPerList:3}
             * yields firstAfter_large 2 and every_large 5.
             */
            fun fromJson(obj: JSONObject) : Configuration {
                return Configuration(
                    obj.getInt("firstAfter"),
                    obj.optInt("firstAfter_large", obj.getInt("firstAfter")),
                    obj.getInt("every"),
                    obj.optInt("every_large", obj.getInt("every")),
                    obj.getInt("maxPerList"),
                    obj.optBoolean("hideBan", false),
                    obj.optLong("interFreqMs", 3 * 60 * 60 * 1000),
                    obj.optBoolean("appOpn", false)
                )
            }
        }
    }

    private val throttler = Throttler(60 * 60 * 1000L)
    private val prefs = context.getSharedPreferences("reqcch", Context.MODE_PRIVATE)
    /**
     * Seeded synchronously at construction, so config can already hold the cached value before any
     * fetch completes.
     */
    private val configState = MutableLiveData(readCachedConfig())
    private var cachedRequest: Disposable? = null

    val config: LiveData<Configuration?> get() = configState

    private fun fetchConfig() {
        // Disposing the previous subscription means only the latest request can publish a result.
        cachedRequest?.dispose()
        cachedRequest = joomlaApi.fetchConfig()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val config = Configuration.fromJson(it)
                writeCachedConfig(config)
                configState.setValue(config)
            }, {
                val cached =readCachedConfig()
                // A value that is already published is never replaced on failure; the cache only
                // fills an empty state.
                if(configState.value == null && cached != null)
                    configState.setValue(cached)
            })
    }

    private fun readCachedConfig() : Configuration? {
        try {
            val cchConfig = prefs.getString("cch", null) ?: return null
            return Configuration.fromJson(JSONObject(cchConfig))
        }
        catch (e: JSONException) {
            // An unreadable cache is treated as no cache
        }
        return null
    }

    private fun writeCachedConfig(cfg : Configuration?) {
        try {
            prefs.edit().putString("cch", cfg?.toJson().toString()).apply()
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun refreshConfig(force: Boolean) {
        // Forcing resets the throttler before asking it to run the fetch.
        if(force) {
            throttler.reset()
        }
        throttler.runThrottled {
            fetchConfig()
        }
    }
}
