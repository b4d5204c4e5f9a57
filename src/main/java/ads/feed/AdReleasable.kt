/*
 * Contract for objects that free their held ad resources through release.
 */
package ads.feed

interface AdReleasable {
    fun release()

}
