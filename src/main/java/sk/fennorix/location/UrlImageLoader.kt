/*
 * Gallery media loader that decodes an image from a local file path, using url for both decodeFile
 * and ExifInterface. It rotates the bitmap upright by its EXIF orientation on an io worker and
 * shows it in the ImageView on the main thread. loadThumbnail draws nothing and only reports
 * success. loadMedia wraps scheduleDecode in a Single whose result hops to the main thread before
 * the callback.
 */
package sk.fennorix.location

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.veinhorn.scrollgalleryview.loader.MediaLoader
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

internal class UrlImageLoader(private val url: String): MediaLoader {
    /**
     * Holds the latest loadMedia subscription; each call overwrites it.
     */
    private var loadDisposable: Disposable? = null

    override fun loadThumbnail(context: Context?, view: ImageView?, callback: MediaLoader.SuccessCallback?) {
        callback?.onSuccess()
    }

    /**
     * The decode is scheduled directly on an io worker rather than through subscribeOn, so the
     * Single emits from that worker.
     */
    private fun scheduleDecode(emitter: SingleEmitter<Bitmap>) { Schedulers.io().scheduleDirect { decodeRotated(emitter) } }

    /**
     * Any failure is passed to emitter.onError, including the NullPointerException on width when
     * decodeFile returns null.
     */
    private fun decodeRotated(emitter: SingleEmitter<Bitmap>) {
        val rotated = try {
            var bitmap = BitmapFactory.decodeFile(url)

            val exifInterface = ExifInterface(url)
            // A missing tag gives the default 1, which maps to angle 0.
            val orientation = exifInterface.getAttributeInt("Orientation", 1)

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
            // Example: with angle 90, a 400x300 bitmap comes back 300x400; filter true smooths the
            // rotated pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
            bitmap
        } catch (e: Throwable) {
            emitter.onError(e)
            return
        }
        emitter.onSuccess(rotated)
    }

    override fun loadMedia(context: Context?, view: ImageView?, callback: MediaLoader.SuccessCallback?) {
        loadDisposable = Single.create<Bitmap>(::scheduleDecode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { bitmap ->
                    view?.setImageBitmap(bitmap)
                    // The callback fires only after the bitmap is set on the view.
                    callback?.onSuccess()
                }
    }
}
