/*
 * Walks a char progression by int codes and stops when it reaches last, so it never steps past the
 * end.
 */
package ranges

internal class CharProgressionIterator(first: Char, last: Char, private val step: Int): CharIterator() {
    private val finalElement = last.toInt()
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    /**
     * For an empty run, next is last with hasNext false, so the first nextChar throws.
     */
    private var next = if (hasNext) first.toInt() else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextChar(): Char {
        val value = next.toChar()
        // For example, with 'a'..'c' and step 1 it returns a, b, c, then throws.
        if (value.toInt() == finalElement) {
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
