/*
 * Inflates a layout holding an icon and a text view into this LinearLayout and sets it up from
 * styled attributes: icon, text, filled or unfilled background, and text appearance. Two animator
 * sets fade and shrink the view to 40% scale, or restore it, over 125 ms. hide() and show() check
 * the shown flag so repeated calls do nothing, pause the opposite animation, then start their own.
 * Animator listeners switch visibility through a weak reference to this view.
 */
package sk.fennorix.dzo.uihelpers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.ui.R
import java.lang.ref.WeakReference

class FabButtonWithIcon(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {
    private val showAnimator: android.animation.AnimatorSet
    private val hideAnimator: android.animation.AnimatorSet
    /**
     * True while the view is shown or animating in. It starts true because a newly built view is
     * visible.
     */
    private var shown: Boolean
    /**
     * Read by the animator listeners to change this view's visibility.
     */
    private val viewRef: WeakReference<FabButtonWithIcon>

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.FabButtonWithIcon)
        val iconRes = ta.getResourceId(R.styleable.FabButtonWithIcon_icon, 0)
        val text = ta.getString(R.styleable.FabButtonWithIcon_text)
        // Defaults to true, so a button without the attribute gets the "on" background.
        val accent = ta.getBoolean(R.styleable.FabButtonWithIcon_filled, true)
        val textAppearance = ta.getResourceId(R.styleable.FabButtonWithIcon_textAppearance, 0)
        ta.recycle()

        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.view_fab_button, this)

        // A resource id of 0 means no icon was set. The icon is then removed from layout and the
        // text centred; otherwise the text starts beside the icon.
        if (iconRes != 0) {
            findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
            findViewById<TextView>(R.id.text).gravity = Gravity.START
        } else {
            findViewById<TextView>(R.id.text).gravity = Gravity.CENTER
            findViewById<ImageView>(R.id.icon).visibility = View.GONE
        }
        if (text != null) findViewById<TextView>(R.id.text).text = text
        TextViewCompat.setTextAppearance(findViewById<TextView>(R.id.text), textAppearance)

        isClickable = true
        isFocusable = true

        setBackgroundResource(if (accent) R.drawable.fab_background_on else R.drawable.fab_background_off)

        shown = true
        viewRef = WeakReference(this)
        hideAnimator = android.animation.AnimatorSet()
        hideAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                // GONE is set only once the fade and shrink have finished, so they stay visible;
                // after that the button takes no layout space.
                viewRef.get()?.visibility = View.GONE
            }

            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })
        hideAnimator.playTogether(ObjectAnimator.ofFloat(this, "alpha", 0f).setDuration(125),
            ObjectAnimator.ofFloat(this, "scaleX", 0.4f).setDuration(125),
            ObjectAnimator.ofFloat(this, "scaleY", 0.4f).setDuration(125))

        showAnimator = android.animation.AnimatorSet()
        showAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {
                // Visibility is restored at the start, because a GONE view would not show the
                // fade-in.
                viewRef.get()?.visibility = View.VISIBLE
            }
        })
        showAnimator.playTogether(ObjectAnimator.ofFloat(this, "alpha", 1.0f).setDuration(125),
            ObjectAnimator.ofFloat(this, "scaleX", 1.0f).setDuration(125),
            ObjectAnimator.ofFloat(this, "scaleY", 1.0f).setDuration(125))
    }

    fun hide() {
        // Returns early when the button is already hidden, so a repeated call does not restart the
        // animation.
        shown || return
        shown = false
        // Pausing the show animation stops it from raising alpha and scale while the hide
        // animation lowers them.
        showAnimator.pause()
        hideAnimator.start()
    }

    fun show() {
        if (shown) return
        shown = true
        hideAnimator.pause()
        showAnimator.start()
    }

    /**
     * This always makes the icon visible and aligns the text to the start, even if the constructor
     * had hidden the icon.
     */
    fun setIconResource(iconRes: Int) {
        val icon = findViewById<ImageView>(R.id.icon)
        findViewById<TextView>(R.id.text).gravity = Gravity.START
        icon.setImageResource(iconRes)
        icon.visibility = View.VISIBLE
    }

    fun setText(resId: Int) {
        findViewById<TextView>(R.id.text).setText(resId)
    }

    fun setText(text: CharSequence) {
        findViewById<TextView>(R.id.text).text = text
    }
}
