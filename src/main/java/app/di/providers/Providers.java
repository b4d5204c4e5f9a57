package app.di.providers;

import reactive.WorkScheduler;

import suppliers.ValueSupplier;

import schedulers.DefaultScheduler;
import schedulers.InlineScheduler;

public final class Providers {
    static final WorkScheduler computeScheduler;
    static final WorkScheduler ioScheduler;
    static final WorkScheduler mainScheduler;

    /**
     * Each scheduler is built only when its holder class is first touched. That happens when the
     * matching supplier's get() runs, not when Providers loads.
     */
    static final class ComputeHolder {
        static final WorkScheduler scheduler = new schedulers.ComputeScheduler();
    }

    /**
     * The supplier hands the hook a deferred source rather than an already built scheduler.
     */
    static final class ComputeSchedulerSupplier implements ValueSupplier<WorkScheduler> {
        @Override
        public WorkScheduler get() {
            return ComputeHolder.scheduler;
        }
    }

    static final class IoHolder {
        static final WorkScheduler scheduler = new schedulers.IoScheduler();
    }

    static final class IoSchedulerSupplier implements ValueSupplier<WorkScheduler> {
        @Override
        public WorkScheduler get() {
            return IoHolder.scheduler;
        }
    }

    static final class MainHolder {
        static final WorkScheduler scheduler = new schedulers.MainScheduler();
    }

    static final class MainSchedulerSupplier implements ValueSupplier<WorkScheduler> {
        @Override
        public WorkScheduler get() {
            return MainHolder.scheduler;
        }
    }

    static final class SchedulerHolder {
        static final WorkScheduler scheduler = new DefaultScheduler();
    }

    static final class SchedulerHookSupplier implements ValueSupplier<WorkScheduler> {
        @Override
        public WorkScheduler get() {
            return SchedulerHolder.scheduler;
        }
    }

    static {
        // The hooks are initialized in a fixed order: default, main, io, then inline, then
        // compute. The fields are final and assigned only from the hook results.
        plugins.SchedulerHooks.initDefaultScheduler(new SchedulerHookSupplier());
        mainScheduler = plugins.SchedulerHooks.initMainScheduler(new MainSchedulerSupplier());
        ioScheduler = plugins.SchedulerHooks.initIoScheduler(new IoSchedulerSupplier());
        // Only the call is made here; its return value is not kept.
        InlineScheduler.instance();
        computeScheduler = plugins.SchedulerHooks.initComputeScheduler(new ComputeSchedulerSupplier());
    }

    /**
     * The stored scheduler goes through the hook on every call rather than being returned
     * directly.
     */
    public static WorkScheduler mainScheduler() {
        return plugins.SchedulerHooks.onMainScheduler(mainScheduler);
    }

    public static WorkScheduler ioScheduler() {
        return plugins.SchedulerHooks.onIoScheduler(ioScheduler);
    }

    public static WorkScheduler computeScheduler() {
        return plugins.SchedulerHooks.onComputeScheduler(computeScheduler);
    }
}
