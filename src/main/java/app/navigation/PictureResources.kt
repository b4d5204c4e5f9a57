/*
 * Keeps the six picture-slot view ids in a fixed order, so callers can index them by position.
 */
package app.navigation

import gratis.zu.verschenken.R

object PictureResources {
    val pictureIds: Array<Int> = arrayOf(
                R.id.picture1,
                R.id.picture2,
                R.id.picture3,
                R.id.picture4,
                R.id.picture5,
                R.id.picture6)
}
