package sk.fennorix.location

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.widget.ImageView
import imageloader.ImageLoader

/**
 * url is used as a local file path, both for decoding and for reading EXIF.
 */
internal class UrlImageLoader(private val url: String): ImageLoader {
    private var loadDisposable: k9.c_2? = null

    override fun loadPreview(context: Context?, view: ImageView?, callback: ImageLoader.ImageLoaderCallback?) {
        // Reports success without loading any preview.
        callback?.onSuccess()
    }

    private fun scheduleDecode(emitter: j9.v_2<Bitmap>) { fa.a_2.b().c { decodeRotated(emitter) } }

    /**
     * Any failure is passed to emitter.b, including the NullPointerException on width when
     * decodeFile returns null.
     */
    private fun decodeRotated(emitter: j9.v_2<Bitmap>) {
        val rotated = try {
            var bitmap = BitmapFactory.decodeFile(url)

            val exifInterface = g0.a_2(url)
            // Defaults to 1 when the tag is missing, which maps to an angle of 0.
            val orientation = exifInterface.f("Orientation", 1)

            // EXIF orientation codes 6, 3 and 8 stand for a rotation by 90, 180 and 270 degrees
            val angle = when(orientation) {
                6 -> 90
                3 -> 180
                8 -> 270
                else -> 0
            }

            val w = bitmap.width
            val h = bitmap.height
            val matrix = Matrix()
            matrix.setRotate(angle.toFloat())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
            bitmap
        } catch (e: Throwable) {
            emitter.b(e)
            return
        }
        emitter.a(rotated)
    }

    override fun loadImage(context: Context?, view: ImageView?, callback: ImageLoader.ImageLoaderCallback?) {
        // Each call overwrites loadDisposable.
        loadDisposable = j9.u_2.g<Bitmap>(::scheduleDecode)
                .y(i9.b_2.c())
                .G { bitmap ->
                    view?.setImageBitmap(bitmap)
                    callback?.onSuccess()
                }
    }
}
