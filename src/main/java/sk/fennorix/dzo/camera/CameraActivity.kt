/*
 * Keeps the picture list in the ImagePreviewViewModel's adapter, so it outlives configuration
 * changes; the intent's images are loaded only on a first creation. Results from the picker and
 * the viewer both arrive in onActivityResult, told apart by request code. Picked images are staged
 * into upload files and added with a thumbnail, and the viewer's deletions go to removeIndices.
 * Accepting builds the result from the adapter's current order.
 */
package sk.fennorix.dzo.camera

import adfilter.AdImageReadyForUpload
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R
import photopicker.ImagePreviewViewModel
import sk.fennorix.location.BaseActivity

/**
 * The ad's photos (AdFormFragment, request 207). Starts from the form's images (extra "images",
 * an array of AdImageReadyForUpload: a server image or a local path), adds pictures chosen with the system
 * picker, copied into the upload folder with a thumbnail (ImageResizer), reorders them by
 * dragging, and opens a tapped one full size (ImageViewActivity), where it can be deleted.
 * Returns "images" in their order and "imagesToRemove", the ids of deleted server images.
 */
class CameraActivity : BaseActivity() {
    /**
     * viewModels returns the same instance across configuration changes, so the adapter and its
     * edits survive rotation.
     */
    private val viewModel: ImagePreviewViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs on every creation, including creations that get an existing view model
        // back.
        component.injectImagePreviewViewModel(viewModel)
        setContentView(R.layout.activity_camera)
        // Only a fresh start loads the form's images; after recreation the view model already
        // holds the list as edited.
        if (savedInstanceState == null) {
            // Each element is cast to AdImageReadyForUpload, so a parcelable of any other type
            // throws ClassCastException.
            intent.getParcelableArrayExtra("images")?.let { images ->
                viewModel.adapter.setImages(images.map { it as AdImageReadyForUpload }.toTypedArray())
            }
        }
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        list.layoutManager = GridLayoutManager(this, 3)
        list.adapter = viewModel.adapter
        // Dragging is allowed in all four directions to suit the three-column grid. Swipe
        // directions are 0, so onSwiped is never triggered.
        val drag = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(drag, 0) {
            override fun onMove(rv: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Returning true confirms the move to ItemTouchHelper, so the drag continues from
                // the item's new position.
                viewModel.adapter.moveItem(holder, target)
                return true
            }

            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(list)
        // Tapping a picture calls openImage with its index. The listener is cleared in onDestroy
        // so the view model, which outlives the activity, does not keep it.
        viewModel.onSelectListener = ::openImage
        findViewById<View>(R.id.add_photo_button).setOnClickListener { pickImages() }
        findViewById<View>(R.id.accept_button).setOnClickListener { returnResult() }
        findViewById<View>(R.id.cancel_button).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        viewModel.onSelectListener = null
        super.onDestroy()
    }

    /**
     * With EXTRA_ALLOW_MULTIPLE, several picks come back in clipData; a single pick may come only
     * as data.
     */
    private fun pickImages() {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_IMAGES)
    }

    /**
     * The viewer gets every image URL and the tapped index. Since it may delete, it returns
     * indices_to_delete.
     */
    private fun openImage(index: Int) {
        startActivityForResult(Intent().setClassName(this, "sk.fennorix.location.ImageViewActivity")
            .putExtra("images", viewModel.adapter.getImageUrls())
            .putExtra("index", index)
            .putExtra("can_delete", true), VIEW_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored for both requests.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            PICK_IMAGES -> {
                val clip = data.clipData
                // For example, picking three photos gives clip.itemCount 3 and three URIs; one
                // photo with no clip gives a list of one, and neither gives an empty list.
                val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
                // Images that fail to stage are dropped. When resizeImage returns null, the full
                // image path also serves as the thumbnail.
                uris.mapNotNull(::stageImage).forEach { path ->
                    viewModel.adapter.addImage(path, viewModel.imageStore.resizeImage(path, resources.displayMetrics) ?: path)
                }
            }
            // The viewer's deletions are applied by index through the view model.
            VIEW_IMAGE -> data.getIntArrayExtra("indices_to_delete")?.let { viewModel.removeIndices(it) }
        }
    }

    /**
     * Copies the picked image into a new upload file: JPEG and PNG as they are (the server takes
     * only these two), other formats re-encoded as JPEG. Returns the file's path, or null when
     * the image could not be read.
     */
    private fun stageImage(uri: Uri): String? {
        // An unknown MIME type becomes empty. The file name then decides whether it is PNG, and
        // anything else is copied unchanged under a jpg name.
        val type = contentResolver.getType(uri) ?: ""
        // For example, an empty type with a path ending in .PNG counts as PNG, because the
        // comparison ignores case.
        val png = type == "image/png" || (type.isEmpty() && uri.path.orEmpty().endsWith(".png", true))
        val file = viewModel.imageStore.createTempFile(if (png) "png" else "jpg")
        try {
            contentResolver.openInputStream(uri)?.use { input ->
                if (png || type.isEmpty() || type == "image/jpeg") {
                    file.outputStream().use { input.copyTo(it) }
                } else {
                    // Other formats are decoded and written as JPEG at quality 90. A stream that
                    // cannot be decoded leaves the file empty.
                    BitmapFactory.decodeStream(input)?.let { bitmap ->
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    }
                }
            }
        } catch (e: Exception) {
            // A failed read or write deletes the partial file, so its length reads as 0 below.
            file.delete()
        }
        // Also covers a null input stream or an undecodable image; both leave the file empty, so
        // the method returns null.
        if (file.length() == 0L) {
            file.delete()
            return null
        }
        return file.path
    }

    private fun returnResult() {
        val images = viewModel.adapter.getItems().map { AdImageReadyForUpload(it.ad, it.image?.original) }.toTypedArray()
        // Local pictures the user deleted are not needed any more.
        viewModel.adapter.previewImages.forEach { it.deleteFiles() }
        setResult(RESULT_OK, Intent()
            .putExtra("images", images)
            .putExtra("imagesToRemove", viewModel.removedImageIds.toIntArray()))
        finish()
    }

    companion object {
        /**
         * These request codes are local to this activity and differ from BaseActivity's 200 and
         * 201. super.onActivityResult forwards those two to the location service.
         */
        private const val PICK_IMAGES = 1
        private const val VIEW_IMAGE = 2
    }
}
