package ad.store

import androidx.room.ColumnInfo
import app.segments.AdImage

/**
 * Filled from findAd's result columns, so each column name must match one there. read takes the
 * query's computed seen flag, which is true when a seen row exists for this ad and segment.
 * contacted and contactedByPhone come from the ad's contacted row, if any.
 */
class AdRecord(
    @ColumnInfo(name = "ad_id")
    val id: Int,
    @ColumnInfo(name = "segment")
    val segment: String,
    @ColumnInfo(name = "category")
    val category: Int,
    @ColumnInfo(name = "phone")
    val phone: String?,
    @ColumnInfo(name = "title")
    val title: String?,
    @ColumnInfo(name = "description")
    val description: String?,
    @ColumnInfo(name = "city")
    val city: String?,
    @ColumnInfo(name = "region")
    val region: String?,
    @ColumnInfo(name = "location_latitude")
    val locationLatitude: Double?,
    @ColumnInfo(name = "location_longitude")
    val locationLongitude: Double?,
    @ColumnInfo(name = "location_address")
    val locationAddress: String?,
    @ColumnInfo(name = "publication_date")
    val datePub: Long,
    @ColumnInfo(name = "user_id")
    val userId: Int?,
    @ColumnInfo(name = "user_name")
    val userName: String?,
    @ColumnInfo(name = "reserved")
    val reserved: Boolean?,
    @ColumnInfo(name = "images")
    val images: List<AdImage>,
    @ColumnInfo(name = "link")
    val link: String?,
    @ColumnInfo(name = "is_favourite")
    internal var favourite: Boolean,
    @ColumnInfo(name = "seen")
    var read: Boolean,
    @ColumnInfo(name = "is_pinned")
    internal val contacted: Boolean,
    @ColumnInfo(name = "sticky")
    val contactedByPhone: Boolean?,
)
