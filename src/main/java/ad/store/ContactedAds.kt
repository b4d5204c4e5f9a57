/*
 * One row per contacted ad, keyed by ad id and segment. by_phone records whether the contact was
 * made by phone.
 */
package ad.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "contacted", primaryKeys = ["ad_id", "segment"], indices = [
        Index("ad_id", "segment", unique = true)
    ]
)
data class ContactedAds(
    @ColumnInfo(name = "ad_id")
    val id: Int,
    @ColumnInfo(name = "segment")
    val segment: String,
    @ColumnInfo(name = "by_phone")
    val byPhone: Boolean,
)
