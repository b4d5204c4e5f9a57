/*
 * Room entity for one saved filter row in ad_filter2. Rows are looked up by segment, and
 * AdFilter.fromEntity turns a row into the editable filter. It builds the area only when all four
 * area columns are set.
 */
package ad.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "ad_filter2", indices = [
        Index("segment"),
    ]
)
data class AdFilterEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Int,
    @ColumnInfo(name = "segment")
    val segment: String,
    @ColumnInfo(name = "categories")
    val categories: List<Int>?,
    @ColumnInfo(name = "keyword1")
    val keyword1: String?,
    @ColumnInfo(name = "keyword2")
    val keyword2: String?,
    @ColumnInfo(name = "keyword3")
    val keyword3: String?,
    @ColumnInfo(name = "centerLat")
    val centerLat: Double?,
    @ColumnInfo(name = "centerLng")
    val centerLng: Double?,
    @ColumnInfo(name = "radiusLat")
    val radiusLat: Double?,
    @ColumnInfo(name = "radiusLng")
    val radiusLng: Double?,
    @ColumnInfo(name = "locationName")
    val locationName: String?,
    @ColumnInfo(name = "enabled")
    var enabled: Boolean,
) {
}
