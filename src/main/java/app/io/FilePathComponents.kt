/*
 * Holds a path split into a root and segments, and rebuilds a relative file from a segment range.
 */
package app.io

import java.io.File

data class FilePathComponents(val root: File, val segments: List<File>) {
    val segmentCount: Int get() = segments.size
    fun subPath(startIndex: Int, endIndex: Int): File {
        if (startIndex < 0 || startIndex > endIndex || endIndex  > segmentCount) {
            throw IllegalArgumentException()
        }
        val separator = File.separator
        // endIndex is exclusive: segments a, b, c with subPath(0, 2) give a/b, without the root.
        val joinString = segments.subList(startIndex, endIndex).joinToString(separator)
        return File(joinString)
    }
}
