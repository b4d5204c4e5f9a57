package reactive

import io.reactivex.Scheduler

/** An RxJava 2 Scheduler that hands its work to the one it wraps (the schedulers app.di.providers.Providers builds). */
abstract class WorkScheduler(private val delegate: Scheduler) : Scheduler() {
    override fun createWorker(): Worker = delegate.createWorker()
}
