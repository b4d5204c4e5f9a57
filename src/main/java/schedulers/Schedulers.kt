package schedulers

import io.reactivex.internal.schedulers.ComputationScheduler
import io.reactivex.internal.schedulers.NewThreadScheduler
import io.reactivex.internal.schedulers.SingleScheduler
import io.reactivex.internal.schedulers.TrampolineScheduler
import reactive.WorkScheduler
import io.reactivex.internal.schedulers.IoScheduler as RxIoScheduler

// The schedulers app.di.providers.Providers builds: RxJava 2's own, as its Schedulers builds them.

class ComputeScheduler : WorkScheduler(ComputationScheduler())

class IoScheduler : WorkScheduler(RxIoScheduler())

/** One shared thread. */
class MainScheduler : WorkScheduler(SingleScheduler())

/** A new thread for each worker. */
class DefaultScheduler : WorkScheduler(NewThreadScheduler())

/** Runs work on the calling thread, queued after the work already running there. */
class InlineScheduler private constructor() : WorkScheduler(TrampolineScheduler.instance()) {
    companion object {
        private val INSTANCE = InlineScheduler()

        @JvmStatic
        fun instance(): InlineScheduler = INSTANCE
    }
}
