package coroutines

// The Kotlin coroutine types app.coroutines names (CoroutineContext, Continuation), in their plainest
// form: nothing calls a member of them.

/** Where a coroutine runs (Kotlin's CoroutineContext). */
interface ExecutionContext

/** What a suspended block resumes with a T (Kotlin's Continuation). */
interface Resumable<in T>
