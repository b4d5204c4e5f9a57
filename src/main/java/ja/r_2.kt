package ja

/**
 * The Kotlin library's Result check (throwOnFailure, internal there) as app.coroutines2 calls it: a
 * failed resume reaches a continuation's l() as a Failure, and b() throws its exception again.
 */
object r_2 {
    class Failure(val exception: Throwable)

    fun b(result: Any?) {
        if (result is Failure) throw result.exception
    }
}
