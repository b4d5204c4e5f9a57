/*
 * Random helpers for RandomCore: drawing an Int from an inclusive IntRange through a bounded call,
 * checking bounds, taking upper bits, and keeping one java.util.Random per thread.
 */
package random

import ranges.IntRange
import java.util.Random

// The Kotlin library's random helpers (internal there) under the names RandomCore and its
// subclasses call.

/** The upper bitCount bits of value, or 0 for a bitCount of 0. */
internal fun takeUpperBits(value: Int, bitCount: Int): Int =
    value.ushr(32 - bitCount) and (-bitCount).shr(31)

internal fun checkRangeBounds(from: Int, until: Int) =
    require(until > from) { "Random range is empty: [$from, $until)." }

fun RandomCore.nextInt(range: IntRange): Int = when {
    range.isEmpty() -> throw IllegalArgumentException("Cannot get random in empty range: $range")
    // An inclusive last becomes the bound last + 1, which cannot overflow here.
    range.last < Int.MAX_VALUE -> nextInt(range.first, range.last + 1)
    // When last is Int.MAX_VALUE, the range is shifted down by one and back up; for example,
    // 5..MAX_VALUE draws from 4 to MAX_VALUE and adds 1.
    range.first > Int.MIN_VALUE -> nextInt(range.first - 1, range.last) + 1
    else -> nextInt()
}

/** One java.util.Random per thread. */
internal class RandomStorage : ThreadLocal<Random>() {
    override fun initialValue() = Random()
}
