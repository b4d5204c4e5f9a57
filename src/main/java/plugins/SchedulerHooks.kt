@file:JvmName("SchedulerHooks")

package plugins

import reactive.WorkScheduler
import suppliers.ValueSupplier

// RxJavaPlugins' scheduler hooks as app.di.providers.Providers calls them, in their plainest form: no
// hook is installed, so each init builds the scheduler its supplier gives and each on... hands back
// the scheduler it gets.

fun initDefaultScheduler(supplier: ValueSupplier<WorkScheduler>): WorkScheduler = supplier.get()

fun initMainScheduler(supplier: ValueSupplier<WorkScheduler>): WorkScheduler = supplier.get()

fun initIoScheduler(supplier: ValueSupplier<WorkScheduler>): WorkScheduler = supplier.get()

fun initComputeScheduler(supplier: ValueSupplier<WorkScheduler>): WorkScheduler = supplier.get()

fun onMainScheduler(scheduler: WorkScheduler): WorkScheduler = scheduler

fun onIoScheduler(scheduler: WorkScheduler): WorkScheduler = scheduler

fun onComputeScheduler(scheduler: WorkScheduler): WorkScheduler = scheduler
