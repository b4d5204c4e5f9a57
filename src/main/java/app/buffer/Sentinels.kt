/*
 * Marker symbols built from internal kotlinx.coroutines types. They are reachable here only
 * because this file suppresses the visibility checks.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package app.buffer

import kotlinx.coroutines.internal.Symbol

internal object Sentinels {
    @JvmField
    val nullMarker: Symbol = Symbol("NULL")
    val uninitialized: Symbol = Symbol("UNINITIALIZED")
    val done: Symbol = Symbol("DONE")
}
