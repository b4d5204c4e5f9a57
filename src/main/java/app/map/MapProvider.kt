/*
 * Supplies a MapOperations to a callback once a map becomes ready.
 */
package app.map

interface MapProvider {
    fun getMap(fragment: Any, timeout: Long = 5L, cb: (MapOperations) -> Unit)
}
