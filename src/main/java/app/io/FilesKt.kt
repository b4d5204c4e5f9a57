/*
 * Joins paths: resolve appends a relative file unless it is rooted, and resolveSibling replaces a
 * file's last segment by resolving against its parent.
 */
package app.io

import java.io.File

fun File.resolve(relative: File): File {
        if (relative.isRooted) {
            return relative
        } else {
            val path = this.toString()
            // An empty base, or one already ending in a separator, is joined without adding a
            // second separator.
            if (path.isEmpty() || path.endsWith(File.separatorChar)) {
                return File(path + relative)
            } else {
                return File("$path${File.separatorChar}$relative")
            }
        }
}

fun File.resolveSibling(relative: File): File {
    val components = this.toComponents()
    // With no segments, as for a bare root, the parent becomes "..".
    val parent = if (components.segmentCount == 0) {
        File("..")
    } else {
        components.subPath(0, components.segmentCount - 1)
    }
    return components.root.resolve(parent).resolve(relative)
}

fun File.resolveSiblingPath(relative: String): File = resolveSibling(File(relative))
