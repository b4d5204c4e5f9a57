/*
 * One row per ad marked as read. The filter queries test whether a matching row exists to hide or
 * show read ads.
 */
package ad.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "seen", primaryKeys = ["ad_id", "segment"], indices = [
        Index("ad_id", "segment", unique = true)
    ]
)
data class Seen(
    @ColumnInfo(name = "ad_id")
    val id: Int,
    @ColumnInfo(name = "segment")
    val segment: String,
)
