/*
 * Room data access for ads stored in ad2, together with per-ad marks kept in the seen, favourite,
 * contacted and ad_comment tables. findAd loads one ad with its seen flag and comment columns. The
 * filter queries return ad ids for a segment, narrowed by flags, categories, an optional area box
 * and up to three keyword patterns. replaceAds refreshes a segment's stored ads inside one
 * transaction. It deletes first because insertAds ignores rows whose key already exists.
 */
package ad.store

import android.util.Log
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AdDao {
    /**
     * Both LEFT JOINs match on ad id and segment, so an ad without a seen or comment row is still
     * returned. In that case seen is 0 and the comment columns are null. The result is null when
     * no ad2 row has this key.
     */
    @Transaction
    @Query("SELECT DISTINCT ad2.*, seen.ad_id IS NOT NULL as seen, ad_comment.comment, ad_comment.flagged, ad_comment.hide as hidden from ad2 LEFT JOIN seen on ad2.ad_id = seen.ad_id and ad2.segment = seen.segment LEFT JOIN ad_comment on ad2.ad_id=ad_comment.id and ad2.segment = ad_comment.segment WHERE ad2.ad_id = :adId and ad2.segment = :segment")
    fun findAd(segment: String, adId: Int): AdRecord?

    @Insert
    fun insertFavourites(vararg favourites: Favourite)

    /**
     * Room deletes the row whose primary key (ad_id, segment) equals this object's key; a missing
     * row is not an error.
     */
    @Delete
    fun deleteFavourite(favourite: Favourite)

    /**
     * With IGNORE, adding a favourite that already exists does nothing. insertFavourites uses
     * Room's default ABORT and fails on such a duplicate.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertFavourite(favourite: Favourite)

    /**
     * IGNORE leaves any stored row with the same (ad_id, segment) unchanged, so a newer copy of an
     * ad is dropped rather than written.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAds(vararg ads: Ad)

    /**
     * The two columns form the primary key, so this removes at most one row.
     */
    @Query("DELETE FROM ad2 WHERE ad_id = :adId AND segment = :segment")
    fun deleteAd(adId: Int, segment: String)

    /**
     * Each CASE turns its test into a constant 1 when its switch is off. An ad passes the hidden
     * test when withHidden is true, when hidden is null or 0, or when it has a favourite row. The
     * area test applies only when all four area values are given, and ads with no coordinates
     * always pass it. Example: centerLat 48.1 and radiusLat 0.05 allow latitudes strictly between
     * 48.05 and 48.15. Keywords use SQLite REGEXP, which calls a regexp() function on the
     * connection. When withFavourite is true, every row sorts on 0, so publication date does not
     * order the result. A null limit becomes 1000.
     */
    @Query(
        "SELECT ad2.ad_id FROM ad2" +
            " LEFT JOIN seen ON ad2.ad_id = seen.ad_id and ad2.segment = seen.segment" +
            " LEFT JOIN favourite ON ad2.ad_id = favourite.ad_id and ad2.segment = favourite.segment" +
            " WHERE ad2.segment = :segment" +
            (" AND ((CASE WHEN :withHidden THEN 1 ELSE hidden IS NULL OR hidden == 0 END) OR (favourite.ad_id IS NOT NULL))") +
            (" AND (CASE WHEN :withFavourite THEN favourite.ad_id IS NOT NULL ELSE 1 END)") +
            " AND (CASE WHEN :withFlagged THEN 1 ELSE flagged is NULL OR flagged == 0 END)" +
            " AND (CASE WHEN :withRead THEN 1 ELSE seen.ad_id IS NULL END)" +
            " AND category in (:categories)" +
            (" AND (CASE WHEN (:centerLat IS NULL or :centerLng is NULL or :radiusLat is NULL or :radiusLng is NULL) THEN 1 ELSE" +
                " ((ad2.ad_id IS NOT NULL AND ad2.location_latitude IS NULL and ad2.location_longitude IS NULL) or " +
                "(((:centerLat - :radiusLat) < ad2.location_latitude) AND (ad2.location_latitude < (:centerLat + :radiusLat)) AND ((:centerLng - :radiusLng) < ad2.location_longitude) AND (ad2.location_longitude < (:centerLng + :radiusLng)))" +
                ") END )") +
            (" AND (CASE WHEN (:keyword1 IS NULL) THEN 1 ELSE ad2.keyword_search REGEXP :keyword1 END)") +
            (" AND (CASE WHEN (:keyword2 IS NULL) THEN 1 ELSE ad2.keyword_search REGEXP :keyword2 END)") +
            (" AND (CASE WHEN (:keyword3 IS NULL) THEN 1 ELSE ad2.keyword_search REGEXP :keyword3 END)") +
            " ORDER BY (CASE WHEN :withFavourite THEN 0 ELSE publication_date END) DESC LIMIT (CASE WHEN (:limit IS NULL) THEN 1000 ELSE :limit END)"
    )
    /**
     * With the default empty categories, the query's category IN () matches nothing, so callers
     * must pass categories to get any ids.
     */
    fun filterNewest(
        segment: String,
        withHidden: Boolean,
        categories: List<Int> = emptyList(),
        withFlagged: Boolean = false,
        withRead: Boolean = false,
        withFavourite: Boolean = false,
        withContacted: Boolean = false,
        centerLat: Double? = null,
        centerLng: Double? = null,
        radiusLat: Double? = null,
        radiusLng: Double? = null,
        keyword1: String? = null,
        keyword2: String? = null,
        keyword3: String? = null,
        limit: Int? = null,
    ): List<Int>

    /**
     * Removing the seen row makes the ad count as unread again in the filter queries.
     */
    @Delete
    fun deleteSeen(seen: Seen)

    /**
     * Counts every ad of the segment and category, without looking at the hidden, flagged or seen
     * state.
     */
    @Query("SELECT count(*) FROM ad2 WHERE (ad2.segment = :segment AND ad2.category = :category)")
    fun countAds(segment: String, category: Int): Int

    /**
     * Uses Room's default ABORT, so one already-seen pair fails the whole call. insertSeen below
     * skips such pairs instead.
     */
    @Insert
    fun insertAllSeen(vararg seen: Seen)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertSeen(vararg seen: Seen)

    /**
     * IGNORE keeps the first stored by_phone value; contacting the same ad again does not change
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertContactedAd(contactedAd: ContactedAds)

    /**
     * Runs in one transaction, so if require throws, the deletions are rolled back as well.
     * Example: idsToDelete [3] and ads with ids 5 and 7 delete 3, 5 and 7, then insert 5 and 7.
     */
    @Transaction
    fun replaceAds(adsToUpdate: List<Ad>, idsToDelete: List<Int>, segment: String) {
        Log.d("AdDao", String.format("to update: %d, to delete: %d", adsToUpdate.size, idsToDelete.size))
        // Updated ads go too: insertAds skips a row whose key is already stored, so it would
        // keep the old version.
        (idsToDelete + adsToUpdate.map { it.adId }).chunked(50) { chunk ->
            for (adIdToDelete in chunk) {
                deleteAd(adIdToDelete, segment)
            }
        }
        // This check runs only after the deletions. A mismatch throws IllegalArgumentException and
        // undoes the whole transaction.
        for(ad in adsToUpdate) {
            require(ad.segment == segment) { String.format("inconsistency of segment detected %s != %s", ad.segment, segment) }
        }
        // Ads are inserted in batches of at most 50, each spread into the vararg insert.
        adsToUpdate.chunked(50) {
            insertAds(*it.toTypedArray())
        }
    }

    /**
     * The result class keeps only the ad_id and publication_date columns of ad2.*. Rows with a
     * favourite row are excluded, and the result is sorted newest first. The seen join here
     * matches on ad id alone, so a seen row for that id in any segment counts when withRead is
     * false.
     */
    @Transaction
    @Query("SELECT ad2.* FROM ad2 LEFT JOIN seen on ad2.ad_id = seen.ad_id LEFT JOIN favourite ON ad2.ad_id = favourite.ad_id and ad2.segment = favourite.segment WHERE (ad2.segment = :segment AND (ad2.hidden = 0 OR (CASE WHEN :withHiddenFavourite THEN favourite.ad_id IS NOT NULL END)) AND (CASE WHEN :withFlaggedFavourite THEN favourite.ad_id IS NOT NULL ELSE flagged = 0 OR flagged IS NULL END) AND (CASE WHEN :withRead THEN 1 ELSE seen.ad_id IS NULL END) AND favourite.ad_id IS NULL AND category in (:categories)) ORDER BY publication_date DESC")
    fun filterAdIdsWithDate(
        segment: String,
        withHiddenFavourite: Boolean,
        categories: List<Int>,
        withFlaggedFavourite: Boolean,
        withRead: Boolean,
        withFavourite: Boolean,
        withContacted: Boolean,
        centerLat: Double?,
        centerLng: Double?,
        radiusLat: Double?,
        radiusLng: Double?,
        keyword1: String?,
        keyword2: String?,
        keyword3: String?,
        limit: Int?
    ): List<AdIdWithPublicationDate>

    /**
     * Uses the same flag, area, keyword, ordering and limit tests as filterNewest. Here, though,
     * hidden must be 0 or null whatever is passed, and favourites get no exception. The seen join
     * matches on ad id only.
     */
    @Query("SELECT ad2.ad_id from ad2 LEFT JOIN seen on ad2.ad_id = seen.ad_id " +
            "LEFT JOIN favourite ON ad2.ad_id = favourite.ad_id and ad2.segment = favourite.segment " +
            "WHERE (ad2.segment = :segment AND (ad2.hidden == 0 OR ad2.hidden IS NULL) " +
            "AND (CASE WHEN :withFlagged THEN 1 ELSE flagged is NULL OR flagged == 0 END) " +
            "AND (CASE WHEN :withRead THEN 1 ELSE seen.ad_id IS NULL END) " +
            "AND (CASE WHEN :withFavourite THEN favourite.ad_id IS NOT NULL ELSE 1 END) " +
            "AND category in (:categories)) " +(
            " AND (CASE WHEN (:centerLat IS NULL or :centerLng is NULL or :radiusLat is NULL or :radiusLng is NULL) THEN 1 ELSE" +
                " ((ad2.ad_id IS NOT NULL AND ad2.location_latitude IS NULL and ad2.location_longitude IS NULL) or " +
                "(((:centerLat - :radiusLat) < ad2.location_latitude) AND (ad2.location_latitude < (:centerLat + :radiusLat)) AND ((:centerLng - :radiusLng) < ad2.location_longitude) AND (ad2.location_longitude < (:centerLng + :radiusLng)))" +
                ") END )") + (
            " AND (CASE WHEN (:keyword1 IS NULL) THEN 1 ELSE ad2.keyword_search REGEXP :keyword1 END)") + (
            " AND (CASE WHEN (:keyword2 IS NULL) THEN 1 ELSE ad2.keyword_search REGEXP :keyword2 END)") + (
            " AND (CASE WHEN (:keyword3 IS NULL) THEN 1 ELSE ad2.keyword_search REGEXP :keyword3 END)") +
            " ORDER BY (CASE WHEN :withFavourite THEN 0 ELSE ad2.publication_date END) DESC" +
            " LIMIT (CASE WHEN (:limit IS NULL) THEN 1000 ELSE :limit END)")
    /**
     * The four area arguments are non-null Doubles here, so the area test always applies. Ads
     * without coordinates still pass it.
     */
    fun filterAdIdsByLocation(
        segment: String,
        withFlagged: Boolean,
        centerLat: Double,
        centerLng: Double,
        radiusLat: Double,
        radiusLng: Double,
        categories: List<Int>,
        withHidden: Boolean,
        withFlagged2: Boolean,
        withRead: Boolean,
        withFavourite: Boolean,
        latMin: Double?,
        lngMin: Double?,
        latMax: Double?,
        lngMax: Double?,
        keyword1: String?,
        keyword2: String?,
        keyword3: String?,
        limit: Int?
    ): List<Int>
}
