package app.coroutines

// The kotlinx.coroutines types that CoroutineBuilders, JobExtensions and ServiceLoaders name, in their
// plainest form: nothing calls a member of them.

/** A coroutine scope (kotlinx.coroutines' CoroutineScope). */
interface Scope

/** A launched block (kotlinx.coroutines' Job). */
interface Task

/** A task whose outcome can be awaited (kotlinx.coroutines' CompletableDeferred). */
interface CompletableTask : Task

/** How a block starts (kotlinx.coroutines' CoroutineStart). */
enum class StartMode { DEFAULT }

/** An implementation ServiceLoaders lists (kotlinx.coroutines' MainDispatcherFactory). */
interface Service
