/*
 * Holds one feed entry's listing data, where seen and favourite can be changed in place and the
 * nullable fields may be absent.
 */
package feed

data class FeedItem(
    val id: Int,
    val dateAdded: Long,
    val title: String?,
    val description: String?,
    val city: String?,
    val imageThumbnail: String?,
    val imageMedium: String?,
    val reserved: Boolean,
    val linkUrl: String?,
    var seen: Boolean,
    var favourite: Boolean,
    val lat: Double?,
    val lng: Double?,
    val contactedbyPhone: Boolean?
)
