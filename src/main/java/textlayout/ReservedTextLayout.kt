/*
 * Measures the label's text with the label's own paint and sets the description as indented span
 * text, so that the first line clears the label.
 */
package textlayout

import android.text.SpannableString
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.view.View
import android.widget.TextView

/**
 * Lays out a row's description beside its "reserved" label: while the label is visible, the
 * description's first line starts after the label's width plus the given margin.
 */
object ReservedTextLayout {
    fun fitAroundReserved(description: TextView, reserved: TextView, text: CharSequence, marginRes: Int) {
        // Any visibility other than VISIBLE gets the plain text with no indent.
        if (reserved.visibility != View.VISIBLE) {
            description.text = text
            return
        }
        // Label width is the text width plus left and right padding. For example, 60.4 px of text
        // with 8 px on each side gives 76.4.
        val labelWidth = reserved.paint.measureText(reserved.text.toString()) +
            reserved.paddingLeft + reserved.paddingRight
        // toInt drops the fraction, so 76.4 plus a 6 px margin gives an indent of 82.
        val indent = labelWidth.toInt() + description.resources.getDimensionPixelSize(marginRes)
        description.text = SpannableString(text).apply {
            // Standard(first, rest) indents only the first line by indent and the later lines by
            // 0. The span covers the whole text.
            setSpan(LeadingMarginSpan.Standard(indent, 0), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }
}
