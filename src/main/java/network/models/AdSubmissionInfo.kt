/*
 * Holds the values of one ad submission; every field is nullable, so any of them can be left
 * unset.
 */
package network.models

/**
 * Because several properties are arrays, the generated equals and hashCode compare them by
 * reference, not by content.
 */
data class AdSubmissionInfo(
    val title: String?,
    val description: String?,
    val tmpImages: Array<String>?,
    val tmpImagesDeleted: Array<String>?,
    val imagesOrder: Array<out Pair<*, *>>?,
    val existingImagesDeletedIds: Array<out Int?>?,
    val locationLatitude: Float?,
    val locationLongitude: Float?,
    val addressLine: String?,
    val category: Int?,
    val city: String?,
    val region: String?,
    val contactName: String?,
    val contactEmail: String?,
    val contactPhone: String?,
    val reserved: Boolean?
)
