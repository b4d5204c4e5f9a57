/*
 * A collapsible filter bar showing the chosen categories and search area. It slides vertically
 * either with the host's scroll through translateBy, or by an animated show/hide through active
 * and toggle. Once setParentView supplies a parent, that parent is moved instead of the bar
 * itself. bind fills the labels, placeholders and tints from a Data snapshot. Taps on the category
 * frame, distance row and location button pass through one shared ClickThrottler before reaching
 * the weakly held delegate.
 */
package sk.fennorix.location

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.segments.SegmentConfigStore
import gratis.zu.verschenken.R
import java.lang.ref.WeakReference
import util.ClickThrottler
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.dzo.uicontrollers.CategoryListView
import sk.fennorix.dzo.uihelpers.ClickableFrameLayout

class SearchFilterView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    data class Data(val categories: List<Int>?, val aoi: AdFilter.Area?, val locationName: String?, val isCurrentLocation: Boolean)

    private val clickThrottler = ClickThrottler()

    val animatedView: ViewGroup
        get() = parentView ?: this

    /**
     * Height from the first child's layout params, used as the slide distance. It is read on every
     * use, not stored.
     */
    val contentHeight: Float
        get() = getChildAt(0).layoutParams.height.toFloat()

    var active: Boolean = false
        set(value) {
            field = value

            // With no known height there is nothing to slide, so only the flag is stored.
            if (contentHeight == 0f) return

            val visibleTranslation = 0f
            val hiddenTranslation = -contentHeight
            val targetTranslation = if (value) visibleTranslation else hiddenTranslation

            // A hidden bar, as set up by setParentView, jumps straight to the target and becomes
            // visible instead of animating.
            if (animatedView.visibility == View.INVISIBLE) {
                animatedView.translationY = targetTranslation
                animatedView.visibility = View.VISIBLE
            } else {
                ObjectAnimator.ofFloat(animatedView, "translationY", targetTranslation)
                        .setDuration(250)
                        .start()
            }
        }

    private val viewCache = mutableMapOf<Int, View?>()

    private var parentView: ViewGroup? = null

    interface SearchFilterDelegate {
        fun onCategoriesClick()
        fun onDistanceClick()
        fun onCurrentLocationClick()
    }

    private var delegateRef: WeakReference<SearchFilterDelegate>? = null

    var delegate: WeakReference<SearchFilterDelegate>?
        get() = delegateRef
        set(value) {
            delegateRef = value
        }

    init {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.search_filter, this, true)

        // The casts fail during construction if the inflated layout uses other view types for
        // these ids.
        val frameLayout = findCachedView(SearchFilterIds.categoriesFrame) as ClickableFrameLayout
        frameLayout.setOnClickListener { onFrameClicked(this, it) }

        val linearLayout = findCachedView(SearchFilterIds.distanceLayout) as LinearLayout
        linearLayout.isClickable = true
        linearLayout.setOnClickListener { onLinearClicked(this, it) }

        val locationButton = findCachedView(SearchFilterIds.currentLocationButton) as ImageButton
        locationButton.setOnClickListener { onButtonClicked(this, it) }
    }

    private fun distanceKm(area: AdFilter.Area): Double {
        return AdUtils.calcFilterDistance(area)
    }

    private fun resolveColor(enabled: Boolean): Int {

        val id = if (enabled) R.color.colorPrimary else R.color.search_filter_placeholder
        return ContextCompat.getColor(context, id)
    }

    /**
     * Moves the bar by a scroll delta, clamped between fully hidden at -contentHeight and fully
     * visible at 0. With contentHeight 100 and translationY -30, dy 20 gives -50, while dy -50
     * would give 20, which is clamped to 0.
     */
    fun translateBy(dy: Int) {
        // Fully visible
        val scrollPosition = 0f

        // Fully hidden
        val top = -contentHeight

        val translationY = animatedView.translationY
        val newScrollPosition = translationY - dy
        val boundedScrollPosition = minOf(scrollPosition, maxOf(top, newScrollPosition))
        animatedView.translationY = boundedScrollPosition
    }

    fun toggle() {

        // Only a partly scrolled bar is toggled; at either end it is left unchanged.
        if (animatedView.translationY == -contentHeight || animatedView.translationY == 0f) return

        active = !active
    }

    fun bind(data: Data, segmentConfiguration: SegmentConfigStore.SegmentConfiguration) {
        // Each placeholder shows when its value is missing, and the category one also shows when
        // the list is empty.
        findViewById<View>(R.id.category_placeholder).visibility = if (data.categories.isNullOrEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.aoi_placeholder).visibility = if (data.aoi == null) View.VISIBLE else View.GONE

        findViewById<ImageButton>(R.id.current_location_button)
                .setColorFilter(resolveColor(data.isCurrentLocation))

        findViewById<ImageView>(R.id.distance_icon)
                .setColorFilter(resolveColor(data.aoi != null))

        findViewById<CategoryListView>(R.id.category_list_view).apply {
            setCategories(data.categories, segmentConfiguration)
        }

        if (data.aoi != null) {

            val distance = distanceKm(data.aoi)
            // Distances under 1 km show as "<1km"; larger ones are rounded to whole km, so 12.6
            // becomes "13km".
            findViewById<TextView>(R.id.distance).text = if (distance < 1.0) "<1km" else String.format("%1.0fkm", distance)

            // Falls back to a generic label when the area has no name.
            if (data.locationName.isNullOrEmpty()) {
                findViewById<TextView>(R.id.aoi_name).setText(R.string.aoi_chosen_location)
            } else {
                findViewById<TextView>(R.id.aoi_name).text = data.locationName
            }

            findViewById<TextView>(R.id.distance).visibility = View.VISIBLE
            findViewById<TextView>(R.id.aoi_name).visibility = View.VISIBLE

        } else {

            findViewById<TextView>(R.id.distance).visibility = View.GONE
            findViewById<TextView>(R.id.aoi_name).visibility = View.GONE
        }
    }

    fun setParentView(parentView: ViewGroup) {
        this.parentView = parentView

        // An inactive bar starts hidden, so the first active = true places it without animation.
        if (!active) {
            parentView.visibility = View.INVISIBLE
        }
    }

    /**
     * Only successful lookups are cached, so a missing id is searched again on every call.
     */
    fun findCachedView(id: Int): View? {

        var view = viewCache[id]

        if (view == null) {

            view = findViewById(id)

            if (view != null) {
                viewCache[id] = view
            }
        }

        return view
    }

    /**
     * Each tap wraps a new action object and hands it to the shared throttler instead of calling
     * the delegate directly.
     */
    private fun onFrameClicked(view: SearchFilterView, @Suppress("UNUSED_PARAMETER") frame: View?) {
        view.clickThrottler.throttle(OnFrameClickAction(view))
    }

    private fun onLinearClicked(view: SearchFilterView, @Suppress("UNUSED_PARAMETER") frame: View?) {
        view.clickThrottler.throttle(OnLinearClickAction(view))
    }

    private fun onButtonClicked(view: SearchFilterView, @Suppress("UNUSED_PARAMETER") frame: View?) {
        view.clickThrottler.throttle(OnButtonClickAction(view))
    }

}
