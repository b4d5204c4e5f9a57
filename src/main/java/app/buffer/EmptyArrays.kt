/*
 * One shared zero-length array of nullable continuations that callers can reuse instead of
 * allocating.
 */
package app.buffer

import kotlin.coroutines.Continuation

internal object EmptyArrays {
    @JvmField
    val empty = emptyArray<Continuation<Unit>?>()
}
