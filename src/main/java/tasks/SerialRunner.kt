/*
 * Puts task execution behind one call, so callers need not know how their tasks are run.
 */
package tasks

/**
 * Runs the detail screen's actions one after another: each enqueued task runs at once on the
 * calling thread, so tasks enqueued from the main thread never overlap.
 */
class SerialRunner {
    fun enqueue(task: () -> Unit) {
        // If a task throws, the exception goes straight to the caller of enqueue.
        task()
    }
}
