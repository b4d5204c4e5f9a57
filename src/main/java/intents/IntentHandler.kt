/*
 * Lets launch-intent handling be split into small handlers, built from lambdas with of and tried
 * in order. dispatch stops at the first handler that returns true, and returns false for an empty
 * array.
 */
package intents

import android.content.Intent

/**
 * Handles one kind of launch intent; returns false when the intent is not its kind.
 */
fun interface IntentHandler {
    fun handle(intent: Intent): Boolean

    companion object {
        fun of(handler: (Intent) -> Boolean) = IntentHandler(handler)

        /** Hands the intent to each handler in turn until one takes it. */
        fun dispatch(handlers: Array<IntentHandler>, intent: Intent) = handlers.any { it.handle(intent) }
    }
}
