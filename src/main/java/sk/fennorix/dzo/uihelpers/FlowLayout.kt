/*
 * Places children left to right in rows. A new row starts when the next child would pass the right
 * padding edge, or when the previous child asks for a line break. onMeasure works out each child's
 * position and stores it in that child's LayoutParams as left and top; onLayout only reads those
 * values, so it relies on a measure pass having run first. The gap after a child is the layout's
 * horizontal spacing unless the child sets its own extraSpace, and rows are separated by
 * verticalSpacing. drawChild draws red markers over each child's extra spacing and line break.
 */
package sk.fennorix.dzo.uihelpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import app.ui.R
import kotlin.math.max

class FlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private var horizontalSpacing: Int
    private var verticalSpacing: Int
    private val linePaint: Paint

    /**
     * The two read-only values come from XML attributes. left and top are written by onMeasure and
     * read by onLayout.
     */
    class LayoutParams : ViewGroup.LayoutParams {
        val isLineBreak: Boolean
        val extraSpace: Int
        var left: Int
        var top: Int

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            left = 0
            top = 0
            val a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout)
            try {
                // -1 means unset, and onMeasure then uses horizontalSpacing. Zero counts as set.
                extraSpace = a.getDimensionPixelSize(R.styleable.FlowLayout_Layout_layout_extraSpace, -1)
                isLineBreak = a.getBoolean(R.styleable.FlowLayout_Layout_layout_lineBreak, false)
            } finally {
                a.recycle()
            }
        }

        /**
         * Used for default and converted params, so no extra spacing is set and no break is
         * forced.
         */
        constructor(width: Int, height: Int) : super(width, height) {
            left = 0
            top = 0
            extraSpace = -1
            isLineBreak = false
        }
    }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout)
        try {
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0)
            verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0)
        } finally {
            a.recycle()
        }
        linePaint = Paint()
        linePaint.isAntiAlias = true
        linePaint.color = Color.RED
        linePaint.strokeWidth = 2f
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    /**
     * Only width and height carry over from other params types; margins and anything else are
     * dropped.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p.width, p.height)
    }

    protected override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    // Draws markers for a child's extra spacing and for a forced line break
    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val result = super.drawChild(canvas, child, drawingTime)
        // This cast holds because checkLayoutParams accepts only this class.
        val lp = child.layoutParams as LayoutParams

        // Draws a bracket across the child's extra space at its vertical centre: two 8-pixel ticks
        // joined by a horizontal line.
        if (lp.extraSpace > 0) {
            val x = child.right.toFloat()
            val y = child.top + child.height / 2.0f
            canvas.drawLine(x, y - 4, x, y + 4, linePaint)
            canvas.drawLine(x, y, x + lp.extraSpace, y, linePaint)
            canvas.drawLine(x + lp.extraSpace, y - 4, x + lp.extraSpace, y + 4, linePaint)
        }

        // An L-shaped hook at the child's right edge marks a forced break.
        if (lp.isLineBreak) {
            val x = child.right.toFloat()
            val y = child.top + child.height / 2.0f
            canvas.drawLine(x, y, x, y + 6, linePaint)
            canvas.drawLine(x, y + 6, x + 6, y + 6, linePaint)
        }
        return result
    }

    protected override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as LayoutParams
            child.layout(lp.left,
                    lp.top,
                    lp.left + child.measuredWidth,
                    lp.top + child.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The right edge available to children. Left padding is already counted in x.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingRight
        // Rows wrap unless the width is unspecified, in which case every child is placed on one row.
        val shouldWrap = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        var maxX = 0
        var spacing = 0
        // Holds the previous child's flag, so a child's lineBreak moves the next child to a new
        // row, not the child itself.
        var lastBreak = false
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child is measured with the parent's full specs, not with the width left in the
            // current row.
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val lp = child.layoutParams as LayoutParams
            spacing = horizontalSpacing
            if (lp.extraSpace >= 0) {
                spacing = lp.extraSpace
            }
            // Example with no padding, spacing 10, maxWidth 100 and three children 40 px wide: the
            // first is placed at 0 and x becomes 50; the second fits (90 ≤ 100), is placed at 50,
            // and x becomes 100; the third gives 140 > 100, so it moves to x=0 on the next row.
            if (shouldWrap && (lastBreak || child.measuredWidth + x > maxWidth)) {
                y += lineHeight + verticalSpacing
                // The row's width leaves out the spacing that follows its last child.
                maxX = max(maxX, x - spacing)
                x = paddingLeft
                lineHeight = 0
            }
            lp.left = x
            lp.top = y
            x += child.measuredWidth + spacing
            lineHeight = max(lineHeight, child.measuredHeight)
            lastBreak = lp.isLineBreak
        }
        // Closes the last row the same way and adds right padding. resolveSize then fits both
        // sizes to the parent's specs.
        maxX = max(maxX, x - spacing) + paddingRight
        y += lineHeight + paddingBottom

        setMeasuredDimension(resolveSize(maxX, widthMeasureSpec), resolveSize(y, heightMeasureSpec))
    }
}
