/*
 * Shows swipe feedback on feed rows and turns a released swipe into a seen or favourite toggle.
 * Only rows with a ContentViewHolder may swipe, left always and right when bothDirections is set.
 * onChildDraw paints an eye or heart icon each frame and calls the listener when the finger lifts
 * past a quarter of the canvas width. The thresholds below keep ItemTouchHelper from finishing the
 * swipe itself, so rows return to place.
 */
package feed

import ads.feed.BaseViewHolder
import ads.feed.ContentViewHolder.Companion.asContentViewHolder
import android.content.res.Resources
import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import gratis.zu.verschenken.R

/**
 * Callback handling swipe actions for feed items.
 */
class SwipeActionCallback(
    resources: Resources,
    private val output: SwipeActionListener,
    private val bothDirections: Boolean
) : ItemTouchHelper.Callback() {

    /**
     * At density 2.0 this is 80px, and it sets both the icon height and its vertical centring.
     */
    private val iconSize = (40 * resources.displayMetrics.density).toInt() // 40dp size
    private val eyeIcon = VectorDrawableCompat.create(
        resources,
        R.drawable.ic_eye,
        null
    )!!
    private val eyeOffIcon = VectorDrawableCompat.create(
        resources,
        R.drawable.ic_eye_off,
        null
    )!!
    private val heartIcon = VectorDrawableCompat.create(
        resources,
        R.drawable.ic_heart,
        null
    )!!
    private val heartOutlineIcon = VectorDrawableCompat.create(
        resources,
        R.drawable.ic_heart_o,
        null
    )!!

    /**
     * Receives the row and the new value, already inverted from the row's current state.
     */
    interface SwipeActionListener {
        fun onLeftSwipeToggle(item: RecyclerView.ViewHolder, seen: Boolean)
        fun onRightSwipeToggle(item: RecyclerView.ViewHolder, favourite: Boolean)
    }

    override fun isLongPressDragEnabled(): Boolean = false

    /**
     * The UP drag flag does nothing here because long-press drag is off and onMove rejects every
     * move.
     */
    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Rows without a ContentViewHolder get no movement flags, so they cannot be swiped.
        (viewHolder as BaseViewHolder).asContentViewHolder() ?: return 0

        return if (bothDirections) { // left and right swipe
            makeMovementFlags(ItemTouchHelper.UP, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        } else {
            makeMovementFlags(ItemTouchHelper.UP, ItemTouchHelper.LEFT) // left swipe
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder,
        direction: Int
    ) {
        // No-op; the toggles are fired while drawing in onChildDraw().
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isActive: Boolean
    ) {
        val itemTop = viewHolder.itemView.top
        // Centres the icon vertically, so a 200px row with an 80px icon gets 60px above and below.
        val iconPadding = (viewHolder.itemView.height - iconSize) / 2
        // 0 keeps the icons at a fixed position instead of moving with the swipe
        val iconOffsetFactor = 0
        
        // Measured against the canvas width, not the row: dX -300 on a 1080px canvas gives 0.278,
        // which counts as complete.
        val absDx = kotlin.math.abs(dX / c.width)
        val isSwipeComplete = absDx > 0.25f
        val holder = viewHolder as? BaseViewHolder
        // Returning here also leaves wasActive unchanged for this frame.
        val itemViewHolder = holder?.let { it.asContentViewHolder() } ?: return
        
        // Don't process swipe actions for placeholder items
        if (!itemViewHolder.hasItem()) {
            return
        }
        
        val width = viewHolder.itemView.width

        when {
            dX < 0 -> { // Swiping left for "seen" toggle
                val maxOffset = width * 0.25f
                val iconOffset = (absDx * maxOffset).toInt()
                val margin = 0.125f * width
                // On a 1080px row the icon's left edge lands at 1080 - 135 - 80 = 865, because
                // iconOffsetFactor zeroes the offset term.
                c.translate(width.toFloat() - margin - iconSize - iconOffsetFactor * iconOffset, (itemTop + iconPadding).toFloat())
                val isSeen = itemViewHolder.isSeen()
                // Past the threshold the icon previews the state a release would produce, so a
                // seen row shows the eye-off icon.
                val icon = if (isSwipeComplete) {
                    if (isSeen) eyeOffIcon else eyeIcon
                } else {
                    if (isSeen) eyeIcon else eyeOffIcon
                }
                // Scale icon to our desired size while maintaining aspect ratio
                val scaledWidth = iconSize * icon.intrinsicWidth / icon.intrinsicHeight
                icon.setBounds(0, 0, scaledWidth, iconSize)
                icon.draw(c)
            }
            dX > 0 -> { // Swiping right for "favourite" toggle
                val maxOffset = width * 0.25f
                val iconOffset = (absDx * maxOffset).toInt()
                val margin = 0.125f * width
                c.translate(margin + iconOffset * iconOffsetFactor, (itemTop + iconPadding).toFloat())
                val isFavourite = itemViewHolder.isFavourite()
                val icon = if (isSwipeComplete) {
                    if (isFavourite) heartOutlineIcon else heartIcon
                } else {
                    if (isFavourite) heartIcon else heartOutlineIcon
                }
                // Scale icon to our desired size while maintaining aspect ratio
                val scaledWidth = iconSize * icon.intrinsicWidth / icon.intrinsicHeight
                icon.setBounds(0, 0, scaledWidth, iconSize)
                icon.draw(c)
            }
        }

        // Trigger action when gesture crosses end of swipe
        if (wasActive && !isActive && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && isSwipeComplete) {
            // The release frame is the first draw with isActive false after an active one, while
            // dX still holds the drop offset.
            when {
                dX < 0 -> output.onLeftSwipeToggle(itemViewHolder, !itemViewHolder.isSeen())
                dX > 0 -> output.onRightSwipeToggle(itemViewHolder, !itemViewHolder.isFavourite())
            }
        }
        // Stored after the check so the next frame compares against this one.
        wasActive = isActive
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isActive)
    }

    /**
     * A fraction above 1 of the row width can never be reached, so the row is never marked swiped
     * and onSwiped is not reached.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return 2f
    }
    /**
     * Zero caps the measured fling velocity, so a fast fling cannot finish the swipe either.
     */
    override fun getSwipeVelocityThreshold(velocity: Float): Float {
        return 0f
    }
    /**
     * Makes the return to place near instant.
     */
    override fun getAnimationDuration(
        recyclerView: RecyclerView,
        animationType: Int,
        animateDx: Float,
        animateDy: Float
    ): Long {
        return 1L // Minimal animation duration
    }

    /**
     * One flag shared by all rows, tracking whether the previous drawn frame was an active touch.
     */
    private var wasActive = false
}
