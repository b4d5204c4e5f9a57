/*
 * Turns a suspending block with a receiver into a continuation that has not started and has no
 * interceptor in front of it. Resuming it with Unit runs the block, and the block's result, or the
 * value of a later resume, is passed on to the completion. intercepted() is the companion call
 * that wraps such a continuation with its context's interceptor before it is resumed.
 */
package app.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@Suppress("UNCHECKED_CAST")
public fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
	val probeCompletion = DebugProbes.probeCoroutineCreated(completion)
	// Blocks that are BaseContinuationImpl instances go through create; only other blocks get the label-based wrappers
	// below.
	if (this is BaseContinuationImpl) {
		return create(receiver, probeCompletion)
	}
	// The completion's context picks the wrapper: the empty context gets the restricted kind, and
	// any other context gets one that can be intercepted.
	val context = probeCompletion.context
	// Both continuations run the block on the first resume and pass the result through on the second
	return if (context === EmptyCoroutineContext) {
		object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
			/**
			 * 0 means not started, 1 means the block has been invoked and 2 means finished. Any
			 * call after reaching 2 throws.
			 */
			private var label = 0

			override fun invokeSuspend(result: Any?): Any? {
				when (label) {
					0 -> {
						label = 1
						// A failed first resume throws here before the block runs, and
						// BaseContinuationImpl passes that failure on to the completion.
						Results.throwOnFailure(result)
						// The block is invoked as a plain two-argument function, with this object
						// passed as its continuation.
						return (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
					}
					// State 1 is reached only when the block suspended and later resumed this
					// object; that resume's value goes on to the completion unchanged.
					1 -> {
						label = 2
						Results.throwOnFailure(result)
						return result
					}
					else -> throw IllegalStateException("This coroutine had already completed")
				}
			}
		}
	} else {
		object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
			/**
			 * This has the same states as the restricted wrapper: 0, then 1, then 2.
			 */
			private var label = 0

			override fun invokeSuspend(result: Any?): Any? {
				when (label) {
					0 -> {
						label = 1
						Results.throwOnFailure(result)
						return (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
					}
					1 -> {
						label = 2
						Results.throwOnFailure(result)
						return result
					}
					else -> throw IllegalStateException("This coroutine had already completed")
				}
			}
		}
	}
}

/**
 * Only ContinuationImpl continuations go through intercepted(). Any other continuation is returned unchanged.
 */
public inline fun <T> Continuation<T>.intercepted(): Continuation<T> =
	(this as? ContinuationImpl)?.intercepted() ?: this
