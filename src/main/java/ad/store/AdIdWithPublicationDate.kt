package ad.store

import androidx.room.ColumnInfo

data class AdIdWithPublicationDate(
    @ColumnInfo(name = "ad_id")
    val adId: Int,
    @ColumnInfo(name = "publication_date")
    val publicationDate: Long
) {
    /**
     * Equal only when both adId and publicationDate match; any other type compares unequal.
     */
    override fun equals(other: Any?): Boolean {
        val otherAd = other as? AdIdWithPublicationDate ?: return false
        return adId == otherAd.adId && publicationDate == otherAd.publicationDate
    }

    // Hashes by ad id only; equal objects always share the id.
    override fun hashCode(): Int = adId
}
