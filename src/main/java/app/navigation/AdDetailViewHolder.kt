/*
 * Shows one ad's detail row in a RecyclerView. load() subscribes to a Single of the record and the
 * user's ad count, stores both, then bindAd() fills the time, distance, picture, banners, map and
 * navigate icons, favourite heart, user, city, region, title, description and reserved label.
 * AdDetailHost supplies formatters, banner factories, URL resolution and the navigation callbacks.
 * Four disposables track the async work: the record load, the image load and the two banner loads.
 * unbind() disposes all four and destroys the banner views, so a recycled holder must be unbound
 * before it is loaded again.
 */
package app.navigation

import android.animation.ValueAnimator
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import ads.AdManager
import feed.RelativeTimeFormatter
import gratis.zu.verschenken.R
import geo.GeoPoint
import location.LocationService
import app.segments.images.Size
import sk.fennorix.location.AdUtils
import sk.fennorix.location.ImageViewActivity
import sk.fennorix.location.NetworkConnectivity
import sk.fennorix.dzo.uihelpers.ClickableFrameLayout
import ad.store.AdRecord

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

class AdDetailViewHolder(
    view: View,
    dependencies: AdDetailHost
) : RecyclerView.ViewHolder(view) {

    /**
     * Collaborators and callbacks the holder calls into; the holder keeps its own state in its
     * fields, not in the host.
     */
    interface AdDetailHost {
        val bannerFactory: AdManager.BannerAd
        val bannerSource: Completable
        val innerBannerFactory: AdManager.BannerAd
        val dateFormatter: RelativeTimeFormatter
        val distanceCalculator: LocationService
        val preferStreetView: Boolean

        /**
         * Used only by alignImageCount as the width the picture is scaled to fill, compared
         * against the drawable's intrinsic pixel sizes.
         */
        val screenWidth: Double

        fun setFavourite(isFavourite: Boolean)
        fun openUser(userId: Int, userName: String)
        fun openMap(latitude: Double, longitude: Double, address: String)
        fun resolveImageUrl(path: String): String
        fun navigateTo(ad: AdRecord)
    }

    private val rootView: View = view
    private val host: AdDetailHost = dependencies

    /**
     * Stays null until load() delivers a record and is reset by unbind(); bindAd() returns early
     * while it is null.
     */
    private var ad: AdRecord? = null
    /**
     * Total ads of the ad's user, shown as a "+n" suffix next to the name.
     */
    private var adCount: Int = 0
    /**
     * Starting as already-disposed lets unbind() and the banner loaders call dispose() before
     * anything has subscribed.
     */
    private var loadDisposable: Disposable = Disposables.disposed()
    private var imageDisposable: Disposable = Disposables.disposed()
    private var bannerDisposable: Disposable = Disposables.disposed()
    private var innerBannerDisposable: Disposable = Disposables.disposed()

    /**
     * Looked up on every access rather than cached, so each use reads the current view tree.
     */
    private val bannerLayout: ViewGroup
        get() = rootView.findViewById(R.id.banner_layout)

    private val bannerInnerLayout: LinearLayout
        get() = rootView.findViewById(R.id.banner_inner_layout)

    /**
     * Fills every part of the row from the stored record. It is called only from load() after ad
     * and adCount are set, and it wires click listeners that capture this record.
     */
    private fun bindAd() {
        val adData = ad ?: return
        val context = rootView.context

        val timeTextView = rootView.findViewById<TextView>(R.id.time)
        // datePub is multiplied by 1000 before formatting, so it is taken as seconds and passed on
        // as milliseconds.
        val timeText = host.dateFormatter.formatTimeAgo(adData.datePub * 1000L)
        val clockIcon = androidx.core.content.res.ResourcesCompat.getDrawable(
            itemView.resources, R.drawable.ic_clock, null
        )!!
        val detailColor = androidx.core.content.ContextCompat.getColor(
            itemView.context, R.color.fragment_detail_row_time_text_color
        )
        AdUtils.setTextWithIcon(
            timeTextView,
            timeText,
            clockIcon,
            detailColor
        )

        // Bind distance
        val latitude = adData.locationLatitude
        val longitude = adData.locationLongitude

        // Distance is shown only when both coordinates exist and the location service returns a
        // value.
        if (latitude != null && longitude != null) {
            val distance = host.distanceCalculator.distanceTo(GeoPoint(latitude, longitude))
            if (distance != null) {
                // For example, 0.4 gives "<1km" and 12.6 gives "13km", because %1.0f rounds to no
                // decimals.
                val distanceText = if (distance < 1) "<1km" else String.format("%1.0fkm", distance)
                val distanceTextView = rootView.findViewById<TextView>(R.id.distance)
                val icon = androidx.core.content.res.ResourcesCompat.getDrawable(
                    itemView.resources,
                    if (host.preferStreetView)
                        R.drawable.ic_street_view
                    else
                        R.drawable.ic_dot_circle, null
                )!!
                distanceTextView.text = distanceText
                val detailColor2 = androidx.core.content.ContextCompat.getColor(
                    itemView.context, R.color.fragment_detail_row_time_text_color
                )
                AdUtils.setTextWithIcon(
                    distanceTextView,
                    distanceText,
                    icon,
                    detailColor2
                )
            }
            // INVISIBLE rather than GONE keeps the distance slot's space in the layout when no
            // distance is known.
            rootView.findViewById<View>(R.id.distance).visibility =
                if (distance != null) View.VISIBLE else View.INVISIBLE
        } else {
            rootView.findViewById<View>(R.id.distance).visibility = View.INVISIBLE
        }

        // Bind images
        val imageView = rootView.findViewById<ImageView>(R.id.image)
        val imageLayout = rootView.findViewById<ClickableFrameLayout>(R.id.imageLayout)
        val cameraLayout = rootView.findViewById<View>(R.id.image_count_layout)
        val count = rootView.findViewById<TextView>(R.id.number_of_pictures)

        // With pictures, the image area and inner banner are shown and the top banner is hidden;
        // without pictures, only the top banner is shown.
        imageLayout.visibility = if (adData.images.isNotEmpty()) View.VISIBLE else View.GONE

        // Both banner containers are emptied first, so views left from a previously bound record
        // never stay visible.
        bannerLayout.removeAllViews()
        bannerLayout.visibility = if (adData.images.isNotEmpty()) View.GONE else View.VISIBLE

        bannerInnerLayout.removeAllViews()
        bannerInnerLayout.visibility = if (adData.images.isNotEmpty()) View.VISIBLE else View.GONE

        if (adData.images.isNotEmpty()) {
            count.text = adData.images.size.toString()
            // The picture counter stays hidden until the image has loaded; alignImageCount then
            // positions it and makes it visible.
            cameraLayout.visibility = View.GONE

            val adImage = adData.images.first()
            // The global Size level picks which variant of the first image the row loads.
            val imageUrl: String = when (Size.currentLevel()) {
                Size.Level.medium -> adImage.mediumUrl
                Size.Level.thumbnail -> adImage.thumbnailUrl
                Size.Level.normal -> adImage.imageUrl
            }

            // Wraps Picasso's callback in a Completable. On failure, retryWhen resubscribes, which
            // re-runs create and starts a fresh Picasso load each time the connectivity handler
            // signals.
            val imageLoad = Completable.create { emitter -> loadImage(imageUrl, imageView, emitter) }
                .subscribeOn(AndroidSchedulers.mainThread())
            val retryHandler = NetworkConnectivity.createRetryHandler(itemView.context)
            imageDisposable = imageLoad.retryWhen(retryHandler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { alignImageCount(imageView, cameraLayout) }

            imageLayout.setOnClickListener { openImageViewer(adData, imageLayout) }

            // The inner banner request is built from the title's words; the no-picture path uses
            // default request options.
            loadInnerBanner(AdManager.RequestOptions(titleWords(adData)))
        } else {
            loadBanner(AdManager.RequestOptions())
        }

        // Bind map / navigate
        val mapView = rootView.findViewById<View>(R.id.map)
        val navigateIcon = rootView.findViewById<View>(R.id.navigate)

        // All three location fields must be present; the map, city and region handlers depend on
        // this flag before using !! on them.
        val isResolved = adData.locationLatitude != null &&
                adData.locationLongitude != null &&
                adData.locationAddress != null

        if (isResolved) {
            mapView.setOnClickListener { onMapClicked(isResolved, adData) }
            mapView.visibility = View.VISIBLE

            navigateIcon.setOnClickListener { host.navigateTo(adData) }
            navigateIcon.visibility =
                if (AdUtils.NavigationIntents.hasNavigationApp(navigateIcon.context)) View.VISIBLE else View.GONE
        } else {
            mapView.visibility = View.GONE
            navigateIcon.visibility = View.GONE
        }

        // Bind favourite
        val heartView = rootView.findViewById<ImageView>(R.id.heart)
        // Captured by the heart listener, so each tap cancels the toast shown by the previous tap
        // of this binding.
        var oldToast: Toast? = null
        heartView.setOnClickListener {
            // The record is mutated in place before the host is told, so the icon update below
            // reads the new value.
            adData.favourite = !adData.favourite
            host.setFavourite(adData.favourite)
            val textRes = if (adData.favourite)
                R.string.toast_added_to_favourites
            else
                R.string.toast_removed_from_favourites
            val toast = Toast.makeText(context, textRes, Toast.LENGTH_SHORT)
            oldToast?.cancel()
            oldToast = toast
            toast.show()
            updateFavouriteIcon(adData, heartView)
        }
        updateFavouriteIcon(adData, heartView)

        // Bind user
        rootView.findViewById<TextView>(R.id.user_name).text = adData.userName
        // A count of 3 shows " +2", the user's other ads; a count of 0 or 1 shows nothing.
        rootView.findViewById<TextView>(R.id.user_ad_count).text =
            if (adCount <= 1) "" else " +${adCount - 1}"
        rootView.findViewById<View>(R.id.user_line).setOnClickListener {
            onUserClicked(adData)
        }

        // Bind city
        val cityLine = rootView.findViewById<View>(R.id.city_line)
        // The city line is hidden for a null or empty city; tapping the city opens the map only
        // when the location is resolved.
        cityLine.visibility = if (adData.city.isNullOrEmpty()) View.GONE else View.VISIBLE
        val cityView = rootView.findViewById<TextView>(R.id.city)
        cityView.text = adData.city
        cityView.setOnClickListener { onCityClicked(isResolved, adData) }

        // Bind region
        val regionLine = rootView.findViewById<View>(R.id.region_line)
        regionLine.visibility = if (adData.region.isNullOrEmpty()) View.GONE else View.VISIBLE
        val regionView = rootView.findViewById<TextView>(R.id.region)
        regionView.text = adData.region
        regionView.setOnClickListener { onRegionClicked(isResolved, adData) }

        // Bind title + description
        rootView.findViewById<TextView>(R.id.title).text = adData.title
        rootView.findViewById<TextView>(R.id.description).text = adData.description

        val reserved = rootView.findViewById<TextView>(R.id.reserved)
        // Compared with true, so a null reserved flag is treated as not reserved.
        reserved.visibility = if (adData.reserved == true) View.VISIBLE else View.GONE
        if (adData.reserved == true) {
            reserved.setText(R.string.reserved_text)
        }
    }

    /**
     * Splits on single whitespace characters, so "old  chair" yields ["old", "", "chair"]; a null
     * title yields an empty list.
     */
    private fun titleWords(adData: AdRecord): List<String> =
        adData.title?.split("\\s".toRegex()) ?: emptyList()

    // Shifts the image counter so it sits at the left edge of the scaled image.
    private fun alignImageCount(imageView: ImageView, countView: View) {
        // Without a drawable nothing is measured, and the counter stays hidden.
        val drawable = imageView.drawable ?: return
        val maxHeight = imageView.maxHeight
        val imageWidth = drawable.intrinsicWidth.toDouble()
        val imageHeight = drawable.intrinsicHeight.toDouble()
        // Worked example: screen 1080, image 800x600, maxHeight 700 gives height min(700, 810) =
        // 700, width 933.3, offset rint(73.3) = 73, translationX -73. An image wider than the
        // screen gives a negative offset and translationX 0.
        val calculatedHeight = Math.min(maxHeight.toDouble(), imageHeight / imageWidth * host.screenWidth)
        val calculatedWidth = imageWidth / imageHeight * calculatedHeight
        val offset = Math.rint((host.screenWidth - calculatedWidth) / 2).toFloat()
        countView.translationX = Math.min(0f, -offset)
        countView.visibility = View.VISIBLE
    }

    /**
     * The isResolved guard keeps the !! reads on location fields from throwing.
     */
    private fun onMapClicked(isResolved: Boolean, adData: AdRecord) {
        if (isResolved) {
            host.openMap(adData.locationLatitude!!, adData.locationLongitude!!, adData.locationAddress!!)
        }
    }

    private fun onUserClicked(adData: AdRecord) {
        // Nothing opens when userId is null; a null user name is passed as an empty string.
        adData.userId?.let { host.openUser(it, adData.userName ?: "") }
    }

    /**
     * Same map action as a map tap, guarded the same way.
     */
    private fun onCityClicked(isResolved: Boolean, adData: AdRecord) {
        if (isResolved) {
            host.openMap(adData.locationLatitude!!, adData.locationLongitude!!, adData.locationAddress!!)
        }
    }

    /**
     * Same map action as a map tap, guarded the same way.
     */
    private fun onRegionClicked(isResolved: Boolean, adData: AdRecord) {
        if (isResolved) {
            host.openMap(adData.locationLatitude!!, adData.locationLongitude!!, adData.locationAddress!!)
        }
    }

    private fun openImageViewer(adData: AdRecord, imageLayout: ClickableFrameLayout) {
        // Passes every image of the ad, not just the first one shown in the row.
        val intent = android.content.Intent(imageLayout.context, ImageViewActivity::class.java)
        // The viewer always receives normal-size URLs for every image, whatever Size selected
        // for the thumbnail.
        intent.putExtra(
            "images",
            adData.images.map { host.resolveImageUrl(it.imageUrl) }.toTypedArray()
        )
        // Starts the viewer with custom animation ids 0, 0, so no animation resource is applied to
        // the transition.
        intent.putExtra("show_interstitial", true)
        itemView.context.startActivity(intent, android.app.ActivityOptions.makeCustomAnimation(
            imageLayout.context, 0, 0).toBundle())
    }

    /**
     * Chooses the filled or outline heart from the record's current favourite flag.
     */
    private fun updateFavouriteIcon(adData: AdRecord, heartView: ImageView) {
        if (adData.favourite) {
            heartView.setImageResource(R.drawable.ic_heart_detail)
        } else {
            heartView.setImageResource(R.drawable.ic_heart_o_detail)
        }
    }

    /**
     * Disposes any earlier banner subscription first. The banner view is created at once, but
     * loadAd starts only after bannerSource completes. On success the container holds just this
     * view; on error it is emptied.
     */
    private fun loadBanner(options: AdManager.RequestOptions) {
        bannerDisposable.dispose()
        val bannerReady = host.bannerSource.observeOn(AndroidSchedulers.mainThread())
        val bannerFactory = host.bannerFactory
        val bannerView = bannerFactory.createView(itemView.context)
        bannerDisposable = bannerReady
            .andThen(bannerFactory.loadAd(bannerView, options).toSingleDefault(bannerView))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { view ->
                    bannerLayout.removeAllViews()
                    bannerLayout.addView(view)
                },
                { bannerLayout.removeAllViews() }
            )
    }

    /**
     * Here the view is created inside Single.create, so it exists only after bannerSource
     * completes. It stays GONE while loading, and the load is retried through the connectivity
     * handler before the view is emitted.
     */
    private fun loadInnerBanner(options: AdManager.RequestOptions) {
        innerBannerDisposable.dispose()
        innerBannerDisposable = host.bannerSource
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(Single.create<View> { emitter ->
                emitter.onSuccess(host.innerBannerFactory.createView(itemView.context))
            })
            .flatMap { detailInnerBanner ->
                detailInnerBanner.visibility = View.GONE
                val bannerLoad = host.innerBannerFactory.loadAd(detailInnerBanner, options)
                    .doOnError { }
                val retryHandler = NetworkConnectivity.createRetryHandler(itemView.context)
                bannerLoad.retryWhen(retryHandler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .andThen(Single.just(detailInnerBanner))
            }
            .subscribe(
                { detailInnerBanner ->
                    bannerInnerLayout.removeAllViews()
                    bannerInnerLayout.visibility = View.VISIBLE
                    detailInnerBanner.visibility = View.VISIBLE
                    bannerInnerLayout.addView(detailInnerBanner)
                    // Limits for the reveal: at least 250dp tall, at most 1.5 times that, with
                    // 15dp of bottom padding at the end.
                    val minHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 250f, bannerInnerLayout.resources.displayMetrics
                    )
                    val bottomPadding = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 15f, bannerInnerLayout.resources.displayMetrics
                    )
                    detailInnerBanner.measure(10000, 10000)
                    // Expand the banner from zero height while growing the bottom padding.
                    val animator = ValueAnimator.ofInt(
                        0,
                        detailInnerBanner.measuredHeight.coerceIn(minHeight.toInt(), (minHeight * 1.5).toInt())
                    )
                    // Each frame sets the banner height from the animated value and scales the
                    // padding by the fraction; halfway through, 30 px of padding becomes 15 px.
                    animator.addUpdateListener { valueAnimator ->
                        val height = valueAnimator.animatedValue as Int
                        val fraction = valueAnimator.animatedFraction
                        val layoutParams = detailInnerBanner.layoutParams
                        layoutParams.height = height
                        detailInnerBanner.layoutParams = layoutParams
                        bannerInnerLayout.setPadding(
                            bannerInnerLayout.paddingLeft,
                            bannerInnerLayout.paddingTop,
                            bannerInnerLayout.paddingRight,
                            (fraction * bottomPadding).toInt()
                        )
                    }
                    animator.duration = 250L
                    animator.start()
                },
                { bannerInnerLayout.removeAllViews() }
            )
    }

    /**
     * Resolves the stored path through the host and lets Picasso load it into the view, reporting
     * back through the emitter.
     */
    private fun loadImage(imageUrl: String, imageView: ImageView, emitter: CompletableEmitter) {
        val url = host.resolveImageUrl(imageUrl)
        Picasso.get().load(url).into(imageView, ImageLoadCallback(emitter))
    }

    /**
     * Bridges Picasso's result into the Completable: success completes it, and an error fails it
     * so retryWhen can react.
     */
    private class ImageLoadCallback(
        private val emitter: CompletableEmitter
    ) : com.squareup.picasso.Callback {
        override fun onError(e: Exception) {
            emitter.onError(e)
        }

        override fun onSuccess() {
            emitter.onComplete()
        }
    }

    /**
     * The attach hook has no body; work starts only through load().
     */
    fun onAttached() {
        // no-op
    }

    /**
     * The detach hook has no body; cleanup happens only in unbind().
     */
    fun onDetached() {
        // no-op
    }

    /**
     * Binds once the Single emits on the main thread. An error is swallowed, so the row keeps
     * whatever it showed before.
     */
    fun load(fullItemCallback: Single<Pair<AdRecord, Int>>) {
        loadDisposable = fullItemCallback
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (record, count) ->
                    ad = record
                    adCount = count
                    bindAd()
                },
                { }
            )
    }

    /**
     * Clears the record and stops all four async jobs, so no late callback binds into a recycled
     * row.
     */
    fun unbind() {
        ad = null
        loadDisposable.dispose()
        imageDisposable.dispose()
        bannerDisposable.dispose()
        innerBannerDisposable.dispose()
        // Each banner child is handed to the factory that created it before the container is
        // emptied; after removeAllViews the children could no longer be reached.
        bannerInnerLayout.let { layout ->
            for (i in 0 until layout.childCount) {
                val view = layout.getChildAt(i)
                host.innerBannerFactory.destroyView(view)
            }
        }
        bannerInnerLayout.removeAllViews()
        bannerLayout.let { layout ->
            for (i in 0 until layout.childCount) {
                val view = layout.getChildAt(i)
                host.bannerFactory.destroyView(view)
            }
        }
        bannerLayout.removeAllViews()
        bannerInnerLayout.visibility = View.GONE
    }

    companion object
}
