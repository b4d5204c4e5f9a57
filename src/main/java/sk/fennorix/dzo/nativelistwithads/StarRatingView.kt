/*
 * Shows a star rating by tinting whole stars and sizing a cutter view over the partial star. The
 * layout is inflated once at construction. setRating looks its views up by id on every call and
 * rewrites every star's tint and the cutter size, so repeated calls leave no trace of earlier
 * ratings.
 */
package sk.fennorix.dzo.nativelistwithads

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import gratis.zu.verschenken.R
import sk.fennorix.dzo.uihelpers.ClickableFrameLayout
import kotlin.math.floor

class StarRatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ClickableFrameLayout(context, attrs, defStyle) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot false, this frame is used only for the layout params, and addView then
        // attaches the root as a child.
        val root = inflater.inflate(R.layout.star_rating_layout, this, false)
        addView(root)
    }

    fun setRating(rating: Double) {
        val activeColor = ContextCompat.getColor(context, R.color.star_active)
        val starRating = findViewById<ViewGroup>(R.id.starRating)
        val starRatingHolder = findViewById<View>(R.id.starRatingHolder)
        starRatingHolder.visibility = View.VISIBLE
        val starCount = starRating.childCount
        for (i in 0 until starCount) {
            // Star i is tinted only when the rating covers it fully: for 3.5, stars 0 to 2 get the
            // active color and the others are cleared.
            if (i + 1 <= rating) {
                (starRating.getChildAt(i) as ImageView).setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN
                )
            } else {
                (starRating.getChildAt(i) as ImageView).clearColorFilter()
            }
        }
        // The per-star width: each star is 15 dp
        val width = (resources.displayMetrics.density * 15).toDouble()
        // filled is the fractional part and margin the count of whole stars, so the cutter starts
        // right after the last full star.
        val filled = rating - floor(rating)
        val margin = floor(rating)
        val starFractionCutter = findViewById<View>(R.id.starFractionCutter)
        // For rating 3.5 at density 2: width 30, so the cutter is 15 px wide with a 90 px left
        // margin.
        val layoutParams = FrameLayout.LayoutParams((width * filled).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins((width * margin).toInt(), 0, 0, 0)
        starFractionCutter.layoutParams = layoutParams
    }
}
