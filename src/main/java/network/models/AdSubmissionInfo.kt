package network.models

import ja.p_2

/**
 * Equality and hashCode compare the array fields by reference, not contents; every field may be
 * null.
 */
data class AdSubmissionInfo(
    val title: String?,
    val description: String?,
    val tmpImages: Array<String>?,
    val tmpImagesDeleted: Array<String>?,
    val imagesOrder: Array<p_2<*, *>>?,
    val existingImagesDeletedIds: Array<Int?>?,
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
