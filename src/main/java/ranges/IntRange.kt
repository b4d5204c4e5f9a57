/*
 * A closed int range with step 1 that adds contains and start/endInclusive aliases. Any two empty
 * ranges are equal, and one empty instance, 1..0, is shared.
 */
package ranges

public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    /**
     * Inclusive at both ends: 1..3 contains 1 and 3.
     */
    fun contains(value: Int): Boolean

            = first <= value && value <= last

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean

            = other is IntRange && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last)

    override fun hashCode(): Int

            = if (isEmpty()) -1 else 31 * first + last


    override fun toString(): String = "$first..$last"

    public val start: Int
        get() = first

    public val endInclusive: Int
        get() = last


    companion object {

        private val EMPTY = IntRange(1, 0)


        val empty: IntRange
            get() = EMPTY

    }
}
