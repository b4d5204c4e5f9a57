/*
 * Chooses how a native ad's media fills a holder whose width is passed in and whose height comes
 * from its layout params. Video hides the holder. Otherwise media close enough to the holder's
 * ratio is center-cropped at that height; failing that, a height matching the media ratio within
 * the allowed bounds is applied, and with none the media is shown center-inside.
 */
package ads.feed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import ads.NativeAd

object MediaFitCalculator {

    /**
     * For example, width 1080 with aspectRatio 1.5 gives 720.0.
     */
    private fun computeRatio(width: Int, aspectRatio: Double): Double =
        width.toDouble() / aspectRatio

    private fun subtractOffset(minWidth: Double, offset: Double): Double =
        1.0 * minWidth - offset

    private fun addOffset(maxWidth: Double, offset: Double): Double =
        1.0 * maxWidth + offset

    /**
     * Throws IllegalStateException unless holder and arImage are positive and ratio lies in 0..1.
     * Each branch comes down to the smaller of holder and arImage divided by the larger being at
     * least ratio: holder 2.0 and arImage 1.5 give 0.75, so 0.7 passes and 0.8 fails.
     */
    fun isRatioWithinHolder(holder: Double, arImage: Double, ratio: Double): Boolean {
        check(holder > 0.0)
        check(arImage > 0.0) { "arImage is strange: arImage=$arImage holder=$holder ratio=$ratio" }
        check(ratio in 0.0..1.0)

        val ivAR = 1 / arImage
        val holderAR = 1 / holder

        return if (holder >= 1) {
            if (arImage >= holder) {
                ratio * arImage <= holder
            } else {
                ratio * ivAR <= holderAR
            }
        } else {
            if (arImage >= holder) {
                ratio * arImage <= holder
            } else {
                ratio * ivAR <= holderAR
            }
        }
    }

    fun bindMedia(
        mediaViewHolder: ViewGroup,
        fields: NativeAd.NativeAdAssets,
        mediaWidth: Int,
        allowedHeightBounds: Pair<Int, Int>,
        edgeTolerance: Double
    ) {

        if (fields.hasVideo()) {
            mediaViewHolder.visibility = View.GONE
            return
        }

        // Must be a fixed positive size; MATCH_PARENT and WRAP_CONTENT are negative and fail this
        // check.
        val mediaHeight = mediaViewHolder.layoutParams.height.toDouble()
        check(mediaHeight > 0.0) { "Media View Holder height is not defined in layout params" }

        //width-to-height ratio of the holder
        val holderHeightRatio = mediaWidth / mediaHeight
        val mediaAspectRatio = fields.mediaAspectRatio?.toDouble()

        // edgeTolerance must lie in 0..1; an overlay or a missing or non-positive ratio skips the
        // test and goes to resizing.
        val fitsHolder = mediaAspectRatio != null &&
                !fields.hasOverlay() &&
                mediaAspectRatio > 0 &&
                isRatioWithinHolder(holderHeightRatio, mediaAspectRatio, edgeTolerance)

        if (fitsHolder) {
            mediaViewHolder.visibility = View.VISIBLE
            fields.setMediaView(mediaViewHolder, ImageView.ScaleType.CENTER_CROP)
        } else {
            //heights that keep the media aspect ratio within the allowed bounds
            val candidateHeights = mediaAspectRatio?.let {
                computeCandidateHeights(
                    width = mediaWidth,
                    aspectRatio = mediaAspectRatio,
                    minMaxHeight = allowedHeightBounds
                )
            } ?: emptySet()

            if (candidateHeights.isNotEmpty()) {
                val height = candidateHeights.first()
                fields.setMediaView(mediaViewHolder, ImageView.ScaleType.CENTER_CROP)
                mediaViewHolder.layoutParams.height = height
                mediaViewHolder.visibility = View.VISIBLE
                mediaViewHolder.requestLayout()
            } else {
                mediaViewHolder.visibility = View.VISIBLE
                fields.setMediaView(mediaViewHolder, ImageView.ScaleType.CENTER_INSIDE)
            }
        }
    }

    /**
     * With offset 0, minHeight and maxHeight are equal, so the range holds only the truncated
     * height: 1080 and 1.5 give {720}, kept for bounds 300..800 and empty for 300..600.
     */
    private fun computeCandidateHeights(
        width: Int,
        aspectRatio: Double,
        minMaxHeight: Pair<Int, Int>
    ): Set<Int> {

        val ratio = computeRatio(width, aspectRatio)
        val offset = 0.0
        val minHeight = subtractOffset(ratio, offset).toInt()
        val maxHeight = ratio.toInt()

        //height that keeps the aspect ratio, limited to the allowed bounds
        return (addOffset(ratio, offset).toInt().coerceAtMost(maxHeight)..
                minHeight.coerceAtLeast(maxHeight))
            .intersect(minMaxHeight.first..minMaxHeight.second)
    }
}
