/*
 * Creates and holds the RxJava schedulers handed out by this code: a computation scheduler, an IO
 * scheduler and a single-thread scheduler, plus a new-thread scheduler that is only registered
 * with RxJavaPlugins. All are set up once in the static initializer. The public getters pass each
 * stored scheduler through RxJavaPlugins' matching on-scheduler hook, so a handler installed at
 * run time replaces the returned scheduler without changing these fields.
 */
package app.di.providers;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

public final class Providers {
    static final Scheduler computeScheduler;
    static final Scheduler ioScheduler;
    static final Scheduler mainScheduler;

    /**
     * Each scheduler is built only when its holder class is first touched. That happens when the
     * matching supplier's call() runs, not when Providers loads.
     */
    static final class ComputeHolder {
        static final Scheduler scheduler = new ComputationScheduler();
    }

    static final class ComputeSchedulerSupplier implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return ComputeHolder.scheduler;
        }
    }

    static final class IoHolder {
        static final Scheduler scheduler = new IoScheduler();
    }

    static final class IoSchedulerSupplier implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return IoHolder.scheduler;
        }
    }

    static final class MainHolder {
        static final Scheduler scheduler = new SingleScheduler();
    }

    static final class MainSchedulerSupplier implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return MainHolder.scheduler;
        }
    }

    static final class SchedulerHolder {
        static final Scheduler scheduler = new NewThreadScheduler();
    }

    static final class SchedulerHookSupplier implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return SchedulerHolder.scheduler;
        }
    }

    static {
        // RxJavaPlugins' init methods run the supplier's call() right away when no init handler is
        // installed, so in that case each holder class, and its scheduler, is created during this
        // block rather than later.
        RxJavaPlugins.initNewThreadScheduler(new SchedulerHookSupplier());
        mainScheduler = RxJavaPlugins.initSingleScheduler(new MainSchedulerSupplier());
        ioScheduler = RxJavaPlugins.initIoScheduler(new IoSchedulerSupplier());
        // Calling instance() loads TrampolineScheduler's class while Providers is still
        // initializing; the returned value is not kept.
        TrampolineScheduler.instance();
        computeScheduler = RxJavaPlugins.initComputationScheduler(new ComputeSchedulerSupplier());
    }

    public static Scheduler mainScheduler() {
        // Each call checks RxJavaPlugins again: with no onSingle handler installed the stored
        // SingleScheduler comes back, otherwise the handler's result does; the IO and computation
        // getters below work the same way.
        return RxJavaPlugins.onSingleScheduler(mainScheduler);
    }

    public static Scheduler ioScheduler() {
        return RxJavaPlugins.onIoScheduler(ioScheduler);
    }

    public static Scheduler computeScheduler() {
        return RxJavaPlugins.onComputationScheduler(computeScheduler);
    }
}
