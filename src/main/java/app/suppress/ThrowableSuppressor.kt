package app.suppress

import ka.i_2
import random.b_2
import random.c_2

internal open class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching addSuppressed method was found, the lookup is null and this does nothing.
        AddSuppressedHolder.method?.invoke(cause, exception)
    }

    open fun createStrategy(): c_2 = b_2()

    /**
     * A nested object is initialised on first access, so the reflective search runs once and is
     * then reused.
     */
    private object AddSuppressedHolder {
        val method = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && i_2.y(it.parameterTypes) == Throwable::class.java
        }
        val getSuppressed = Throwable::class.java.methods.find {
            it.name == "getSuppressed"
        }
    }
}
