/*
 * Shows one feed item in a large row. bindStream subscribes to a single item, and bind fills in
 * the title, city, time, contact markers, reserved label, distance and image, then wires up the
 * favourite and share buttons. The bound FeedItem is the shared state. Seen, favourite and
 * distance updates read or change it and do nothing before it arrives. release clears it and
 * disposes both subscriptions, so the holder accepts a new stream. Row clicks, favourite toggles
 * and shares all go to the FeedListener reached through Services.
 */
package ads.feed

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.segments.images.Size
import app.ui.ToastManager
import com.squareup.picasso.Picasso
import feed.FeedView.FeedListener
import feed.FeedItem
import feed.ImageTransformer
import feed.RelativeTimeFormatter
import geo.GeoPoint
import location.LocationService
import gratis.zu.verschenken.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import sk.fennorix.location.AdUtils
import sk.fennorix.location.AdUtils.setTextWithIcon
import sk.fennorix.location.withPlaceholder
import java.lang.ref.WeakReference
import java.util.Date

class LargeFeedItemViewHolder(parent: ViewGroup,
                              private val services: Services,
                              properties: Properties) : ContentViewHolder(BaseViewHolder.inflateLayout(parent, LAYOUT_ID)) {
    /**
     * callbacks is a weak reference, so every click, favourite and share path checks it and
     * silently does nothing once the listener has been collected.
     */
    data class Services(
            val timeElapsedService: RelativeTimeFormatter,
            val realImageUrlProvider: ImageTransformer,
            val callbacks: WeakReference<FeedListener>,
            val locationService: LocationService
    )

    interface Properties {
        val isDistanceVisible: Boolean
        val location: GeoPoint?
    }

    private val title: TextView
    private val time: TextView
    private val city: TextView
    private val distanceTextView: TextView
    private val thumbnail: ImageView
    private val reserved: TextView
    private val favouriteButton: ImageView
    private val shareButton: ImageView
    private val contactedByMessage: ImageView
    private val contactedByPhone: ImageView
    /**
     * Held weakly. If it is collected, distance is treated as hidden: distanceIcon picks the
     * street view icon and bind measures from the location service.
     */
    private val propertiesRef: WeakReference<Properties> = WeakReference(properties)
    private val toaster = ToastManager()

    private var item: FeedItem? = null
    /**
     * Image URL from the previous bind, compared in bind so that rebinding the same picture does
     * not start another load.
     */
    private var imageUrl: String? = null
    private var itemSubscription: Disposable? = null
    private var favouriteSubscription: Disposable? = null
    /**
     * The last location passed to updateDistance, kept even before an item is bound, so that
     * setSeen can redraw the distance from it.
     */
    private var location: GeoPoint? = null

    init {
        this.title = itemView.findViewById(R.id.title)
        this.time = itemView.findViewById(R.id.card_time)
        this.city = itemView.findViewById(R.id.card_city)
        this.distanceTextView = itemView.findViewById(R.id.card_distance)
        this.thumbnail = itemView.findViewById(R.id.thumbnail)
        this.reserved = itemView.findViewById(R.id.reserved)
        this.favouriteButton = itemView.findViewById(R.id.button_heart)
        this.shareButton = itemView.findViewById(R.id.button_share)
        this.contactedByMessage = itemView.findViewById(R.id.contacted_by_message)
        this.contactedByPhone = itemView.findViewById(R.id.contacted_by_phone)

        this.title.text = ""

        itemView.setOnClickListener(object : View.OnClickListener {
            private val DEBOUNCE_TIME = 2000L

            private var lastClickTime: Long = 0

            override fun onClick(v: View) {
                if (!hasItem()) return

                // Ignore repeated clicks within the debounce interval
                val now = Date().time
                // The window is measured from the last accepted click, since ignored clicks do not
                // move lastClickTime. With accepted at 1000 ms, a click at 2500 (difference 1500)
                // is dropped and one at 3100 (difference 2100) passes.
                if (now - lastClickTime > DEBOUNCE_TIME) {
                    lastClickTime = now

                    val id = item!!.id
                    val callbacks = services.callbacks.get()

                    callbacks?.onItemClicked(id)
                }
            }
        })
    }

    override fun isSeen() = item?.seen ?: false

    override fun isFavourite() = item?.favourite ?: false

    /**
     * -1 means no item is bound.
     */
    override val itemKey: Int
        get() = item?.id ?: -1

    override fun hasItem() = item != null

    /**
     * Once an item is bound, later streams are ignored until release clears it. Otherwise any
     * pending subscription is disposed first, so only the newest stream can bind.
     */
    override fun bindStream(item: Single<FeedItem>) {
        if (this.item != null) return

        itemSubscription?.dispose()
        // Errors are only logged. The holder stays without an item and hasItem stays false.
        itemSubscription = item.subscribe(Consumer { bind(it) }, { Log.e("AdPureType2ViewHolder", "Unable to load ad for the viewholder", it) })
    }

    /**
     * Disposing favouriteSubscription stops a pending toggle from showing its toast after the
     * holder has been released.
     */
    override fun release() {
        item = null
        location = null

        itemSubscription?.dispose()
        favouriteSubscription?.dispose()
    }

    /**
     * Changes the shared FeedItem in place, then redraws the heart. It does nothing before bind.
     */
    override fun setFavourite(isFavourite: Boolean) {
        val item = this.item ?: return
        item.favourite = isFavourite
        updateFavouriteIcon()
    }

    override fun setSeen(isSeen: Boolean) {
        val item = this.item ?: return
        item.seen = isSeen
        // Read after seen is set, so the city icon and distance use the new colour.
        val color = titleColor
        val ph = VectorDrawableCompat.create(itemView.context.resources, R.drawable.ic_map_marker, null)!!
        title.setTextColor(ContextCompat.getColor(itemView.context, if (item.seen) R.color.rowTitle_seen else R.color.rowTitle))
        city.setTextWithIcon(item.city!!, ph, color)
        updateDistance(this.location)
    }

    /**
     * With a null location, the distance comes from the location service. With a given point, it
     * is computed from that point by calcDistanceKm.
     */
    override fun updateDistance(location: GeoPoint?) {
        this.location = location

        val item = this.item ?: return

        val latitude = item.lat
        val longitude = item.lng

        // Items without coordinates show no distance at all.
        if (latitude == null || longitude == null) {
            distanceTextView.text = ""
            return
        }

        val d = if (location == null) {
            services.locationService.distanceTo(GeoPoint(item.lat!!, item.lng!!))
        } else AdUtils.calcDistanceKm(
                location.latitude, location.longitude,
                item.lat!!, item.lng!!)

        // When no distance is available, the text from the previous draw is left unchanged.
        if (d != null) {
            // Shown in whole units, with rounding. For example, 0.4 gives "<1km" and 12.6 gives
            // "13km".
            val ds = if (d < 1.0) "<1km" else String.format("%1.0fkm", d)
            val dp = ResourcesCompat.getDrawable(itemView.context.resources, distanceIcon, null)!!
            distanceTextView.setTextWithIcon(ds, dp, titleColor)
        }
    }

    private val distanceIcon: Int
        get() {
            val prop = propertiesRef.get()
            return if (prop != null && prop.isDistanceVisible) R.drawable.ic_dot_circle
            else R.drawable.ic_street_view
        }

    /**
     * Needs a bound item, because item!! throws otherwise. Only read it after bind has set item.
     */
    val titleColor: Int
        get() = ContextCompat.getColor(itemView.context, if (item!!.seen) R.color.rowTitle_seen else R.color.rowTitle)

    /**
     * A null URL passes through unchanged and leads to the fallback image in bind.
     */
    private fun resolveImageUrl(url: String?) = url?.let { services.realImageUrlProvider.transform(it) }

    private fun bind(item: FeedItem) {
        this.item = item

        val c = itemView.context
        val ph_city = VectorDrawableCompat.create(c.resources, R.drawable.ic_map_marker, null)!!
        city.setTextWithIcon(item.city!!, ph_city, titleColor)
        time.text = services.timeElapsedService.formatTimeAgo(item.dateAdded)
        contactedByMessage.visibility = if (item.contactedbyPhone == false) View.VISIBLE else View.GONE
        contactedByPhone.visibility = if (item.contactedbyPhone == true) View.VISIBLE else View.GONE

        val prop = propertiesRef.get()
        val location = prop?.location

        // If distance is hidden or the properties are gone, the distance is measured by the
        // location service. If it is visible with a known location, it is measured from that
        // point. If it is visible without a location, it is not updated here.
        if (prop == null || !prop.isDistanceVisible) {
            updateDistance(null)
        } else if (location != null) {
            updateDistance(location)
        }

        title.text = item.title ?: ""
        title.setTextColor(ContextCompat.getColor(itemView.context, if (item.seen) R.color.rowTitle_seen else R.color.rowTitle))
        if (item.reserved) {
            reserved.text = itemView.context.getString(R.string.reserved_text)
            reserved.visibility = View.VISIBLE
        } else {
            reserved.visibility = View.GONE
        }

        // The thumbnail level uses the small image, and both medium and normal use the medium
        // image.
        val url_unscaled = when(Size.currentLevel()) {
            Size.Level.thumbnail -> item.imageThumbnail
            Size.Level.medium, Size.Level.normal -> item.imageMedium
        }
        val url = url_unscaled?.let { resolveImageUrl(it) }
        if (url == null) {
            thumbnail.setImageResource(R.drawable.feed_item_no_image_fallback)
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        } else {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP)

            // A URL equal to the previous bind's skips the Picasso load, so the picture already in
            // the view stays.
            if (url != this.imageUrl) {
                withPlaceholder(
                        Picasso.get().load(url), thumbnail.context
                ).into(thumbnail)
            }
        }
        // Stored even when null, so a later bind that has a URL always triggers a load.
        imageUrl = url

        updateFavouriteIcon()


        favouriteButton.setOnClickListener {
            // Only the latest click's result is applied, because an earlier pending request is
            // dropped here.
            favouriteSubscription?.dispose()

            // The item and icon change only after the request succeeds. A null request from markFavourite
            // changes nothing and shows no toast.
            val newFavouriteState = !isFavourite()
            services.callbacks.get()?.let(fun(com): Unit {
                val subscription = com.markFavourite(item.id, newFavouriteState)
                val S = subscription ?: return
                // The success action touches views and shows a toast, so its result is delivered
                // on the main thread. Errors are ignored and leave the state unchanged.
                favouriteSubscription = S.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                Action {
                                    setFavourite(newFavouriteState)
                                    with(if (newFavouriteState) R.string.toast_added_to_favourites else R.string.toast_removed_from_favourites) {
                                        toaster.showToast(itemView.context, this, Toast.LENGTH_SHORT)
                                    }
                                },
                                { }
                        )
            })
        }

        shareButton.setOnClickListener {
            val linkUrl = item.linkUrl
            val feedTitle = item.title
            val callbacks = services.callbacks.get()

            callbacks?.onShareClicked(feedTitle!!, linkUrl!!)
        }

        // The row and the item view become visible only after binding has finished.
        itemView.findViewById<View>(R.id.row).visibility = View.VISIBLE
        itemView.visibility = View.VISIBLE
    }

    private fun updateFavouriteIcon() {
        val favIcon = if (isFavourite()) R.drawable.ic_heart
        else R.drawable.ic_heart_o

        favouriteButton.setImageResource(favIcon)
    }

    companion object {
        const val LAYOUT_ID = R.layout.feed_item_row_large
    }
}
