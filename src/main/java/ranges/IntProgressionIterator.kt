/*
 * Walks an int progression and stops exactly at last, so next never overflows past the end.
 */
package ranges

internal class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val finalElement = last
    /**
     * For example, first 5, last 3 and step 1 gives hasNext false, and the first nextInt throws
     * NoSuchElementException.
     */
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        if (value == finalElement) {
            if (!hasNext)
                throw NoSuchElementException()
            hasNext = false
        }
        else {
            next += step
        }
        return value
    }
}
