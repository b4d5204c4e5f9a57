/*
 * Contract for position-indexed native ads: asynchronous load, synchronous lookup, reset and
 * release.
 */
package ads

import io.reactivex.Single

interface AdCache {
    fun reset()

    fun load(position: Int, cacheOnly: Boolean) : Single<NativeAd?>

    fun getAd(position: Int) : NativeAd?

    fun release()
}
