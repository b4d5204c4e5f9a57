/*
 * Provides the launch entry point together with its $default twin. Nothing catches around the
 * block, so any exception it throws propagates straight to the caller of launch, and the block's
 * return value is dropped.
 */
package app.coroutines;

import core.Empty;
import coroutines.ExecutionContext;
import coroutines.Resumable;
import lambdas.TwoArgFunction;

/**
 * The builder behind CoroutineBuilders (kotlinx.coroutines' launch) in its plainest form: the block
 * runs at once on the calling thread with a continuation that takes no result, and the returned
 * task has finished. The context and start mode carry nothing here.
 */
public final class CoroutineBuildersImpl {
    private CoroutineBuildersImpl() {}

    public static Task launch(Scope receiver, ExecutionContext context, StartMode start,
            TwoArgFunction<? super Scope, ? super Resumable<? super Empty>, ?> block) {
        // The continuation has no members, so the block receives nothing it could resume later.
        block.invoke(receiver, new Resumable<Empty>() {});
        // Each call makes a new task object that holds no link to the block.
        return new Task() {};
    }

    /** No parameter has a default here, so the mask and handler change nothing. */
    @SuppressWarnings("unchecked")
    public static Task launch$default(Scope receiver, ExecutionContext context, StartMode start,
            TwoArgFunction block, int mask, Object handler) {
        return launch(receiver, context, start, block);
    }
}
