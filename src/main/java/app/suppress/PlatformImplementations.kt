/*
 * Provides platform hooks found at run time. addSuppressed attaches a suppressed exception through
 * reflection when the running Java has that method, and defaultPlatformRandom creates the random
 * source. Subclasses can override either hook.
 */
package app.suppress

import random.PlatformRandom
import random.RandomCore

internal open class PlatformImplementations {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching addSuppressed method was found, the lookup is null and this does nothing.
        AddSuppressedHolder.method?.invoke(cause, exception)
    }

    open fun defaultPlatformRandom(): RandomCore = PlatformRandom()

    /**
     * A nested object is initialised on first access, so the reflective search runs once and is
     * then reused.
     */
    private object AddSuppressedHolder {
        // This matches only the addSuppressed overload that takes a single Throwable.
        val method = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }
        val getSuppressed = Throwable::class.java.methods.find {
            it.name == "getSuppressed"
        }
    }
}
