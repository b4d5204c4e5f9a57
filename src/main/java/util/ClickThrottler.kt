/*
 * Holds the time the last accepted block finished and drops calls until intervalMs has passed
 * since then.
 */
package util

/**
 * Drops a click that comes within intervalMs of the last one let through. The time is taken after
 * the block has run, so a throttled call nested in another still runs.
 */
class ClickThrottler(private val intervalMs: Long = 1000L) {
    private var lastRun: Long? = null

    fun throttle(block: () -> Unit) {
        val last = lastRun
        if (last != null && System.currentTimeMillis() - last < intervalMs) return
        block()
        // A block that throws never reaches this line, so the next click is not held back.
        // Example: with the default 1000, a block ending at 1300 blocks further clicks until 2300.
        lastRun = System.currentTimeMillis()
    }
}
