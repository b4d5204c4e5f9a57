/*
 * Shows the image URLs from the "images" extra in a swipeable, zoomable gallery, opening at the
 * "index" extra, with a "current/total" counter that follows page changes. When "can_delete" is
 * set, the user can remove the visible image after a confirmation dialog. Each removal updates the
 * shared imageUrls list, the gallery and deletedIndices together. finish() always returns those
 * indices as "indices_to_delete". The recorded indices are positions at the time of each deletion:
 * deleting position 1 twice from [a, b, c] removes b, then c, and returns [1, 1].
 */
package sk.fennorix.location

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import ads.InterstitialAdManager
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager
import com.veinhorn.scrollgalleryview.MediaInfo
import com.veinhorn.scrollgalleryview.ScrollGalleryView
import com.veinhorn.scrollgalleryview.builder.GallerySettings
import com.veinhorn.scrollgalleryview.loader.picasso.PicassoImageLoader
import common.ActivityService
import gratis.zu.verschenken.R
import javax.inject.Inject

/**
 * An Activity to view images in fullscreen. It supports deleting images and showing a visual indicator of
 * the currently visible image.
 */
class ImageViewActivity : BaseActivity(
    allowTransparentNavigation = false
) {
    @Inject
    lateinit var activityService: ActivityService

    @Inject
    lateinit var ad: InterstitialAdManager

    private lateinit var imageUrls: MutableList<String>

    /**
     * Holds positions in order of deletion, each relative to the list as it stood just before that
     * removal, not to the original array.
     */
    private val deletedIndices = mutableListOf<Int>()

    /**
     * Looks the view up again on every access instead of caching it.
     */
    private val deleteButton: ImageButton
        get() = findViewById(R.id.delete)

    private val galleryView: ScrollGalleryView
        get() = findViewById(R.id.scroll_gallery_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)
        application.appComponent.injectImageView(this)

        // The "images" extra is required; the !! throws if the extra is absent.
        val imageUrlsLocal = intent.getStringArrayExtra("images")!!
        imageUrls = imageUrlsLocal.toMutableList()
        val startIndex = intent.getIntExtra("index", 0)

        findViewById<ImageButton>(R.id.back).setOnClickListener { view ->
            onBackButtonClicked(this, view)
        }
        val title = findViewById<TextView>(R.id.image_description_my)
        title.setPageCounterText(this, imageUrlsLocal, startIndex)

        // Empties a gallery that already has a pager before new media is added.
        if (galleryView.viewPager != null) {
            galleryView.clearGallery()
        }
        deleteButton.setOnClickListener { view ->
            onDeleteButtonClicked(this, title, imageUrlsLocal, view)
        }

        // The button stays hidden unless the caller passes "can_delete" as true.
        deleteButton.isVisible = intent.getBooleanExtra("can_delete", false)

        val galleryViewBuilder = ScrollGalleryView.from(findViewById(R.id.scroll_gallery_view))
            .settings(
                GallerySettings.from(supportFragmentManager)
                    .thumbnailSize(100)
                    .enableZoom(true)
                    .build()
            )
            .onPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageSelected(position: Int) {
                    // The total comes from imageUrls, so after deletions it shows the remaining
                    // count.
                    title.setPageCounterText(this@ImageViewActivity, imageUrlsLocal, position)
                }
            })

        for (imageUrl in imageUrlsLocal) {
            // Any URL beginning with "http", https included, loads through Picasso; every other
            // string goes through UrlImageLoader.
            if (imageUrl.startsWith("http")) {
                galleryViewBuilder.add(
                    MediaInfo.mediaLoader(PicassoImageLoader(imageUrl))
                )
            } else {
                galleryViewBuilder.add(
                    MediaInfo.mediaLoader(UrlImageLoader(imageUrl))
                )
            }
        }

        val galleryView = galleryViewBuilder.build()
        galleryView.hideThumbnails()
        galleryView.setCurrentItem(startIndex)

        // A non-null saved state means the activity is being recreated, so the ad shows only on
        // the first creation.
        if (savedInstanceState == null && intent.getBooleanExtra("show_interstitial", false)) {
            ad.show(this)
        }
    }

    /**
     * Reports RESULT_OK even when nothing was deleted, in which case the array is empty.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra("indices_to_delete", deletedIndices.toIntArray())
        setResult(RESULT_OK, intent)

        super.finish()
        // An animation extra that is missing defaults to 0, which means no animation for that
        // transition.
        overridePendingTransition(
            getIntent().getIntExtra("enterAnimationOnFinish", 0),
            getIntent().getIntExtra("exitAnimationOnFinish", 0)
        )
    }

    private fun showDeleteConfirmation(callback: () -> Unit) {
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setMessage(R.string.delete_image_confirmation_message)
            .setPositiveButton(R.string.delete) { di, i ->
                callback()
            }
            .setNeutralButton(R.string.cancel) { di, i ->
                di.cancel()
            }
            .create()
        dialog.show()
        // The dialog's buttons exist only after show(), so recolouring must follow it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.delete_color))
    }

    companion object {
        private fun TextView.setPageCounterText(
            context: ImageViewActivity,
            urls: Array<String>,
            position: Int
        ) {
            // Builds a 1-based label: position 0 with 5 remaining images gives "1/5".
            text = "${position + 1}/${context.imageUrls.size}"
        }

        private fun onBackButtonClicked(context: ImageViewActivity, view: View) {
            context.finish()
        }

        private fun onDeleteButtonClicked(
            context: ImageViewActivity,
            title: TextView,
            urls: Array<String>,
            view: View
        ) {
            // Runs only when the user confirms. With 3 images and the last one showing, index 2 is
            // recorded and removed. The counter then reads the gallery's new current item against
            // a size of 2. Removing the final image closes the activity instead.
            context.showDeleteConfirmation {
                val galleryView = context.galleryView
                val currentIndex = galleryView.getCurrentItem()
                // The index is recorded before removal, while it still points at the image being
                // deleted.
                context.deletedIndices.add(currentIndex)

                context.imageUrls.removeAt(currentIndex)
                context.galleryView.removeMedia(currentIndex)

                if (context.imageUrls.isEmpty()) {
                    context.finish()
                } else {
                    title.setPageCounterText(
                        context,
                        urls,
                        context.galleryView.getCurrentItem()
                    )
                }
            }
        }
    }
}
