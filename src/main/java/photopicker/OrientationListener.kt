/*
 * Maps raw sensor angles from OrientationEventListener to one of four view rotations and publishes
 * them through a BehaviorSubject, so a new subscriber gets the latest rotation at once.
 * onOrientationChanged stores each angle and emits only when the rotation differs from the last
 * one emitted and more than 500 ms have passed.
 */
package photopicker

import android.content.Context
import android.os.SystemClock
import android.view.OrientationEventListener
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class OrientationListener(context: Context) : OrientationEventListener(context) {
    private val subject = BehaviorSubject.create<Int>()
    private var orientation = OrientationEventListener.ORIENTATION_UNKNOWN

    private var lastUpdateTime = 0L
    /**
     * Starts at 0, so an upright device emits nothing until it turns.
     */
    private var lastOrientation = 0

    val orientationFlow: Observable<Int> = subject

    private fun computeRotation() = when {
        // For example, 100° gives -90, and ORIENTATION_UNKNOWN (-1) falls under 45 and gives 0.
        orientation < 45 || orientation > 315 -> 0
        orientation < 135 -> - 90
        orientation < 225 -> 180
        orientation < 315 -> 90
        else -> 0
    }

    fun getLastOrientation() = orientation

    override fun onOrientationChanged(newOrientation: Int) {
        orientation = newOrientation

        val now = SystemClock.elapsedRealtime()
        val rotation = computeRotation()
        // update at most every 500ms and only if the orientation is different than before
        if (now - lastUpdateTime > 500L && rotation != lastOrientation) {
            lastUpdateTime = now
            this.lastOrientation = rotation
            subject.onNext(rotation)
        }
    }
}
