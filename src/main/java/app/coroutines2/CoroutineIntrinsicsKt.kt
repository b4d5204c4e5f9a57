package app.coroutines2

import ja.r_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import qa.a_2
import qa.c_2
import qa.g_2
import qa.i_2

@Suppress("UNCHECKED_CAST")
public fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
	val probeCompletion = g_2.a(completion)
	// Blocks that are a_2 instances go through f; only other blocks get the label-based wrappers
	// below.
	if (this is a_2) {
		return f(receiver, probeCompletion)
	}
	val context = probeCompletion.context
	// Both continuations run the block on the first resume and pass the result through on the second
	return if (context === EmptyCoroutineContext) {
		object : i_2(probeCompletion as Continuation<Any?>) {
			/**
			 * 0 means not started, 1 means the block has been invoked and 2 means finished. Any
			 * call after reaching 2 throws.
			 */
			private var label = 0

			override fun l(result: Any?): Any? {
				when (label) {
					0 -> {
						label = 1
						r_2.b(result)
						// The block is invoked as a plain two-argument function, with this object
						// passed as its continuation.
						return (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
					}
					1 -> {
						label = 2
						r_2.b(result)
						return result
					}
					else -> throw IllegalStateException("This coroutine had already completed")
				}
			}
		}
	} else {
		object : c_2(probeCompletion as Continuation<Any?>, context) {
			private var label = 0

			override fun l(result: Any?): Any? {
				when (label) {
					0 -> {
						label = 1
						r_2.b(result)
						return (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
					}
					1 -> {
						label = 2
						r_2.b(result)
						return result
					}
					else -> throw IllegalStateException("This coroutine had already completed")
				}
			}
		}
	}
}

/**
 * Only c_2 continuations go through n(). Any other continuation is returned unchanged.
 */
public inline fun <T> Continuation<T>.intercepted(): Continuation<T> =
	(this as? c_2)?.n() ?: this
