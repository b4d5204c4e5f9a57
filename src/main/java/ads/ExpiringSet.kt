/*
 * Weak-keyed record of objects with stored times: isExpired reports whether now is later than an
 * object's stored time plus expiryMillis, and returns false for objects never put.
 */
package ads

import java.util.Date
import java.util.WeakHashMap

class ExpiringSet<T : Any>(private val expiryMillis: Long) {
    private val timestamps = WeakHashMap<T, Long>()

    fun put(obj: T) {
        timestamps[obj] = 0L
    }

    fun isExpired(obj: T): Boolean {
        val timestamp = timestamps[obj] ?: return false
        return Date().time > timestamp + expiryMillis
    }
}
