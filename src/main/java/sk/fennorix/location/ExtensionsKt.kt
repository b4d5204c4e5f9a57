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

fun SegmentConfiguration.buildSupportMailUri(): String {
    val address = reportErrorEmail
    val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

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

    return "mailto:$address?body=$message"
}

// The first filter is skipped when looking for an enabled one
fun List<AdFilter>.hasEnabledFilter() = size > 1 && drop(1).find { it.enabled } != null

fun RequestCreator.withPlaceholder(context: Context): RequestCreator {
    // One drawable serves as both placeholder and error image; the !! throws if it cannot be
    // loaded.
    val drawable = ContextCompat.getDrawable(context, R.color.tileBackground)!!
    return placeholder(drawable).error(drawable)
}

fun CompositeDisposable.addDisposable(disposable: Disposable) {
    add(disposable)
}

/**
 * datePub is scaled by 1000, e.g. 5 becomes 5000 millis. With no images both image URLs are null,
 * and expiredFlag is null unless hasExpiredFlag is set.
 */
fun AdRecord.toAdModel(): FeedItem {
    val previewImage = images.firstOrNull()

    return FeedItem(
        title = title,
        category = category,
        adId = id,
        dateMillis = (datePub * 1000),
        deleted = deleted,
        isRead = isRead,
        link = link,
        isFavourite = isFavourite ?: false,
        latitude = latitude,
        longitude = longitude,
        thumbnailUrl = previewImage?.thumbnailUrl(),
        imageUrl = previewImage?.mediumUrl(),
        priceGiven = price,
        expiredFlag = if (hasExpiredFlag) expired else null
    )
}
