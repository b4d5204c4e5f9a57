/*
 * Fills one feed row from a FeedItem: title and city tinted by seen state, elapsed time, distance,
 * a description laid out around an optional reserved label, a thumbnail and a favourite heart.
 * Items arrive through bindItem, or through bindStream, which binds what its Single emits.
 * currentItem is the shared state: bindItem sets it and release clears it. setFavourite, setSeen,
 * updateDistance and the click handler do nothing while it is null. The click listener and
 * ItemProperties are held weakly, so once either is collected its calls are skipped.
 */
package ads.feed

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.squareup.picasso.Picasso
import feed.FeedItem
import feed.FeedView
import feed.ImageTransformer
import feed.RelativeTimeFormatter
import gratis.zu.verschenken.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import geo.GeoPoint
import location.LocationService
import sk.fennorix.location.AdUtils
import sk.fennorix.location.withPlaceholder
import textlayout.ReservedTextLayout
import java.lang.ref.WeakReference
import java.util.Date

class FeedItemViewHolder(
    parent: ViewGroup,
    private val services: Services,
    properties: ItemProperties) : ContentViewHolder(
    inflateLayout(parent, R.layout.feed_item_row)) {

    /**
     * Collaborators for binding: the elapsed-time formatter, the thumbnail URL transformer, the
     * weakly held click listener, and the location service used when no location is given.
     */
    data class Services(
        val timeElapsedService: RelativeTimeFormatter,
        val realImageUrlProvider: ImageTransformer,
        val callbacks: WeakReference<FeedView.FeedListener>,
        val locationService: LocationService
    )

    /**
     * Read on each bind and distance update for permission state and last location, and held only
     * through a weak reference.
     */
    interface ItemProperties {
        fun hasLocationPermission(): Boolean
        fun getLastLocation(): GeoPoint?
    }

    /**
     * Null means nothing is bound, so itemKey is -1 and hasItem, isFavourite and isSeen are false.
     */
    private var currentItem: FeedItem? = null
    private val propertiesRef = WeakReference(properties)
    /**
     * Pending load from bindStream, disposed on the next bindStream and on release.
     */
    private var subscription: Disposable? = null

    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val descriptionView: TextView = itemView.findViewById(R.id.description)
    private val timeView: TextView = itemView.findViewById(R.id.card_time)
    private val cityView: TextView = itemView.findViewById(R.id.card_city)
    private val distanceView: TextView = itemView.findViewById(R.id.card_distance)
    private val thumbnailView: ImageView = itemView.findViewById(R.id.thumbnail)
    private val reservedView: TextView = itemView.findViewById(R.id.reserved)
    private val heartView: ImageView = itemView.findViewById(R.id.heart)

    /**
     * Last URL handed to Picasso; it is kept across release, so binding the same resolved URL
     * again starts no new request.
     */
    private var loadedImageUrl: String? = null

    init {
        titleView.text = ""
        itemView.setOnClickListener(object : View.OnClickListener {
            // Starts at 0, so the first click passes, and ignored clicks do not move it: with
            // clicks at 10000, 11500 and 12100 ms, the second is dropped (1500 is not above 2000)
            // and the third passes (2100 is).
            private var lastClickTime: Long = 0
            //repeated clicks within this interval are ignored
            private val minClickInterval = 2000L

            override fun onClick(v: View) {
                // Clicks while nothing is bound, such as after release, are dropped without
                // touching lastClickTime.
                if (!hasItem()) {
                    return
                }
                val time = Date().time
                if (time - lastClickTime > minClickInterval) {
                    lastClickTime = time
                    val itemKey = currentItem!!.id
                    if (services.callbacks.get() != null) {
                        services.callbacks.get()?.onItemClicked(itemKey)
                    }
                }
            }
        })
    }

    private fun resolveUrl(url: String?): String? = url?.let {
        services.realImageUrlProvider.transform(it)
    }

    /**
     * currentItem is set first because updateDistance, called further down, returns early while it
     * is null.
     */
    fun bindItem(item: FeedItem) {
        currentItem = item

        val pinDrawable = VectorDrawableCompat.create(itemView.context.resources, R.drawable.ic_map_marker, null)!!
        val textColor =
            if (item.seen == true)
                ContextCompat.getColor(itemView.context, R.color.rowTitle_seen)
            else
                ContextCompat.getColor(itemView.context, R.color.rowTitle)

        // A null city throws here, so bound items must carry one.
        AdUtils.setTextWithDrawable(cityView, item.city!!, pinDrawable, textColor)

        val timeDrawable = VectorDrawableCompat.create(itemView.resources, R.drawable.ic_clock, null)!!
        val timeElapsed = services.timeElapsedService.formatTimeAgo(item.dateAdded)

        AdUtils.setTextWithDrawable(timeView, timeElapsed, timeDrawable, timeView.currentTextColor)

        // Without permission, or once the properties are collected, updateDistance(null) measures
        // through locationService; with permission but no last location the distance text is left
        // as it was.
        val lastLocation = propertiesRef.get()?.getLastLocation()
        if (propertiesRef.get()?.hasLocationPermission() != true)
            updateDistance(null)
        else
            lastLocation?.let(::updateDistance)

        titleView.text = item.title ?: ""
        val titleTextColor =
            if (item.seen == true)
                ContextCompat.getColor(itemView.context, R.color.rowTitle_seen)
            else
                ContextCompat.getColor(itemView.context, R.color.rowTitle)

        titleView.setTextColor(titleTextColor)

        val descText = item.description ?: ""
        // Each run of CR and LF characters becomes one space, so "a\r\n\nb" shows as "a b".
        val description = Regex("[\r\n]+").replace(descText, " ")

        // The reserved label's visibility is settled before both views go to fitAroundReserved.
        if (item.reserved) {
            reservedView.text = itemView.context.getString(R.string.reserved_text)
            reservedView.visibility = View.VISIBLE
        } else {
            reservedView.visibility = View.GONE
        }
        ReservedTextLayout.fitAroundReserved(descriptionView, reservedView, description, R.dimen.reserved_margin)

        val imageUrl = resolveUrl(item.imageThumbnail)
        if (imageUrl == null) {
            thumbnailView.visibility = View.GONE
        } else {
            if (imageUrl != loadedImageUrl) {
                loadedImageUrl = imageUrl
                Picasso.get().load(imageUrl).withPlaceholder(thumbnailView.context)
                    .into(thumbnailView)
            }
            thumbnailView.visibility = View.VISIBLE
        }

        heartView.visibility = if (item.favourite) View.VISIBLE else View.GONE

        // Both the inner row and the item view are shown again, since release leaves the item view
        // INVISIBLE.
        itemView.findViewById<View>(R.id.row).visibility = View.VISIBLE
        itemView.visibility = View.VISIBLE
    }

    /**
     * Clearing currentItem turns clicks and setters into no-ops, and disposing keeps a load that
     * finishes later from rebinding this row.
     */
    override fun release() {
        currentItem = null
        itemView.visibility = View.INVISIBLE
        subscription?.dispose()
    }

    override fun bindStream(item: Single<FeedItem>) {
        // dispose() is called on the previous subscription before it is replaced. The first callback
        // binds each item; the second only logs.
        subscription?.dispose()

        // No scheduler is applied here, so bindItem runs on the thread on which the Single emits.
        subscription = item.subscribe(
            { bindItem(it) },
            { Log.e("AdPureType1ViewHolder", "Unable to load ad for the viewholder", it) })
    }

    override val itemKey: Int get() = currentItem?.id ?: -1

    override fun hasItem(): Boolean = currentItem != null

    override fun isFavourite(): Boolean = currentItem?.favourite ?: false

    override fun isSeen(): Boolean = currentItem?.seen ?: false

    override fun setFavourite(favourite: Boolean) {
        val item = currentItem ?: return
        item.favourite = favourite
        if (item.favourite) {
            heartView.visibility = View.VISIBLE
        } else {
            heartView.visibility = View.GONE
        }
    }

    /**
     * Repeats bindItem's seen-state colors for title and city, so a row marked seen updates
     * without a rebind.
     */
    override fun setSeen(seen: Boolean) {
        val currentItem = currentItem ?: return
        currentItem.seen = seen

        val cityDrawable = VectorDrawableCompat.create(itemView.context.resources, R.drawable.ic_map_marker, null)!!

        val titleTextColor =
            if (currentItem.seen)
                ContextCompat.getColor(itemView.context, R.color.rowTitle_seen)
            else
                ContextCompat.getColor(itemView.context, R.color.rowTitle)

        titleView.setTextColor(titleTextColor)

        val textColor =
            if (currentItem.seen)
                ContextCompat.getColor(itemView.context, R.color.rowTitle_seen)
            else
                ContextCompat.getColor(itemView.context, R.color.rowTitle)

        AdUtils.setTextWithDrawable(cityView, currentItem.city!!, cityDrawable, textColor)
    }

    /**
     * Items lacking either coordinate get empty text; a null location asks locationService for the
     * distance, otherwise calcDistanceKm measures from the given point.
     */
    override fun updateDistance(location: GeoPoint?) {
        val currentItem = currentItem ?: return

        val latitude = currentItem.lat
        val longitude = currentItem.lng

        if (latitude == null || longitude == null) {
            distanceView.text = ""
            return
        }

        val distance =
            if (location == null) {
                services.locationService.distanceTo(
                    GeoPoint(latitude, longitude))
            } else {
                AdUtils.calcDistanceKm(
                    location.latitude,
                    location.longitude,
                    latitude,
                    longitude)
            }

        // A null distance leaves the old text; "%1.0f" rounds to whole numbers, so 3.6 shows "4km"
        // and 12.2 shows "12km".
        if (distance != null) {
            val distanceToShow =
                if (distance < 1)
                    "<1km"
                else
                    String.format("%1.0fkm", distance)

            // ic_dot_circle when permission is granted, ic_street_view when it is not or the
            // properties are gone.
            val distanceDrawableId =
                if (propertiesRef.get()?.hasLocationPermission() == true) {
                    R.drawable.ic_dot_circle
                } else {
                    R.drawable.ic_street_view
                }

            val distanceDrawable =
                ResourcesCompat.getDrawable(itemView.context.resources, distanceDrawableId, null)!!

            AdUtils.setTextWithDrawable(
                distanceView,
                distanceToShow,
                distanceDrawable,
                distanceView.currentTextColor)
        }
    }
}
