/*
 * Provides the continuation base classes that CoroutineIntrinsics builds on. BaseContinuationImpl
 * turns each resume into an invokeSuspend call, and ContinuationImpl adds a context plus a cached
 * interceptor wrapper. RestrictedContinuationImpl fixes the context as empty, and DebugProbes is
 * the hook called when a coroutine is created.
 */
package app.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// The Kotlin library's continuation classes (BaseContinuationImpl, ContinuationImpl,
// RestrictedContinuationImpl and the creation probe; internal there), with what CoroutineIntrinsics calls.

/** Runs invokeSuspend() on each resume and hands its outcome to the completion unless it suspended. */
abstract class BaseContinuationImpl(private val completion: Continuation<Any?>) : Continuation<Any?> {
    abstract fun invokeSuspend(result: Any?): Any?

    open fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    override fun resumeWith(result: Result<Any?>) {
        // A failed Result is passed to invokeSuspend as a Results.Failure value, so invokeSuspend
        // takes one argument type. Anything invokeSuspend throws becomes a failed outcome.
        val outcome = runCatching { invokeSuspend(result.getOrElse { Results.Failure(it) }) }
        // COROUTINE_SUSPENDED means this continuation will be resumed later, so the completion
        // hears nothing yet. A return of 42 resumes the completion with success 42, and a failure
        // always reaches it.
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion.resumeWith(outcome)
    }
}

/** A continuation in a context; intercepted() hands it to the context's interceptor once. */
abstract class ContinuationImpl(completion: Continuation<Any?>, override val context: CoroutineContext) : BaseContinuationImpl(completion) {
    private var intercepted: Continuation<Any?>? = null

    /**
     * The interceptor is asked only on the first call and the answer is cached. Without an
     * interceptor, this object itself is cached and returned.
     */
    fun intercepted(): Continuation<Any?> = intercepted
        ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this).also { intercepted = it }
}

/** A continuation with no context (restricted suspension). */
abstract class RestrictedContinuationImpl(completion: Continuation<Any?>) : BaseContinuationImpl(completion) {
    override val context: CoroutineContext get() = EmptyCoroutineContext
}

/** The probe on coroutine creation: none is installed, so probeCoroutineCreated() gives the completion back. */
object DebugProbes {
    fun <T> probeCoroutineCreated(completion: Continuation<T>): Continuation<T> = completion
}
