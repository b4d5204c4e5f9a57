/*
 * Stores the saved filters of each segment in ad_filter2. replaceFilters swaps a segment's whole
 * set inside one transaction, so a reader never sees a partly replaced set.
 */
package ad.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AdFilterDao {
    @Transaction
    fun replaceFilters(segment: String, adFilter: List<AdFilterEntity>) {
        // Deleting first removes any filter missing from the new list; an empty list leaves the
        // segment with no filters.
        deleteBySegment(segment)
        adFilter.forEach{ insertFilter(it) }
    }

    @Query("DELETE FROM ad_filter2 WHERE segment = :segment")
    fun deleteBySegment(segment: String)

    /**
     * REPLACE overwrites a stored row that has the same id.
     */
    @Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    fun insertFilter(filter: AdFilterEntity)

    @Query("SELECT * FROM ad_filter2 WHERE segment = :segment")
    fun getFilters(segment: String): List<AdFilterEntity>
}
