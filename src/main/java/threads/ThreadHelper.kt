/*
 * Creates a Thread that runs the given block, applies only the settings actually passed, and
 * starts it by default.
 */
package threads

/**
 * Helper function to create a new thread
 */
inline fun newThread(
    start: Boolean = true,
    daemon: Boolean = false,
    classLoader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    crossinline block: () -> Unit
): Thread {
    val thread = object : Thread() {
        override fun run() {
            block()
        }
    }
    if (daemon) thread.isDaemon = true
    // The default of -1 keeps the thread's inherited priority, because only positive values are
    // applied.
    if (priority > 0) thread.priority = priority
    if (name != null) thread.name = name
    if (classLoader != null) thread.contextClassLoader = classLoader
    if (start) thread.start()
    return thread
}
