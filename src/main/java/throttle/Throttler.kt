/*
 * Keeps the time of the last run in memory and compares each call's time against it.
 */
package throttle

/**
 * Runs a block at most once per period (in ms); reset lets the next call run at once.
 */
class Throttler(private val periodMs: Long) {
    private var lastRun: Long? = null

    fun reset() {
        lastRun = null
    }

    fun runThrottled(block: () -> Unit) {
        val now = System.currentTimeMillis()
        val last = lastRun
        // Example: with a period of 500 and a last run at 1000, a call at 1400 is dropped and
        // leaves lastRun unchanged, while a call at 1500 runs.
        if (last != null && now - last < periodMs) return
        // The time is stored before the block runs, so a block that throws still starts a new
        // period.
        lastRun = now
        block()
    }
}
