/*
 * Top-level int and long helpers for clamping, downward and half-open range building, picking a
 * random element and min/max over Math.
 */
package ranges

import random.RandomCore
import random.nextInt

fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
    // For example, coerceIn(15, 0, 10) returns 10 and coerceIn(-2, 0, 10) returns 0.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (value < minimumValue) return minimumValue
    if (value > maximumValue) return maximumValue
    return value
}

/**
 * Steps by -1 from this down to `to`.
 */
infix fun Int.downTo(to: Int): IntProgression
        = IntProgression.fromClosedRange(this, to, -1)

fun IntRange.random(random: RandomCore): Int {
    try {
        return random.nextInt(this)
    } catch (e: IllegalArgumentException) {
        // Any IllegalArgumentException from nextInt is rethrown as NoSuchElementException with the
        // same message.
        throw NoSuchElementException(e.message)
    }
}


infix fun Int.until(to: Int): IntRange {
    // Int.MIN_VALUE - 1 would wrap to Int.MAX_VALUE, so that case returns the empty range instead.
    // For example, 0 until 3 is 0..2 and 5 until 5 is the empty range 5..4.
    if (to <= Int.MIN_VALUE) return IntRange.empty
    return IntRange(this, (to - 1).toInt())
}

fun minOf(a: Int, b: Int): Int = Math.min(a, b)

fun maxOf(a: Int, b: Int): Int {
    return Math.max(a, b)

}

fun maxOf(a: Long, b: Long): Long {
    return Math.max(a, b)

}

fun minOf(a: Long, b: Long): Long {
    return Math.min(a, b)

}
