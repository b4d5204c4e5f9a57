/*
 * Keeps a failure as a plain value. Any other argument, null included, passes throwOnFailure
 * untouched, so a success needs no wrapper.
 */
package app.coroutines.intrinsics

/**
 * The Kotlin library's Result check (throwOnFailure, internal there) as CoroutineIntrinsics calls it:
 * a failed resume reaches a continuation's invokeSuspend() as a Failure, and throwOnFailure() throws
 * its exception again.
 */
object Results {
    class Failure(val exception: Throwable)

    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }
}
