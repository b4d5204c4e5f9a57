package app.io

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

/**
 * Copies all characters from the [Reader] to a [Writer] and returns the number of characters
 * copied.
 */
fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = CharArray(bufferSize)
    var bytes = read(buffer)
    // This counts characters, not bytes; only a negative read ends the loop.
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}

/**
 * Reads this reader content as a String.
 */
fun Reader.readText(): String {
    val buffer = StringWriter()
    // Uses the default buffer size, and the whole content is held in memory.
    copyTo(buffer)
    return buffer.toString()
}
