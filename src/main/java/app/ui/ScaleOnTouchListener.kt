/*
 * Enlarges a touched view while pressed and shrinks it back on release or cancel, animating scaleX
 * and scaleY together over durationMs; with defaults it grows to 1.3 times its size in 100 ms.
 */
package app.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View

class ScaleOnTouchListener(
    private val durationMs: Long = 100,
    private val scaleFactor: Float = 1.3f
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Given one value, ObjectAnimator starts from the current scale, so an early
                // release shrinks from wherever growth had reached.
                val scaleX = ObjectAnimator.ofFloat(v, "scaleX", scaleFactor).setDuration(durationMs)
                val scaleY = ObjectAnimator.ofFloat(v, "scaleY", scaleFactor).setDuration(durationMs)
                val scale = AnimatorSet()
                scale.playTogether(scaleX, scaleY)
                scale.start()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Targets an absolute 1f, so any earlier scale set on the view is lost.
                val scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f).setDuration(durationMs)
                val scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f).setDuration(durationMs)
                val scale = AnimatorSet()
                scale.playTogether(scaleX, scaleY)
                scale.start()
            }
        }
        // Leaves the event unconsumed so the view's own handling, such as clicks, still runs.
        return false
    }
}
