/*
 * Supplies asDeferred and cancelChildren together with $default twins, which only forward their
 * arguments and ignore the mask and handler. asDeferred returns a new object with no link to the
 * task passed in.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

import coroutines.ExecutionContext;

/**
 * kotlinx.coroutines' job helpers behind JobExtensions in their plainest form: a launched task has
 * already finished (see CoroutineBuildersImpl) and a context holds no tasks, so a task's deferred is
 * complete at once and there are no children to cancel.
 */
public final class JobExtensionsImpl {
    private JobExtensionsImpl() {}

    public static CompletableTask asDeferred(Task receiver) {
        return new CompletableTask() {};
    }

    /** No parameter has a default here, so the mask and handler change nothing. */
    public static CompletableTask asDeferred$default(Task receiver, int mask, Object handler) {
        return asDeferred(receiver);
    }

    /**
     * This returns without doing anything, so any receiver or cause is accepted, null included.
     */
    public static void cancelChildren(ExecutionContext receiver, CancellationException cause) {
    }

    public static void cancelChildren$default(ExecutionContext receiver, CancellationException cause, int mask, Object handler) {
        cancelChildren(receiver, cause);
    }
}
