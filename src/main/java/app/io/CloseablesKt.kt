/*
 * Closes a nullable resource, attaching any close failure to the pending cause as a suppressed
 * exception.
 */
package app.io

import java.io.Closeable

@PublishedApi
internal fun Closeable?.closeFinally(cause: Throwable?) = when {
    this == null -> {
    }
    cause == null -> close()
    else ->
        try {
            close()
        } catch(closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
}
