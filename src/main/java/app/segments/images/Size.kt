/*
 * Fixes the image size the feed loads: currentLevel returns medium on every call.
 */
package app.segments.images

/** The image size level the feed loads. */
object Size {
    @Suppress("EnumEntryName")
    enum class Level { thumbnail, medium, normal }

    fun currentLevel(): Level = Level.medium
}
