/*
 * Builds, without executing, Graph API POST requests that upload an image to me/staging_resources.
 * stageUri sends file Uris on to stageFile, which opens the file read-only, and wraps content Uris
 * directly. Both put the resource as the single "file" parameter, labelled image/png.
 */
package photos

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object PhotoStaging {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageUri(token: AccessToken?, imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
        val path = imageUri.path
        // A file Uri whose path is null falls through to the content check and, failing that, to
        // the exception.
        return if (Utility.isFileUri(imageUri) && path != null) {
            stageFile(token, File(path), callback)
        } else if (Utility.isContentUri(imageUri)) {
            val resource = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            val parameters = Bundle(1)
            parameters.putParcelable("file", resource)
            GraphRequest(token, "me/staging_resources", parameters, HttpMethod.POST, callback)
        } else {
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageFile(token: AccessToken?, image: File?, callback: GraphRequest.Callback?): GraphRequest {
        // Throws FileNotFoundException if the file cannot be opened; the descriptor is handed to
        // the request and not closed here.
        val fd = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY)
        val resource = GraphRequest.ParcelableResourceWithMimeType(fd, "image/png")
        val parameters = Bundle(1)
        parameters.putParcelable("file", resource)
        return GraphRequest(token, "me/staging_resources", parameters, HttpMethod.POST, callback)
    }
}
