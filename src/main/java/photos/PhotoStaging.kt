package photos

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.c_2
import com.facebook.internal.l0_2
import p1.k0_2
import p1.p_2
import java.io.File
import java.io.FileNotFoundException

/**
 * Both paths post a single "file" entry to "me/staging_resources" and declare it as image/png
 * whatever the image's real format.
 */
object PhotoStaging {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageUri(token: com.facebook.a_2?, imageUri: Uri, callback: c_2.b_2?): c_2 {
        val path = imageUri.path
        // A null path skips the first branch, so such a Uri is staged only if it passes the second
        // check; otherwise it is rejected.
        return if (l0_2.V(imageUri) && path != null) {
            stageFile(token, File(path), callback)
        } else if (l0_2.S(imageUri)) {
            val resource = c_2.g_2(imageUri, "image/png")
            val parameters = Bundle(1)
            parameters.putParcelable("file", resource)
            c_2(token, "me/staging_resources", parameters, k0_2.POST, callback)
        } else {
            throw p_2("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageFile(token: com.facebook.a_2?, image: File?, callback: c_2.b_2?): c_2 {
        // Opening a missing file throws FileNotFoundException before any request is built.
        val fd = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY)
        val resource = c_2.g_2(fd, "image/png")
        val parameters = Bundle(1)
        parameters.putParcelable("file", resource)
        return c_2(token, "me/staging_resources", parameters, k0_2.POST, callback)
    }
}
