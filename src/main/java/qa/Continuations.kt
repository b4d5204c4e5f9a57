package qa

import ja.r_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// The Kotlin library's continuation classes (BaseContinuationImpl, ContinuationImpl,
// RestrictedContinuationImpl and the creation probe; internal there), with what app.coroutines2 calls.

/** Runs l() on each resume and hands its outcome to the completion unless l() suspended. */
abstract class a_2(private val completion: Continuation<Any?>) : Continuation<Any?> {
    abstract fun l(result: Any?): Any?

    open fun f(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { l(result.getOrElse { r_2.Failure(it) }) }
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion.resumeWith(outcome)
    }
}

/** A continuation in a context; n() hands it to the context's interceptor once. */
abstract class c_2(completion: Continuation<Any?>, override val context: CoroutineContext) : a_2(completion) {
    private var intercepted: Continuation<Any?>? = null

    fun n(): Continuation<Any?> = intercepted
        ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this).also { intercepted = it }
}

/** A continuation with no context (restricted suspension). */
abstract class i_2(completion: Continuation<Any?>) : a_2(completion) {
    override val context: CoroutineContext get() = EmptyCoroutineContext
}

/** The probe on coroutine creation: none is installed, so a() gives the completion back. */
object g_2 {
    fun <T> a(completion: Continuation<T>): Continuation<T> = completion
}
