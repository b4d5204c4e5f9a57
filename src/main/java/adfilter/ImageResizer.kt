/*
 * Manages an upload staging directory under noBackupFilesDir. Creating an instance makes and
 * empties the directory. The class hands out numbered temp files and turns an image in that
 * directory into a square JPEG thumbnail beside it. Only one instance may be built per process,
 * because a static flag checked at construction throws IllegalStateException on a second attempt.
 * Temp file numbering lives in the companion object and is guarded by a shared lock.
 */
package adfilter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.DisplayMetrics
import android.util.TypedValue
import java.io.File
import java.io.FileOutputStream
import sk.fennorix.location.AdUtils

class ImageResizer(private val context: Context) {
    private val imagesDir: String = context.noBackupFilesDir.path + "/images_for_upload"

    init {
        // The flag is never reset, so a second construction in the same process always throws.
        check(!initialized) // Used only once
        initialized = true
    }

    init {
        File(imagesDir).mkdirs()
        // The counter restarts at zero in each process, so leftover tmpImageN files from an
        // earlier run are removed before those names are handed out again.
        clearDirectory()
    }

    fun clearDirectory() {
        // listFiles gives null when the directory is missing or unreadable; then nothing is
        // deleted.
        for (f in File(imagesDir).listFiles() ?: return) {
            f.delete()
        }
    }

    /**
     * Returns path to resized image, or null if the file is not in [imagesDir] or cannot be decoded
     */
    fun resizeImage(inputFilePath: String, displayMetrics: DisplayMetrics, expectedImageSize: Float = 64f): String? {
        // This is a plain prefix check on the path text, so only files inside the staging
        // directory get thumbnails written beside them.
        if (!inputFilePath.startsWith(imagesDir)) return null
        val newFile = thumbnailFile(inputFilePath)
        if (newFile.exists()) newFile.delete()

        // Converts dp to pixels: at density 2.0, the default 64 dp gives a target side of 128 px.
        val resolution = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, expectedImageSize, displayMetrics)

        val original = BitmapFactory.decodeFile(inputFilePath) ?: return null

        val matrix = Matrix()
        val cropped: Bitmap
        // Center-crops to a square of the shorter side. For example, a 3000x4000 portrait gives y
        // = 500 and a 3000 px square, which is scaled by 128/3000 down to 128 px.
        if (original.width < original.height) {
            val y = (original.height - original.width) / 2
            val newSize = original.width
            matrix.postScale(resolution / newSize, resolution / newSize)
            cropped = Bitmap.createBitmap(original, 0, y, newSize, newSize, matrix, false)
        } else {
            val x = (original.width - original.height) / 2
            val newSize = original.height
            matrix.postScale(resolution / newSize, resolution / newSize)
            cropped = Bitmap.createBitmap(original, x, 0, newSize, newSize, matrix, false)
        }

        // The encoded JPEG carries no EXIF data, so the orientation is copied from the source
        // afterwards.
        val fos = FileOutputStream(newFile)
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, fos)
        fos.close()

        val oldFile = File(inputFilePath)
        AdUtils.instance.copyExifOrientation(oldFile, newFile)
        return newFile.absolutePath
    }

    /**
     * Returns a new temporary [File] in [imagesDir].
     * Resulting filenames will be: tmpImage1.[extension], tmpImage2.[extension],...
     */
    fun createTempFile(extension: String): File {
        // The counter is shared across callers, so the lock stops two threads from getting the
        // same number.
        synchronized(lock) {
            return File("${nextTempFilePath()}.$extension")
        }
    }

    /**
     * The pre-increment makes the first name tmpImage1.
     */
    private fun nextTempFilePath() = "$imagesDir/tmpImage${++tempFileCounter}"

    companion object {
        private val lock = Any()
        private var tempFileCounter: Int = 0
        private var initialized: Boolean = false

        /**
         * Thumbnail is derived from original path, with "_t" suffix added
         * @return thumbnail [File], may not exists
         */
        fun thumbnailFile(url: String) = File(url + "_t")
    }
}
