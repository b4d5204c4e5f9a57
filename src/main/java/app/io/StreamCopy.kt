package app.io

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies all bytes from the [InputStream] to an [OutputStream] and returns the number of bytes
 * copied.
 */
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    // Only a negative read count ends the loop; a zero count writes nothing and reads again.
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}
