/*
 * A stepped run of chars from first toward last, checked when it is constructed. last is snapped
 * to the run via getProgressionLastElement on int codes, and iteration is handed to
 * CharProgressionIterator.
 */
package ranges

import app.suppress.getProgressionLastElement

/**
 * A progression of values of type `Char`.
 */
public open class CharProgression(start: Char, endInclusive: Char, private val step: Int) : Iterable<Char> {
    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    public val first: Char = start

    public val last: Char = getProgressionLastElement(start.toInt(), endInclusive.toInt(), step).toChar()

    public override fun iterator(): CharIterator = CharProgressionIterator(first, last, step)

    companion object
}
