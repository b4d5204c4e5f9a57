/*
 * An Int sequence that runs from first toward last in steps of step, with last computed by
 * getProgressionLastElement; emptiness depends on the sign of step.
 */
package ranges

import app.suppress.getProgressionLastElement

/** A progression of Ints (the Kotlin library's IntProgression), the base of IntRange. */
public open class IntProgression internal constructor(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    val first: Int = start

    val last: Int = getProgressionLastElement(start, endInclusive, step)

    /**
     * With a negative step the progression counts down, so it is empty when first is below last.
     */
    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}
