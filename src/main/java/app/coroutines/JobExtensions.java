/*
 * Static helpers over Task and ExecutionContext: asDeferred turns a Task into a CompletableTask,
 * and cancelChildren cancels with a given cause. Every method forwards its arguments unchanged to
 * JobExtensionsImpl.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

import coroutines.ExecutionContext;

public final class JobExtensions {

    public static CompletableTask asDeferred(Task receiver) {
        return JobExtensionsImpl.asDeferred(receiver);
    }

    /**
     * mask and handler reach JobExtensionsImpl untouched; their meaning is decided there.
     */
    public static CompletableTask asDeferred$default(Task receiver, int mask, Object handler) {
        return JobExtensionsImpl.asDeferred$default(receiver, mask, handler);
    }

    public static void cancelChildren(
            ExecutionContext receiver,
            CancellationException cause
            ) {
        JobExtensionsImpl.cancelChildren(receiver, cause);
    }

    public static void cancelChildren$default(
            ExecutionContext receiver,
            CancellationException cause,
            int mask,
            Object handler
            ) {
        JobExtensionsImpl.cancelChildren$default(receiver, cause, mask, handler);
    }
}
