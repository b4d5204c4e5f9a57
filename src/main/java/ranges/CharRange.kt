/*
 * A closed char range with step 1. All empty ranges are equal to each other and hash to -1, so
 * equals and hashCode stay consistent.
 */
package ranges

public class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive, 1) {
    /** Checks whether the range is empty. */
    public fun isEmpty(): Boolean = first > last

    public override fun equals(other: Any?): Boolean = other is CharRange && (isEmpty() && other.isEmpty() || first == other.first && last == other.last)

    public override fun hashCode(): Int = if (isEmpty()) -1 else (31 * first.toInt() + last.toInt())

    public override fun toString(): String = "$first..$last"

    companion object {
        /**
         * 1..0 has first greater than last, so it is empty.
         */
        private val EMPTY: CharRange = CharRange(1.toChar(), 0.toChar())
    }
}
