/*
 * Small helpers used across screens. They build a mailto link for support mail from the segment's
 * report address, check a filter list for enabled entries, set a Picasso placeholder, add to an
 * RxJava CompositeDisposable, and map a stored AdRecord to the feed's FeedItem. Each extension has
 * a plain twin for Java callers under its own JVM name.
 */
package sk.fennorix.location

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import app.segments.SegmentConfigStore.SegmentConfiguration
import com.squareup.picasso.RequestCreator
import feed.FeedItem
import ad.store.AdRecord
import gratis.zu.verschenken.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import sk.fennorix.dzo.data.AdFilter

/**
 * Without JvmName this would clash with the extension below, which compiles to a static method
 * with the same name and the same SegmentConfiguration parameter.
 */
@JvmName("buildSupportMailUriFor")
fun buildSupportMailUri(configuration: SegmentConfiguration): String = configuration.buildSupportMailUri()

fun SegmentConfiguration.buildSupportMailUri(): String {
    val address = reportErrorEmail
    val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

    // The API level as an integer, for example 33 on Android 13.
    val osVersion = Build.VERSION.SDK_INT
    // Only the body is URL-encoded, so line breaks and spaces survive in the mailto link; the
    // address goes in as is.
    val message = Uri.encode(
        "-----\n" +
            "App: gratis.zu.verschenken\n" +
            "Version: 3.629(629)\n" +
            "Platform: android nohms\n" +
            "Manufacturer: $deviceInfo\n" +
            "OS version: $osVersion\n" +
            "-----\n"
    )

    // The link is built as mailto:address?body=encodedText.
    return "mailto:$address?body=$message"
}

// The first filter is skipped when looking for an enabled one
fun List<AdFilter>.hasEnabledFilter() = size > 1 && drop(1).find { it.enabled } != null

/**
 * Renamed for the same reason as buildSupportMailUriFor: the extension compiles to the same static
 * signature.
 */
@JvmName("withPlaceholderOn")
fun withPlaceholder(requestCreator: RequestCreator, context: Context): RequestCreator = requestCreator.withPlaceholder(context)

fun RequestCreator.withPlaceholder(context: Context): RequestCreator {
    // One drawable serves as both placeholder and error image; the !! throws if it cannot be
    // loaded.
    val drawable = ContextCompat.getDrawable(context, R.color.tileBackground)!!
    // Picasso's calls return the same creator, so this chains with further calls.
    return placeholder(drawable).error(drawable)
}

fun CompositeDisposable.addDisposable(disposable: Disposable) {
    add(disposable)
}

/**
 * Lets Kotlin write disposables += disposable.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) = addDisposable(disposable)

/**
 * Renamed because the extension above would otherwise compile to the same static signature.
 */
@JvmName("addDisposableTo")
fun addDisposable(disposables: CompositeDisposable, disposable: Disposable) = disposables.addDisposable(disposable)

/**
 * datePub is scaled by 1000, e.g. 5 becomes 5000 millis. With no images both image URLs are null.
 */
fun AdRecord.toAdModel(): FeedItem {
    // Only the first image is used, for both the thumbnail and the medium image.
    val previewImage = images.firstOrNull()

    // A null reserved flag counts as not reserved, contactedbyPhone is always null, and the
    // coordinates pass through unchanged.
    return FeedItem(
        title = title,
        description = description,
        id = id,
        dateAdded = (datePub * 1000),
        city = city,
        reserved = reserved ?: false,
        seen = read,
        linkUrl = link,
        favourite = favourite,
        lat = locationLatitude,
        lng = locationLongitude,
        imageThumbnail = previewImage?.thumbnailUrl,
        imageMedium = previewImage?.mediumUrl,
        contactedbyPhone = null
    )
}
