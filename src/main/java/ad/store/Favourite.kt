/*
 * One row per favourite ad, keyed by ad id and segment. The filter queries test whether such a row
 * exists.
 */
package ad.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "favourite",
    primaryKeys = ["ad_id", "segment"],
    indices = [
        Index("ad_id", "segment", unique = true)
    ]
)
data class Favourite(
    @ColumnInfo(name = "ad_id")
    val id: Int,
    @ColumnInfo(name = "segment")
    val segment: String,
)
