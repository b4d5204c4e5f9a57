/*
 * Checks ImageResizer's upload folder under noBackupFilesDir. A new instance empties the folder,
 * temporary files get increasing numbers, and square thumbnails are written next to pictures from
 * that folder only. The test ends by clearing the folder and resetting the class's one-instance
 * guard through reflection.
 */
package adfilter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageResizerTest {
    @Test
    fun stagesNumberedFilesAndMakesSquareThumbnailsOfThem() {
        val context = RuntimeEnvironment.getApplication()
        val folder = File(context.noBackupFilesDir, "images_for_upload")
        // The leftover file is written before the resizer is constructed, so that the
        // constructor's clearing can be observed.
        File(folder.apply { mkdirs() }, "leftover.jpg").writeText("x")
        val resizer = ImageResizer(context)
        try {
            // A new instance starts with an empty folder.
            assertEquals(0, folder.list()!!.size)
            val first = resizer.createTempFile("jpg")
            // The starting number is read from the first name rather than assumed. The next file
            // takes that number plus one, whatever its extension.
            val number = Regex("tmpImage(\\d+)\\.jpg").matchEntire(first.name)!!.groupValues[1].toInt()
            assertEquals(File(folder, "tmpImage${number + 1}.png"), resizer.createTempFile("png"))

            // Writes a real 300×200 JPEG so the resize has something to decode.
            first.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            val metrics = DisplayMetrics().apply { density = 2f }
            // At density 2 this 300×200 picture becomes a 128 px square.
            val thumbnail = resizer.resizeImage(first.path, metrics)!!
            // The thumbnail is written beside its source, under the source path with "_t"
            // appended.
            assertEquals(first.path + "_t", thumbnail)
            val bitmap = BitmapFactory.decodeFile(thumbnail)
            assertEquals(128 to 128, bitmap.width to bitmap.height)
            // Only files in the upload folder are resized.
            assertNull(resizer.resizeImage(File(context.cacheDir, "x.jpg").path, metrics))
            // A file there that is no picture gives no thumbnail.
            assertNull(resizer.resizeImage(resizer.createTempFile("jpg").apply { writeText("x") }.path, metrics))

            // Clearing removes the source, the thumbnail and the other temporary files alike.
            resizer.clearDirectory()
            assertTrue(folder.list()!!.isEmpty())
        } finally {
            // One instance per process is allowed; let later tests in this JVM build their own.
            ImageResizer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        }
    }
}
