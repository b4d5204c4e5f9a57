/*
 * Room entity for one ad row in table ad2. The key is ad id plus segment, so the same ad id can be
 * stored once in each segment. The body properties below are not constructor columns: flagged,
 * comment and hidden have @Ignore on their getters, while email, published and archived carry no
 * Room annotation.
 */
package ad.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import app.segments.AdImage

/**
 * These indices cover the columns that AdDao's filters test or sort by: segment, category,
 * keyword_search and publication_date. ad_id already leads the primary key.
 */
@Entity(
    tableName = "ad2",
    primaryKeys = ["ad_id", "segment"],
    indices = [
        Index("ad_id"),
        Index("segment"),
        Index("category"),
        Index("publication_date"),
        Index("keyword_search")
    ]
)
data class Ad(
    @ColumnInfo(name = "row_index")
    val rowIndex: Int,
    @ColumnInfo(name = "ad_id")
    val adId: Int,
    @ColumnInfo(name = "segment")
    val segment: String,
    @ColumnInfo(name = "category")
    val category: Int,
    @ColumnInfo(name = "title")
    val title: String?,
    @ColumnInfo(name = "description")
    val description: String?,
    @ColumnInfo(name = "city")
    val city: String?,
    @ColumnInfo(name = "region")
    val region: String?,
    @ColumnInfo(name = "phone")
    val phone: String?,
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
    @ColumnInfo(name = "keyword_search")
    val keywordSearchColumn: String?,
) {
    /**
     * Properties declared in the class body, like this one and the five below, are left out of the
     * data class's equals, hashCode, toString and copy. Two ads that differ only in these
     * properties therefore compare equal, and copy() resets them to null.
     */
    internal var flagged: Boolean? = null
        @Ignore
        get

    internal var comment: String? = null
        @Ignore
        get

    internal var hidden: Boolean? = null
        @Ignore
        get

    var email: String? = null

    var published: Boolean? = null

    var archived: Boolean? = null
}
