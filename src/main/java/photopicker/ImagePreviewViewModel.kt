/*
 * Keeps an ordered list of picture previews for a RecyclerView. Each entry is either a local
 * original and thumbnail path pair or an AdImage whose URLs are resolved through joomlaApi. The
 * Adapter owns the list and calls back into the view model only through Listener, for URL
 * resolution, clicks and removed ad ids. setImages replaces the list, addImage appends and
 * moveItem reorders by holder positions. removeItem sends each removed entry to previewImages or
 * removedImageIds, and getImageUrls returns full-size paths or URLs in the current order.
 */
package photopicker

import adfilter.ImageResizer
import adfilter.AdImageReadyForUpload
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.hilt.Assisted
import androidx.hilt.lifecycle.ViewModelInject
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import app.joomla.JoomlaApi
import app.segments.AdImage
import com.squareup.picasso.Picasso
import gratis.zu.verschenken.R
import java.io.File
import javax.inject.Inject
import sk.fennorix.location.withPlaceholder

class ImagePreviewViewModel @ViewModelInject constructor(@Assisted savedStateHandle: SavedStateHandle): ViewModel() {
    @Inject
    lateinit var imageStore: ImageResizer

    /**
     * resolveUrl reads this when it runs, so binding an ad item or calling getImageUrls before
     * injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var joomlaApi: JoomlaApi

    /**
     * The listener reads joomlaApi and removedImageIds only when called, after construction has
     * finished.
     */
    val adapter = Adapter(object : ImagePreviewViewModel.Listener {

        override fun markRemoved(id: Int) {
            // Called from recordRemoval with the ids of removed ad images.
            removedImageIds.add(id)
        }

        override fun onImageSelected(index: Int) {
            // With no listener set, clicks are ignored.
            onSelectListener?.invoke(index)
        }

        override fun resolveUrl(url: String): String {
            return joomlaApi.getImageUrl(url)
        }
    })

    /**
     * Being a set, an ad id removed twice is kept once.
     */
    val removedImageIds = mutableSetOf<Int>()
    var onSelectListener: ((Int) -> Unit)? = null

    /**
     * Each index is applied to the list as it is after the removals before it, and removeItem
     * skips out-of-range ones.
     */
    fun removeIndices(indicesToRemove: IntArray) {
        indicesToRemove.forEach { adapter.removeItem(it) }
    }


    interface Listener {
        fun onImageSelected(index: Int)
        fun resolveUrl(url: String): String
        fun markRemoved(id: Int)
    }

    class Adapter(private val model: Listener) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        /**
         * Receives local images as they are removed; removed ad images go to markRemoved instead.
         */
        val previewImages = mutableListOf<PreviewImage>()
        private val items = mutableListOf<PreviewItem>()

        /**
         * Equal to getItemCount.
         */
        val imageCount: Int get() = items.size

        fun addImage(imageUrl: String, thumbnailUrl: String) {
            items.add(PreviewItem(PreviewImage(imageUrl, thumbnailUrl), null))
            notifyItemInserted(items.size - 1)
        }

        /**
         * When both are set, the ad URL wins; an entry with neither throws.
         */
        fun getImageUrls(): Array<String> {
            return items.map {
                when {
                    it.ad != null -> model.resolveUrl(it.ad!!.imageUrl)
                    it.image != null -> it.image!!.original
                    else -> throw IllegalStateException("adImage or local image need to be non-null")
                }
            }.toTypedArray()
        }

        fun getItems() = items.toTypedArray()

        fun getListener() = model

        fun moveItem(holder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val from = holder.adapterPosition
            val to = targetViewHolder.adapterPosition

            // For example, moving from 0 to 2 on [A,B,C] gives [B,C] after the remove and [B,C,A]
            // after the insert.
            items.add(to, items.removeAt(from))
            notifyItemMoved(from, to)
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // The ad thumbnail is chosen first; an entry with neither field set fails on image!!.
            when {
                item.ad != null  -> holder.bindImage(model.resolveUrl(item.ad!!.thumbnailUrl))
                else -> holder.bindImage(item.image!!.thumbnail)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Adapter.ViewHolder {
            val layoutInflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // attachToRoot is false because the RecyclerView attaches the row itself.
            val view = layoutInflater
                    .inflate(R.layout.image_preview_item, parent, false)
            val holder = ViewHolder(view)

            // The position is read at click time, so it reflects moves and removals made after
            // binding.
            holder.itemView.setOnClickListener { onItemClick(this, holder, it) }

            return holder
        }

        private fun onItemClick(adapter: Adapter, holder: ViewHolder, other: View) {
            adapter.selectImage(other.context, holder.adapterPosition)
        }

        override fun getItemCount(): Int = items.size

        fun removeItem(index: Int) {
            // Out-of-range indices return without changing anything or notifying.
            if(index !in 0 until items.size) return

            items.removeAt(index).recordRemoval()
            notifyItemRemoved(index)
        }

        inner class PreviewItem(val image: PreviewImage?, val ad: AdImage?) {
            fun recordRemoval() {
                when {
                    // Here a local image wins when both are set, the opposite order to
                    // getImageUrls.
                    image != null -> previewImages.add(image)
                    ad != null -> { model.markRemoved(ad.id) }
                }
            }
        }

        private fun selectImage(context: Context, index: Int) {
            model.onImageSelected(index)
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindImage(image: String) {
                val imView = itemView.findViewById<ImageView>(R.id.image)
                val url = Uri.parse(image)
                // http and https URLs load through Picasso with a placeholder. Bare file paths
                // parse with no scheme and go to setImageURI.
                if(url?.scheme?.startsWith("http") == true) {
                    Picasso.get().load(url).withPlaceholder(imView.context).into(imView)
                } else {
                    imView.setImageURI(url)
                }
            }
        }

        fun setImages(images: Array<AdImageReadyForUpload>) {
            // previewImages and removedImageIds are left as they are, so earlier removals stay
            // recorded.
            items.clear()

            items.addAll(images.map {
                when {
                    it.text != null -> {
                        val text = it.text!!
                        // Falls back to the original path as the thumbnail when no resized file
                        // exists.
                        val toFile = ImageResizer.thumbnailFile(text)
                        PreviewItem(PreviewImage(text, if(toFile.exists()) toFile.absolutePath else text), null)
                    }
                    else -> PreviewItem(null, it.data)
                }
            })

            // The whole list changed, so per-item notifications would not fit.
            notifyDataSetChanged()
        }

        class PreviewImage(val original: String, val thumbnail: String) {
            /**
             * File.delete returns false instead of throwing, so a missing file, or a thumbnail
             * equal to the original, is harmless.
             */
            fun deleteFiles() {
                File(original).delete()
                File(thumbnail).delete()
            }
        }
    }

}
