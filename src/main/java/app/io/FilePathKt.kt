/*
 * Measures the root prefix of a path string and splits a file's path into that root and its
 * separator-delimited segments; isRooted and toComponents both depend on getRootLength.
 */
package app.io

import java.io.File

private fun String.getRootLength(): Int {
    var index = indexOf(File.separatorChar)
    if (index == 0) {
        // A leading double separator is read as a host-and-share root: with '/' as separator,
        // "//host/share/x" gives 13, covering "//host/share/".
        if (length > 1 && this[1] == File.separatorChar) {
            index = indexOf(File.separatorChar, 2)
            if (index >= 0) {
                index = indexOf(File.separatorChar, index + 1)
                if (index >= 0) {
                    return index + 1
                }
                return length
            }
        }
        return 1
    }

    // A separator right after a colon marks a drive root, so "C:\x" with '\' as separator gives 3.
    if (index > 0 && this[index - 1] == ':') {
        return index + 1
    }

    // A bare drive such as "C:" with no separator is all root.
    if (index == -1 && endsWith(':')) {
        return length
    }

    return 0
}

val File.isRooted: Boolean get() = this.path.getRootLength() > 0

fun File.toComponents(): FilePathComponents {
    val path = this.path
    val rootLength = path.getRootLength()
    val root = path.substring(0, rootLength)
    val subPath = path.substring(rootLength)
    val segments = if(subPath.isEmpty()) {
        emptyList()
    } else {
        val delimiters = File.separatorChar
        // split keeps empty pieces, so doubled or trailing separators yield empty segments.
        subPath.split(delimiters).map { File(it) }
    }

    return FilePathComponents(File(root), segments)
}
