/*
 * Static entry points for starting a Task in a Scope with a given ExecutionContext and StartMode.
 * Both methods forward every argument unchanged to CoroutineBuildersImpl and return its Task.
 */
package app.coroutines;

import core.Empty;

import coroutines.ExecutionContext;
import coroutines.Resumable;

import lambdas.TwoArgFunction;

public final class CoroutineBuilders {

    public static Task launch(
            Scope receiver,
            ExecutionContext context,
            StartMode start,
            TwoArgFunction<? super Scope, ? super Resumable<? super Empty>, ?> block
    ) {
        return CoroutineBuildersImpl.launch(receiver, context, start, block);
    }

    /**
     * mask and handler are passed through as given; this class does not interpret them.
     */
    public static Task launch$default(
            Scope receiver,
            ExecutionContext context,
            StartMode start,
            TwoArgFunction block,
            int mask,
            Object handler
    ) {
        return CoroutineBuildersImpl.launch$default(receiver, context, start, block, mask, handler);
    }
}
