package sk.fennorix.dzo.uihelpers

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

open class ClickableFrameLayout : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setClickable(true)
    }

    // Takes over the touch on release so the whole frame reacts as a single clickable view
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        // Only ACTION_UP is intercepted, so children still get down and move events; once the
        // release is taken, they receive a cancel instead.
        val isRelease = event?.action == MotionEvent.ACTION_UP
        if (isRelease) { performClick() }
        return isRelease
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setClickable(true)
    }

}
