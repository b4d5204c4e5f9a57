package sk.fennorix.dzo.data

import ad.store.AdFilterEntity
import android.os.Bundle
import app.segments.Segment
import java.io.Serializable

/**
 * One search or notification filter as the screens edit it: keywords, categories and an optional
 * area. Serializable, so it can travel in navigation arguments and saved state; toBundle/fromBundle
 * copy it through a Bundle.
 */
data class AdFilter(
    var locationName: String?,
    var keywords: List<String?>,
    var aoi: Area?,
    var categories: List<Int>,
    var enabled: Boolean,
    private val segment: Segment?,
    val id: Int?
) : Serializable {

    /**
     * A box around a center: the radii are half the box's height and width, in degrees.
     */
    data class Area(
        val centerLat: Double,
        val centerLng: Double,
        val radiusLat: Double,
        val radiusLng: Double
    ) : Serializable {

        fun toBundle(): Bundle = Bundle().apply {
            putDouble("centerLat", centerLat)
            putDouble("centerLng", centerLng)
            putDouble("radiusLat", radiusLat)
            putDouble("radiusLng", radiusLng)
        }

        companion object {
            fun fromBundle(bundle: Bundle): Area = Area(
                bundle.getDouble("centerLat"),
                bundle.getDouble("centerLng"),
                bundle.getDouble("radiusLat"),
                bundle.getDouble("radiusLng")
            )
        }
    }

    fun toBundle(): Bundle = Bundle().apply {
        putString("locationName", locationName)
        putStringArrayList("keywords", ArrayList(keywords))
        putBundle("aoi", aoi?.toBundle())
        putIntegerArrayList("categories", ArrayList(categories))
        putBoolean("enabled", enabled)
        putString("segment", segment?.name)
        id?.let { putInt("id", it) }
    }

    companion object {
        fun fromBundle(bundle: Bundle): AdFilter = AdFilter(
            bundle.getString("locationName"),
            bundle.getStringArrayList("keywords") ?: emptyList(),
            bundle.getBundle("aoi")?.let { Area.fromBundle(it) },
            bundle.getIntegerArrayList("categories") ?: emptyList(),
            bundle.getBoolean("enabled"),
            bundle.getString("segment")?.let { Segment.valueOf(it) },
            if (bundle.containsKey("id")) bundle.getInt("id") else null
        )

        /**
         * The area is set only when all four of its values are stored; empty keyword slots are
         * left out.
         */
        fun fromEntity(entity: AdFilterEntity): AdFilter {
            val area = if (entity.centerLat != null && entity.centerLng != null &&
                entity.radiusLat != null && entity.radiusLng != null
            ) Area(entity.centerLat, entity.centerLng, entity.radiusLat, entity.radiusLng) else null
            return AdFilter(
                entity.locationName,
                listOfNotNull(entity.keyword1, entity.keyword2, entity.keyword3),
                area,
                entity.categories ?: emptyList(),
                entity.enabled,
                Segment.valueOf(entity.segment),
                entity.id
            )
        }
    }
}
